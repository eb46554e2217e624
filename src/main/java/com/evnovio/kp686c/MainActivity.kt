/*
 * Builds the home screen's menu, each entry opening its own screen, and on creation starts a link
 * to a speaker only when DeviceManager's operatingDevices is empty. The MAC comes from the same
 * preferences file and key that the app saves its last connected speaker under. A blank or missing
 * MAC opens DeviceScannerActivity with finishAfterConnected set instead of connecting.
 */
package com.evnovio.kp686c

import android.content.Context
import android.os.Bundle

import com.evnovio.kp686c.ble.BleActivity
import com.evnovio.kp686c.ble.DeviceManager
import com.polidea.rxandroidble.RxBleClient
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.startActivity

/**
 * The main screen: the speaker's functions and the player bar. It reconnects to the last
 * speaker, or opens the scanner when none was saved.
 */
class MainActivity : BleActivity() {
    private val rxBleClient: RxBleClient by lazy { RxBleClient.create(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tvMusic.setOnClickListener { startActivity<MusicListActivity>() }
        tvUsb.setOnClickListener { startActivity<UsbFileActivity>() }
        tvFm.setOnClickListener { startActivity<FmActivity>() }
        tvAux.setOnClickListener { startActivity<AuxActivity>() }
        tvLight.setOnClickListener { startActivity<LightActivity>() }
        tvEq.setOnClickListener { startActivity<EqActivity>() }
        tvDevices.setOnClickListener { startActivity<DeviceScannerActivity>() }

        // With any device in operatingDevices, the saved MAC is neither read nor connected, so a
        // recreated screen does not start a second link.
        if (DeviceManager.operatingDevices.isNotEmpty()) return
        // The empty default makes a missing key take the blank branch below, the same as a saved
        // blank value.
        val mac = getSharedPreferences(packageName + "_pref.xml", Context.MODE_PRIVATE).getString("lastConnectMac", "")
        if (mac.isBlank()) {
            startActivity<DeviceScannerActivity>("finishAfterConnected" to true)
        } else {
            startConnecting()
            DeviceManager.add(rxBleClient.getBleDevice(mac))
        }
    }
}
