/*
 * Lists episodes with a thumbnail, overview text and a title made from the episode's own index and
 * name. The row at current gets a play mark and the accent colour. submit replaces the list and
 * resets current to -1, so no row is marked until setCurrent is called again.
 */
package com.valtevik.tv.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.valtevik.tv.R
import com.valtevik.tv.data.model.Episode
import com.valtevik.tv.databinding.ItemEpisodeBinding

class EpisodeAdapter(
    private val onClick: (Episode) -> Unit
) : RecyclerView.Adapter<EpisodeAdapter.VH>() {

    private val items = mutableListOf<Episode>()
    /**
     * -1 means no episode is playing; it lies outside items.indices, so setCurrent skips notifying
     * it.
     */
    private var current = -1

    fun submit(list: List<Episode>) {
        items.clear(); items.addAll(list); current = -1; notifyDataSetChanged()
    }

    fun setCurrent(index: Int) {
        val old = current; current = index
        // The range checks let setCurrent(-1) clear the mark and skip indices beyond a list that
        // was replaced with a shorter one.
        if (old in items.indices) notifyItemChanged(old)
        if (index in items.indices) notifyItemChanged(index)
    }

    inner class VH(val b: ItemEpisodeBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemEpisodeBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ep = items[position]
        val playing = position == current
        /**
         * Episode index 3 named "Pilot" reads "▶  3. Pilot" while playing and "3. Pilot"
         * otherwise; the number is ep.index, not the row position.
         */
        holder.b.title.text = (if (playing) "▶  " else "") + "${ep.index}. ${ep.name}"
        holder.b.title.setTextColor(
            ContextCompat.getColor(
                holder.b.title.context,
                if (playing) R.color.accent else R.color.text_primary
            )
        )
        holder.b.overview.text = ep.overview
        holder.b.thumb.load(ep.posterUrl) {
            placeholder(R.drawable.ic_poster_placeholder)
            error(R.drawable.ic_poster_placeholder)
        }
        holder.b.root.setOnClickListener { onClick(ep) }
    }

    override fun getItemCount() = items.size
}
