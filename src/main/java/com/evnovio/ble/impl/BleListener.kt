/*
 * BLE connection and incoming-data callbacks, each with an empty default body, so implementers
 * override only the events they handle.
 */
package com.evnovio.ble.impl

import com.polidea.rxandroidble.RxBleDevice

interface BleListener {
    fun onDeviceConnectStarted(device: RxBleDevice) {}
    fun onDeviceConnected(device: RxBleDevice) {}
    fun onDeviceDisconnected(device: RxBleDevice) {}
    fun onDataReceived(device: RxBleDevice, data: ByteArray){}
}
