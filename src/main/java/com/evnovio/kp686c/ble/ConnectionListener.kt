/*
 * Callbacks for a BLE device connecting, disconnecting or failing to connect.
 */
package com.evnovio.kp686c.ble

import com.polidea.rxandroidble.RxBleDevice

interface ConnectionListener {

	fun onDeviceConnect(device: RxBleDevice)

	fun onDeviceDisconnect(device: RxBleDevice)

	fun onConnectionFailed(device: RxBleDevice)
}
