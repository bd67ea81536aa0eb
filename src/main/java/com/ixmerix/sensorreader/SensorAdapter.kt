/*
 * Shows SensorCard entries in a RecyclerView, with one inflated ItemSensorBinding row per card.
 * Each bind copies title, id, value, unit, note and update time into text views. The adapter works
 * on the caller's mutable list directly, and upsert keeps one row per card id.
 */
package com.ixmerix.sensorreader

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixmerix.sensorreader.databinding.ItemSensorBinding

class SensorAdapter(private val items: MutableList<SensorCard>) :
    RecyclerView.Adapter<SensorAdapter.Holder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(
        ItemSensorBinding.inflate(LayoutInflater.from(parent.context), parent, false),
    )

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.binding.tvTitle.text = item.title
        holder.binding.tvChannel.text = item.id
        holder.binding.tvValue.text = item.value
        holder.binding.tvUnit.text = item.unit
        holder.binding.tvNote.text = item.note
        holder.binding.tvTime.text = item.updatedAt
    }

    class Holder(val binding: ItemSensorBinding) : RecyclerView.ViewHolder(binding.root)

    fun upsert(card: SensorCard) {
        /**
         * A matching id replaces the card in place and refreshes only that row; an unknown id is
         * appended and announced at the last index.
         */
        val index = items.indexOfFirst { it.id == card.id }
        if (index >= 0) {
            items[index] = card
            notifyItemChanged(index)
        } else {
            items += card
            notifyItemInserted(items.lastIndex)
        }
    }
}
