/*
 * Binds a channel list into RecyclerView rows. submit() swaps in both the list and the function
 * that gives each channel its number. Each bind builds a label whose leading digits are coloured
 * with the accent colour. It also loads the logo through Coil, using the placeholder for both
 * loading and errors, and wires the row click to onClick.
 */
package com.valtevik.tv.ui.adapter

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.valtevik.tv.R
import com.valtevik.tv.data.model.Channel
import com.valtevik.tv.databinding.ItemChannelBinding

/** Channel list. Each cell shows the channel logo plus a name prefixed by its
 *  channel number, drawn in the accent colour. */
class ChannelAdapter(
    private val onClick: (Channel) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.VH>() {

    private val items = mutableListOf<Channel>()
    private var numberOf: (Channel) -> Int = { 0 }

    /**
     * The numbering function is stored before notifyDataSetChanged, so the full rebind that
     * follows already uses the new numbers.
     */
    fun submit(list: List<Channel>, numberOf: (Channel) -> Int) {
        this.numberOf = numberOf
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    inner class VH(val b: ItemChannelBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemChannelBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ch = items[position]
        val number = numberOf(ch)

        /**
         * Dots in the name become spaces, and two spaces separate number and name: number 7 with
         * name "News.HD" gives "7  News HD".
         */
        val label = "$number  ${ch.name.replace('.', ' ')}"
        val styled = SpannableStringBuilder(label).apply {
            // The span covers only the number's digits; for 12 it runs from 0 to 2 (end
            // exclusive), leaving the spaces and the name uncoloured.
            setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(holder.b.name.context, R.color.accent)
                ),
                0, number.toString().length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        holder.b.name.text = styled

        holder.b.logo.load(ch.logoUrl) {
            placeholder(R.drawable.ic_tv_placeholder)
            error(R.drawable.ic_tv_placeholder)
        }
        /**
         * The listener is replaced on every bind, so a recycled row reports the channel it
         * currently shows.
         */
        holder.b.root.setOnClickListener { onClick(ch) }
    }

    override fun getItemCount() = items.size
}
