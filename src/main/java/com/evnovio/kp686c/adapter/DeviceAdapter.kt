package com.evnovio.kp686c.adapter

import com.evnovio.kp686c.R
import com.evnovio.kutil.widget.SimpleAdapter
import com.evnovio.kutil.widget.SimpleHolder
import com.polidea.rxandroidble.RxBleDevice
import kotlinx.android.synthetic.main.item_device.view.*

/**
 * Speakers found (with their RSSI) or connected (a tap disconnects); a tap calls click.
 */
class DeviceAdapter(list: ArrayList<RxBleDevice>, private val connected: Boolean, private val click: (RxBleDevice) -> Unit) :
        SimpleAdapter<RxBleDevice>(R.layout.item_device, list) {
    companion object {
        /** The last RSSI seen of each MAC. */
        val rssiMap = hashMapOf<String, Int>()
    }

    override fun bindData(holder: SimpleHolder, position: Int, data: RxBleDevice) {
        holder.itemView.tvName.text = data.name ?: data.macAddress
        holder.itemView.tvMac.text = data.macAddress
        holder.itemView.tvRssi.text = if (connected) holder.itemView.context.getString(R.string.disconnect)
        else "${rssiMap[data.macAddress] ?: ""} dBm"
        holder.itemView.setOnClickListener { click(data) }
    }
}
