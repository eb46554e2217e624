/*
 * Stand-ins for the two speakers (devices, test scope); see Speaker.kt.
 */
package com.evnovio.stubs

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattService
import java.util.UUID

/**
 * A KP686C: advertises service a032; the app writes to a040, reads each reply from a041, and
 * gets the answer to a mode switch as an indication on a042.
 */
class Kp686cSpeaker(mac: String = "00:11:22:33:44:55") :
        Speaker(mac, "KP686C", UUID.fromString("0000a032-0000-1000-8000-00805f9b34fb")) {
    private val write = characteristic("0000a040-0000-1000-8000-00805f9b34fb", PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE)
    private val read = characteristic("0000a041-0000-1000-8000-00805f9b34fb", PROPERTY_READ)
    private val indicate = characteristic("0000a042-0000-1000-8000-00805f9b34fb", PROPERTY_INDICATE)

    override fun service() = BluetoothGattService(UUID.fromString("0000a032-0000-1000-8000-00805f9b34fb"), 0).apply {
        addCharacteristic(write)
        addCharacteristic(read)
        addCharacteristic(indicate)
    }

    override fun reply(cmd: Int, frames: List<ByteArray>) {
        read.value = frames.first()
        if (cmd == 0x0102) frames.forEach { send(indicate, it) }
    }
}

/**
 * A KP6869: the app writes frames ending in FE EF to ffe2 and gets every reply, also ending in
 * FE EF, as a notification on ffe1.
 */
class Kp6869Speaker(mac: String = "00:11:22:33:44:69") :
        Speaker(mac, "KP6869", UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")) {
    private val notify = characteristic("0000ffe1-0000-1000-8000-00805f9b34fb", PROPERTY_NOTIFY)
    private val write = characteristic("0000ffe2-0000-1000-8000-00805f9b34fb", PROPERTY_WRITE)

    override fun service() = BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), 0).apply {
        addCharacteristic(notify)
        addCharacteristic(write)
    }

    override fun unwrap(value: ByteArray) = value.copyOf(value.size - 2)

    override fun reply(cmd: Int, frames: List<ByteArray>) = frames.forEach { push(it) }

    /** Sends a frame of the speaker's own, as it does when its state changes. */
    fun push(frame: ByteArray) = send(notify, frame + byteArrayOf(0xfe.toByte(), 0xef.toByte()))
}
