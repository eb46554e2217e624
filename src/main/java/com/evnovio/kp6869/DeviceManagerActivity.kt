/*
 * Screen that reconnects to the last remembered BLE device and records whichever device connects.
 * On create it registers with the shared BleService and, if a saved MAC exists and no connected
 * device has it, asks the service to connect to that MAC. On connect it stores the MAC through
 * savePref, shows a toast and closes; on disconnect it stores an empty MAC; on destroy it
 * unregisters.
 */
package com.evnovio.kp6869

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.evnovio.ble.BleService
import com.evnovio.ble.impl.BleListener
import com.evnovio.kutil.savePref
import com.polidea.rxandroidble.RxBleDevice

class DeviceManagerActivity : AppCompatActivity(), BleListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_manager)

        BleService.instance?.addListener(this)

        val prefName = "${packageName}_pref.xml"
        val lastMac = getSharedPreferences(prefName, Context.MODE_PRIVATE).getString("lastConnectedMac", "")
        // reconnect to the last device unless it is already connected
        if (!lastMac.isBlank() && BleService.instance?.connectedDevices?.any { it.macAddress == lastMac } != true)
            BleService.instance?.connectMac(lastMac)
    }

    override fun onDeviceConnected(device: RxBleDevice) {
        super.onDeviceConnected(device)

        val mac = device.macAddress
        savePref("lastConnectedMac", mac)
        Toast.makeText(this, R.string.device_connected, Toast.LENGTH_SHORT).show()
        // Closing the screen here leads to onDestroy, which removes this listener from the
        // service.
        finish()
    }

    override fun onDeviceDisconnected(device: RxBleDevice) {
        super.onDeviceDisconnected(device)

        // A blank saved MAC makes the next onCreate skip the reconnect attempt.
        savePref("lastConnectedMac", "")
    }

    override fun onDestroy() {
        super.onDestroy()
        BleService.instance?.removeListener(this)
    }
}
