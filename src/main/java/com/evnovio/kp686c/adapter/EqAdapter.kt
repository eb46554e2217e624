/*
 * Binds each Eq band to a row's label and SeekBar. The listener writes into the Eq object held in
 * the caller's list, so changed() lets the caller read every band's new level from that list. Only
 * a released touch stores a value; dragging alone changes nothing.
 */
package com.evnovio.kp686c.adapter

import android.widget.SeekBar
import com.evnovio.kp686c.R
import com.evnovio.kp686c.entity.Eq
import com.evnovio.kutil.widget.SimpleAdapter
import com.evnovio.kutil.widget.SimpleHolder
import kotlinx.android.synthetic.main.item_eq.view.*

/**
 * A SeekBar per band showing its value; releasing one stores the new value and calls changed.
 */
class EqAdapter(eqList: ArrayList<Eq>, private val changed: () -> Unit) : SimpleAdapter<Eq>(R.layout.item_eq, eqList) {

    override fun bindData(holder: SimpleHolder, position: Int, data: Eq) {
        holder.itemView.tvHz.text = data.hz
        holder.itemView.sbEq.progress = data.value.toInt()
        // A recycled row gets a fresh listener on each bind, so a release writes to the band now
        // shown, not to the one bound earlier.
        holder.itemView.sbEq.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                data.value = seekBar.progress.toShort()
                changed()
            }
        })
    }
}
