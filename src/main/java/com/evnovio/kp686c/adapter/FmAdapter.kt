/*
 * Lists the stations, with an extra add row on top while fewer than 30 are saved, so station rows
 * shift down by one while that row exists. click receives the row position, not a station index,
 * so the caller must take the add row into account.
 */
package com.evnovio.kp686c.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.evnovio.kp686c.R
import com.evnovio.kutil.widget.SimpleHolder
import kotlinx.android.synthetic.main.item_fm.view.*

/**
 * The saved stations; while fewer than 30 are saved, row 0 saves the current frequency. A tap
 * calls click with the row's position.
 */
class FmAdapter(private val stations: ArrayList<Double>, private val click: (Int) -> Unit) : RecyclerView.Adapter<SimpleHolder>() {
    // With 29 stations there are 30 rows and station i sits at row i+1; with 30 there are 30 rows
    // and no add row.
    private val hasAddRow get() = stations.size < 30

    override fun getItemCount() = stations.size + if (hasAddRow) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            SimpleHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_fm, parent, false))

    override fun onBindViewHolder(holder: SimpleHolder, position: Int) {
        val context = holder.itemView.context
        // With 2 stations, row 1 shows stations[0] and row 2 shows stations[1].
        holder.itemView.tvStation.text = if (hasAddRow && position == 0) context.getString(R.string.add_station)
        else context.getString(R.string.fmt_mhz, stations[position - if (hasAddRow) 1 else 0])
        // Read when tapped rather than kept from binding, so a row moved since then reports where
        // it is now.
        holder.itemView.setOnClickListener { click(holder.adapterPosition) }
    }
}
