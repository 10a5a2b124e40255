/*
 * Holds media posters that set() replaces wholesale and append() extends in place. Binding any of
 * the last 24 rows calls onNearEnd so the caller can fetch another page. This fires on every such
 * bind, and on every bind when fewer than 24 items are loaded, so the caller must ignore repeats
 * while a load is running.
 */
package com.valtevik.tv.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.valtevik.tv.R
import com.valtevik.tv.data.model.MediaItem
import com.valtevik.tv.databinding.ItemPosterBinding

/** Poster adapter. Starts empty and is filled through set() and append(). */
class PosterAdapter(
    private val onClick: (MediaItem) -> Unit,
    private val onNearEnd: () -> Unit = {}
) : RecyclerView.Adapter<PosterAdapter.VH>() {

    private val items = mutableListOf<MediaItem>()

    fun set(list: List<MediaItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun append(list: List<MediaItem>) {
        // An empty page returns early, so no zero-length insertion is announced.
        if (list.isEmpty()) return
        // The start is captured before adding: with 40 items and 20 appended, rows 40 to 59 are
        // reported as inserted.
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun isEmpty(): Boolean = items.isEmpty()

    inner class VH(val b: ItemPosterBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemPosterBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        // Name "Dune" with year 2021 gives "Dune (2021)"; a null year shows the name alone.
        holder.b.name.text = if (item.year != null) "${item.name} (${item.year})" else item.name
        holder.b.poster.load(item.posterUrl) {
            placeholder(R.drawable.ic_poster_placeholder)
            error(R.drawable.ic_poster_placeholder)
        }
        holder.b.root.setOnClickListener { onClick(item) }
        // Ask for more items once binding reaches the last 24 loaded ones.
        if (position >= items.size - 24) onNearEnd()
    }

    override fun getItemCount() = items.size
}
