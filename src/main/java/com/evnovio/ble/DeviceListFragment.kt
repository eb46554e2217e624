package com.evnovio.ble

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.evnovio.ble.extensions.alias
import com.evnovio.ble.extensions.rssi
import com.evnovio.ble.impl.BleListener
import com.evnovio.kutil.widget.SimpleAdapter
import com.evnovio.kutil.widget.SimpleHolder
import com.polidea.rxandroidble.RxBleClient
import com.polidea.rxandroidble.RxBleDevice
import com.polidea.rxandroidble.scan.ScanSettings
import com.tbruyelle.rxpermissions2.RxPermissions
import kotlinx.android.synthetic.main.fragment_device_list.view.*
import kotlinx.android.synthetic.main.item_device.view.*
import rx.Subscription

/**
 * Scans while shown, once the location permission that a scan needs is granted, and lists the
 * speakers found by alias with their RSSI; a tap connects one through BleService, which is
 * started first when it is not running.
 */
class DeviceListFragment : Fragment(), BleListener {
    private val client: RxBleClient by lazy { RxBleClient.create(context!!) }
    private var scanning: Subscription? = null
    private val adapter = object : SimpleAdapter<RxBleDevice>(R.layout.item_device, arrayListOf()) {
        override fun bindData(holder: SimpleHolder, position: Int, data: RxBleDevice) {
            holder.itemView.tvName.text = data.alias
            holder.itemView.tvMac.text = data.macAddress
            holder.itemView.tvRssi.text = "${data.rssi ?: ""} dBm"
            holder.itemView.setOnClickListener {
                BleService.start(context!!) { BleService.instance?.connectMac(data.macAddress) }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_device_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.rvDevices.adapter = adapter
        // Asked here: in onResume the fragments are still being resumed and no other fragment may
        // be added. Granted at once, onResume scans; a refusal leaves the list empty.
        RxPermissions(activity!!).request(Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe { granted -> if (granted && isResumed) scan() }
    }

    override fun onResume() {
        super.onResume()
        BleService.instance?.addListener(this)
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) scan()
    }

    private fun scan() {
        scanning = client.scanBleDevices(ScanSettings.Builder().build()).subscribe({ result ->
            activity?.runOnUiThread {
                result.bleDevice.rssi = result.rssi
                if (adapter.dataList.none { it.macAddress == result.bleDevice.macAddress }) adapter.dataList.add(result.bleDevice)
                adapter.notifyDataSetChanged()
            }
        }, { it.printStackTrace() })
    }

    override fun onPause() {
        super.onPause()
        scanning?.unsubscribe()
        BleService.instance?.removeListener(this)
    }

    /** A renamed or newly connected speaker shows its current alias. */
    override fun onDeviceConnected(device: RxBleDevice) = adapter.notifyDataSetChanged()
}
