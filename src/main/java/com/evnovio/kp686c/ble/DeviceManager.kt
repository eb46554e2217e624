/*
 * Keeps one process-wide registry of BLE devices and their open links, and sends writes and reads
 * to them. Adding a device calls connect, which opens a link for each listed device that has none.
 * On success, connected sets up indications and the link is stored in connections. On failure,
 * listeners are told and disconnect clears the device's state. Listener callbacks are posted to
 * the main thread through handler, and writes go through BleService when it reports connected
 * devices, otherwise straight to each stored link.
 */
package com.evnovio.kp686c.ble

import android.os.Handler
import android.os.Looper
import com.evnovio.ble.BleService
import com.polidea.rxandroidble.RxBleConnection
import com.polidea.rxandroidble.RxBleDevice
import com.polidea.rxandroidble.exceptions.BleAlreadyConnectedException
import com.polidea.rxandroidble.exceptions.BleGattException
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import rx.Subscription
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class DeviceManager {
    companion object {
        private val INDICATE_UUID = UUID.fromString("0000a042-0000-1000-8000-00805f9b34fb")
        internal val RX_UUID = UUID.fromString("0000a041-0000-1000-8000-00805f9b34fb")
        private val TX_UUID = UUID.fromString("0000a040-0000-1000-8000-00805f9b34fb")
        /**
         * Holds the connection-attempt subscription per MAC. A missing or unsubscribed entry lets
         * connect start a new attempt.
         */
        private val connectionsByMac = hashMapOf<String, Subscription>()
        // Both are written on the links' own threads while the main thread goes through them.
        internal val connections: MutableMap<String, RxBleConnection> = ConcurrentHashMap()
        /**
         * Holds the indication subscription per MAC, which disconnect cancels.
         */
        private val indicatorsByMac: MutableMap<String, Subscription> = ConcurrentHashMap()
        internal val connectionListeners = hashSetOf<ConnectionListener>()
        internal val handler = Handler(Looper.getMainLooper())
        /**
         * Entries are unique by MAC address because add checks for it.
         */
        val operatingDevices = arrayListOf<RxBleDevice>()
        val indicateListeners = hashSetOf<IndicateListener>()

        fun add(dev: RxBleDevice) {
            // A device whose MAC is already listed is ignored, so it triggers no retry.
            if (!operatingDevices.any { it.macAddress == dev.macAddress }) {
                operatingDevices.add(dev)
                connect()
            }
        }

        /**
         * Time in milliseconds when indications were last set up. It goes back to 0 only when the
         * last operating device is disconnected.
         */
        var connectedAt = 0L

        fun addConnectionListener(connectionListener: ConnectionListener) {
            connectionListeners.add(connectionListener)
        }

        fun removeConnectionListener(connectionListener: ConnectionListener) {
            connectionListeners.remove(connectionListener)
        }

        /**
         * Retries every listed device that is not CONNECTED, not just the one most recently added.
         * A device whose connection is still being set up keeps that attempt.
         */
        private fun connect() {
            operatingDevices.forEach { device ->
                if (device.connectionState != RxBleConnection.RxBleConnectionState.CONNECTED &&
                        connectionsByMac[device.macAddress]?.isUnsubscribed != false) {
                    device.establishConnection(false).subscribe({ rxBleConnection ->
                        connected(device, rxBleConnection)
                        // The link is stored only after connected has started subscribing to
                        // indications.
                        connections[device.macAddress] = rxBleConnection
                    }, { throwable ->
                        throwable.printStackTrace()
                        // An already-connected error is ignored
                        if (throwable !is BleAlreadyConnectedException) {
                            handler.post {
                                connectionListeners.forEach {
                                    // A GATT error is reported as a disconnect, and any other
                                    // error as a failed connection.
                                    if (throwable is BleGattException) {
                                        it.onDeviceDisconnect(device)
                                    } else {
                                        it.onConnectionFailed(device)
                                    }
                                }
                                // Runs after the listeners and removes the device from
                                // operatingDevices, so a later add is needed to try again.
                                disconnect(device)
                            }
                        }
                    }).apply {
                        connectionsByMac[device.macAddress] = this
                    }
                }
            }
        }

        internal fun connected(device: RxBleDevice, rxBleConnection: RxBleConnection) {
            rxBleConnection.setupIndication(INDICATE_UUID)
                    .flatMap {
                        // Runs once, when the indication stream is ready. Each byte array it then
                        // emits goes to indicateListeners.
                        connectedAt = System.currentTimeMillis()
                        handler.post { connectionListeners.forEach { listener -> listener.onDeviceConnect(device) } }
                        it
                    }
                    .subscribe({
                        handler.post { indicateListeners.forEach { listener -> listener.indicated(it) } }
                    }, { throwable ->
                        throwable.printStackTrace()
                        // An already-connected error is ignored
                        if (throwable !is BleAlreadyConnectedException) {
                            handler.post {
                                connectionListeners.forEach {
                                    if (throwable is BleGattException) {
                                        it.onDeviceDisconnect(device)
                                    } else {
                                        it.onConnectionFailed(device)
                                    }
                                }

                                disconnect(device)
                            }
                        }
                    }).apply { indicatorsByMac[device.macAddress] = this }
        }

        fun disconnect(device: RxBleDevice) {
            indicatorsByMac[device.macAddress]?.unsubscribe()
            indicatorsByMac.remove(device.macAddress)
            connectionsByMac[device.macAddress]?.unsubscribe()
            connectionsByMac.remove(device.macAddress)
            connections.remove(device.macAddress)
            operatingDevices.remove(device)
            // Resetting here means connectedAt is 0 whenever no device is operating.
            if (operatingDevices.size == 0) connectedAt = 0L
        }

        fun write(data: ByteArray, delay: Long = 0, wrote: (() -> Unit)? = null) {
            // A null service or a null device list counts as false and falls through to the direct
            // path.
            if (BleService.instance?.connectedDevices?.isNotEmpty()?:false) {
                // Only this path adds the two trailing bytes and ignores delay. wrote runs on the
                // UI thread 100 ms after the service's callback.
                BleService.instance?.write(data + byteArrayOf(0xfe.toByte(), 0xef.toByte())) {
                    doAsync {
                        Thread.sleep(100)
                        uiThread { wrote?.invoke() }
                    }
                }
            } else {
                // wrote fires once per stored link, and never if there are none.
                connections.entries.forEach {
                    it.value.writeCharacteristic(TX_UUID, data)
                            .delay(delay, TimeUnit.MILLISECONDS)
                            .subscribe({ handler.post { wrote?.invoke() } }, { it.printStackTrace() })
                }
            }
        }

        fun writeAndRead(data: ByteArray, read: ((ByteArray) -> Unit)? = null) {
            // On the direct path the reads start 60 ms after each write completes. On the service
            // path they go to the stored links, which may be empty.
            write(data, 60) {
                connections.entries.forEach {
                    it.value.readCharacteristic(RX_UUID)
                            .subscribe({ handler.post { read?.invoke(it) } }, { it.printStackTrace() })
                }
            }
        }
    }
}
