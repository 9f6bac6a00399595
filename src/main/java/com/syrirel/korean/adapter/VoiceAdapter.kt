/*
 * Shows VoiceItem rows in a RecyclerView, filling each inflated item_voice row's tv_asr and
 * tv_trans from the item at its position. addData appends to the very list the adapter was handed.
 */
package com.syrirel.korean.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrirel.korean.R
import com.syrirel.korean.model.VoiceItem

/** Shows each voice translation as a row: the recognised text above its translation. */
class VoiceAdapter(private val data: ArrayList<VoiceItem>) : RecyclerView.Adapter<VoiceAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_voice, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tv_asr).text = data[position].asrResult
        holder.itemView.findViewById<TextView>(R.id.tv_trans).text = data[position].transResult
    }

    override fun getItemCount() = data.size

    fun addData(item: VoiceItem) {
        data.add(item)
        // After the add, the new item is last, at size − 1; for example, a third item is reported
        // at position 2. That is why the notice must follow data.add.
        notifyItemInserted(data.size - 1)
    }
}
