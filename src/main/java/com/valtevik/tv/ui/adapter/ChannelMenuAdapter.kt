/*
 * Shows a fixed channel list numbered from 1 and marks the row at index current in bold accent
 * colour. setCurrent moves the mark by refreshing only the previous and the new row. A tap reports
 * the row's adapter position through onSelect rather than the Channel itself, so callers index
 * into their own list.
 */
package com.valtevik.tv.ui.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.valtevik.tv.R
import com.valtevik.tv.data.model.Channel
import com.valtevik.tv.databinding.ItemChannelMenuBinding

/** Numbered channel list; the current channel is shown bold in the accent
 *  colour. */
class ChannelMenuAdapter(
    private val channels: List<Channel>,
    private var current: Int,
    private val onSelect: (Int) -> Unit
) : RecyclerView.Adapter<ChannelMenuAdapter.VH>() {

    /**
     * Both rows are refreshed, one to drop the highlight and one to gain it; if index equals old,
     * the same row is simply notified twice.
     */
    fun setCurrent(index: Int) {
        val old = current
        current = index
        notifyItemChanged(old)
        notifyItemChanged(index)
    }

    inner class VH(val b: ItemChannelMenuBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemChannelMenuBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ch = channels[position]
        /**
         * The number comes from list position, not from the channel: position 0 shows "1".
         */
        holder.b.number.text = (position + 1).toString()
        holder.b.name.text = ch.name.replace('.', ' ')
        holder.b.logo.load(ch.logoUrl) {
            placeholder(R.drawable.ic_tv_placeholder)
            error(R.drawable.ic_tv_placeholder)
        }
        val isCurrent = position == current
        holder.b.name.setTextColor(
            ContextCompat.getColor(
                holder.b.name.context,
                if (isCurrent) R.color.accent else R.color.text_primary
            )
        )
        /**
         * Colour and typeface are set in both branches, so a recycled row never keeps an earlier
         * highlight.
         */
        holder.b.name.setTypeface(null, if (isCurrent) Typeface.BOLD else Typeface.NORMAL)
        holder.b.root.setOnClickListener {
            // The position is read when the tap happens rather than at bind time, so it matches
            // the row's place even after earlier notifications.
            val pos = holder.bindingAdapterPosition
            onSelect(pos)
        }
    }

    override fun getItemCount() = channels.size
}
