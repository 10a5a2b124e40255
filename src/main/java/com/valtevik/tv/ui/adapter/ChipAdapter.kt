/*
 * Shows a row of text chips with the one at index selected marked. A click or a kept focus goes
 * through choose, which redraws the old and new chips and reports the index. setSelected moves the
 * mark from outside without calling onSelect.
 */
package com.valtevik.tv.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valtevik.tv.databinding.ItemChipBinding

/** Row of selectable chips; reports the chosen index. */
class ChipAdapter(
    private val labels: List<String>,
    private var selected: Int = 0,
    private val onSelect: (Int) -> Unit
) : RecyclerView.Adapter<ChipAdapter.VH>() {

    inner class VH(val b: ItemChipBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemChipBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.b.chip.text = labels[position]
        holder.b.chip.isSelected = position == selected
        holder.b.chip.setOnClickListener { choose(holder.bindingAdapterPosition) }
        // A chip that gains focus is selected on the next frame, provided it
        // still holds focus by then.
        holder.b.chip.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.post { if (v.hasFocus()) choose(holder.bindingAdapterPosition) }
            }
        }
    }

    private fun choose(pos: Int) {
        // Unbound rows and repeat choices are dropped, so a chip that is both focused and clicked
        // reports only once.
        if (pos == RecyclerView.NO_POSITION || pos == selected) return
        val old = selected
        selected = pos
        notifyItemChanged(old)
        notifyItemChanged(pos)
        onSelect(pos)
    }

    /**
     * Out-of-range positions are ignored, and onSelect is not called, so a caller syncing the row
     * does not get its own change echoed back.
     */
    fun setSelected(pos: Int) {
        if (pos == selected || pos !in labels.indices) return
        val old = selected
        selected = pos
        notifyItemChanged(old)
        notifyItemChanged(pos)
    }

    override fun getItemCount() = labels.size
}
