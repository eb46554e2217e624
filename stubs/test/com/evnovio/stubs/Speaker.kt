/*
 * Stand-in for the speakers themselves (a device, test scope): a KP686C and a KP6869 played
 * through Robolectric's own Bluetooth shadows. Each keeps plain state and answers every command
 * the apps send from that state, in the frame format of kp686c/ble/DataAssembler.kt, its replies
 * carrying the command with its high bit set.
 */
package com.evnovio.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** A folder of the speaker's USB drive: its id, parent, number in the parent, subfolders and files. */
class UsbFolder(val id: Int, val parent: Int, val num: Int, val title: String, val files: List<Pair<Int, String>>) {
    val folders = arrayListOf<UsbFolder>()
}

/** What both speakers know and do; the subclasses carry it over GATT. */
abstract class Speaker(val mac: String, val name: String, private val serviceUuid: UUID) {
    var mode = 3
    var volume = 20
    var eqProfile = 0
    val eqBands = byteArrayOf(12, 12, 12, 12, 12)
    var bass = 0
    var muted = false
    var frequency = 9850
    val stations = arrayListOf(8750, 9850)
    private val air = listOf(8810, 9550, 10170, 10630)
    private var scanQueue = arrayListOf<Int>()
    private var seeking = false
    var light = 10
    var rgb = intArrayOf(255, 255, 255)
    var brightness = 100
    val root = UsbFolder(1, 0, 1, "/", listOf(1 to "Intro")).apply {
        folders.add(UsbFolder(2, 1, 1, "Music", listOf(2 to "Song A", 3 to "Song B")))
        folders.add(UsbFolder(3, 1, 2, "Empty", emptyList()))
    }
    var usbPlugged = true
    var cdTracks = 5
    var songId = 1
    var playing = false
    var position = 0
    var repeat = 0
    val written = arrayListOf<Int>()

    val device: BluetoothDevice get() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
    protected lateinit var gatt: BluetoothGatt
    protected lateinit var app: BluetoothGattCallback
    private val radio = Executors.newSingleThreadExecutor()

    companion object {
        private val beacons = Executors.newSingleThreadScheduledExecutor { Thread(it, "beacons").apply { isDaemon = true } }
        private val nearby = linkedSetOf<Speaker>()

        /** Stops every speaker's advertising, on the main thread, so that a later test finds none of them. */
        fun silenceAll() {
            nearby.forEach { it.advert = null; it.beacon?.cancel(false); it.beacon = null }
            nearby.clear()
        }
    }

    /** The GATT service the app talks to. */
    protected abstract fun service(): BluetoothGattService

    /** Carries the frames answering one written command to the app. */
    protected abstract fun reply(cmd: Int, frames: List<ByteArray>)

    /** The command frame in what the app wrote. */
    protected open fun unwrap(value: ByteArray) = value

    private var advert: ScanResult? = null
    private var beacon: ScheduledFuture<*>? = null

    /**
     * Lets the app find this speaker and connect to it. As on a phone, the advertisement reaches
     * every running scan whose filters match, on the main thread, every 100 ms until silenceAll.
     */
    fun advertise(rssi: Int = -50) {
        val uuid = serviceUuid.toString().substring(4, 8).toInt(16)
        val adv = byteArrayOf(2, 1, 6, 3, 3, uuid.toByte(), (uuid shr 8).toByte(), (name.length + 1).toByte(), 9) + name.toByteArray()
        advert = ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, System.nanoTime())
        val main = Handler(Looper.getMainLooper())
        nearby.add(this)
        if (beacon == null) beacon = beacons.scheduleWithFixedDelay({
            main.post {
                val result = advert ?: return@post
                shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).activeScans
                        .filter { scan -> scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) } }
                        .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
            }
        }, 0, 100, TimeUnit.MILLISECONDS)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { newGatt ->
            gatt = newGatt
            val shadow = shadowOf(newGatt) as ShadowBluetoothGatt
            app = shadow.gattCallback
            val service = service()
            // Generic Attribute, whose Service Changed indicates, is discovered first: hash 0 puts
            // it first in the shadow's set.
            shadow.addDiscoverableService(object : BluetoothGattService(UUID.fromString("00001801-0000-1000-8000-00805f9b34fb"), 0) {
                override fun hashCode() = 0
            }.apply { addCharacteristic(characteristic("00002a05-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_INDICATE)) })
            shadow.addDiscoverableService(service)
            service.characteristics.forEach { shadow.allowCharacteristicNotification(it) }
            shadow.gattCallback = Relay()
            later { shadow.notifyConnection(mac) }
        }
    }

    /**
     * Drops the link as a speaker out of reach does (it times out, status 8), or with gattError
     * reports a GATT error (133) on the link.
     */
    fun powerOff(gattError: Boolean = false) = later {
        if (gattError) app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_CONNECTED)
        else app.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED)
    }

    /** Runs on the speaker's own radio thread, after what the app is doing now. */
    protected fun later(action: () -> Unit) = radio.execute { Thread.sleep(30); action() }

    protected fun send(characteristic: BluetoothGattCharacteristic, value: ByteArray) = later {
        characteristic.value = value
        app.onCharacteristicChanged(gatt, characteristic)
    }

    protected fun characteristic(uuid: String, properties: Int) =
            BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0).apply {
                addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
            }

    /** Hands every call on to the app's callback, answering each write first. */
    private inner class Relay : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = app.onCharacteristicRead(g, c, status)
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val frame = unwrap(c.value)
            val cmd = ((frame[3].toInt() and 0xff) shl 8) or (frame[4].toInt() and 0xff)
            reply(cmd, handle(cmd, frame.copyOfRange(5, frame.size - 1)))
            app.onCharacteristicWrite(g, c, status)
        }
    }

    /** A reply frame: 55 AA, length, the command with its high bit set, payload, checksum. */
    fun frame(cmd: Int, vararg payload: Byte): ByteArray {
        val body = byteArrayOf(payload.size.toByte(), ((cmd shr 8) or 0x80).toByte(), cmd.toByte()) + payload
        return byteArrayOf(0x55, 0xaa.toByte()) + body + (-body.sum()).toByte()
    }

    private fun short(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())
    private fun int(value: Int) = ByteBuffer.allocate(4).putInt(value).array()
    private fun text(value: String) = value.toByteArray().let { byteArrayOf(0, 3, it.size.toByte()) + it }
    private fun folder(parent: Int, num: Int): UsbFolder? =
            if (parent == 0) root else allFolders().firstOrNull { it.parent == parent && it.num == num }
    private fun allFolders(): List<UsbFolder> = listOf(root) + root.folders
    val songs get() = allFolders().flatMap { it.files }
    private fun song() = songs.first { it.first == songId }.second
    private fun eq(cmd: Int) = frame(cmd, eqProfile.toByte(), *eqBands)

    /** Updates the state for one command and gives the frames that answer it. */
    @Synchronized
    fun handle(cmd: Int, p: ByteArray): List<ByteArray> {
        written.add(cmd)
        val arg = p.getOrElse(0) { 0 }.toInt() and 0xff
        val two = if (p.size >= 2) ((p[p.size - 2].toInt() and 0xff) shl 8) or (p.last().toInt() and 0xff) else 0
        val pushed = arrayListOf<ByteArray>()
        val answer: ByteArray = when (cmd) {
            0x0103 -> frame(cmd, mode.toByte())
            0x0102 -> {
                if (arg != 2 || usbPlugged) mode = arg
                if (mode == 7 || mode == 9) pushed.addAll(listOf(frame(0x0c01, 2), frame(0x0c0a, *short(cdTracks)), frame(0x0c0b, *short(songId - 1))))
                frame(cmd, mode.toByte())
            }
            0x0d01 -> frame(0x0102, mode.toByte())
            0x0320 -> frame(cmd, if (playing) 3 else 2, *short(songId), *int(position))
            0x0321 -> frame(cmd, 0, *int(200000))
            0x0330 -> frame(cmd, *text(song()))
            0x0331 -> frame(cmd, *text("Device artist"))
            0x0332 -> frame(cmd, *text("Device album"))
            0x0322 -> { repeat = listOf(0, 1, 2, 3, 6, 0)[listOf(0, 1, 2, 3, 6).indexOf(repeat) + 1]; frame(cmd) }
            0x0323 -> frame(cmd, repeat.toByte())
            0x0301 -> { playing = true; frame(cmd) }
            0x0302 -> { playing = false; frame(cmd) }
            0x0304, 0x0305 -> {
                val ids = songs.map { it.first }
                songId = ids[(ids.indexOf(songId) + if (cmd == 0x0304) 1 else ids.size - 1) % ids.size]
                position = 0; playing = true; frame(cmd)
            }
            0x030a -> { position = ByteBuffer.wrap(p).int; frame(cmd) }
            0x030d -> { songId = two; position = 0; playing = true; frame(cmd) }
            0x0403 -> { volume = arg; frame(cmd, volume.toByte()) }
            0x0404 -> frame(cmd, volume.toByte())
            0x0405 -> { p.copyInto(eqBands, 0, 1, 6); eq(cmd) }
            0x0406 -> eq(cmd)
            0x040e -> { eqProfile = arg; eqBands.fill((6 + arg * 3).toByte()); eq(cmd) }
            0x040f -> { bass = arg; frame(cmd, bass.toByte()) }
            0x0410 -> frame(cmd, bass.toByte())
            0x0407, 0x0408 -> { muted = cmd == 0x0407; frame(cmd) }
            0x1001 -> frame(cmd, if (muted) 1 else 0)
            0x0202 -> frame(cmd, *short(songs.size))
            0x0203 -> folder(((p[0].toInt() and 0xff) shl 8) or (p[1].toInt() and 0xff), two)?.let { f ->
                val long = f.title.toByteArray(Charsets.UTF_16LE)
                frame(cmd, *short(f.id), *short(f.folders.size), *short(f.files.size),
                        *f.title.padEnd(8).take(8).toByteArray(), long.size.toByte(), *long)
            } ?: frame(cmd, 0x7f)
            0x0204 -> {
                val parent = allFolders().first { it.id == ((p[0].toInt() and 0xff) shl 8) or (p[1].toInt() and 0xff) }
                val file = parent.files[two - 1]
                val title = file.second.toByteArray(Charsets.UTF_16LE)
                frame(cmd, 0, 0, *short(file.first), *ByteArray(11), title.size.toByte(), *title)
            }
            0x0a02 -> { frequency = two; seeking = false; frame(cmd, *short(frequency)) }
            0x0a07 -> { stations.clear(); scanQueue = arrayListOf(8810, 9550, 10170); frame(cmd) }
            0x0a08, 0x0a09 -> {
                frequency = (if (cmd == 0x0a08) air.firstOrNull { it > frequency } else air.lastOrNull { it < frequency }) ?: frequency
                seeking = true; frame(cmd)
            }
            0x0a0a -> { if (arg < stations.size) stations[arg] = frequency else stations.add(frequency); frame(cmd) }
            0x0a0c -> when {
                scanQueue.isNotEmpty() -> { frequency = scanQueue.removeAt(0); stations.add(frequency); frame(cmd, 3, 0, *short(frequency)) }
                seeking -> { seeking = false; frame(cmd, 1, 0, *short(frequency)) }
                else -> frame(cmd, 2, 0, *short(frequency))
            }
            0x0a0d -> frame(cmd, *stations.flatMap { listOf(it.toByte(), (it shr 8).toByte()) }.toByteArray())
            0x0b01 -> frame(cmd, light.toByte(), *rgb.map { it.toByte() }.toByteArray(), brightness.toByte())
            0x0b02 -> {
                light = arg; rgb = intArrayOf(p[1].toInt() and 0xff, p[2].toInt() and 0xff, p[3].toInt() and 0xff); brightness = p[4].toInt()
                frame(cmd, *p)
            }
            0x0c03 -> { songId = two; playing = true; frame(0x0c0b, *short(two - 1)) }
            else -> frame(cmd)
        }
        return listOf(answer) + pushed
    }
}
