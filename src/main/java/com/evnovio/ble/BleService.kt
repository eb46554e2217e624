package com.evnovio.ble

import android.app.Service
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import com.evnovio.ble.impl.BleListener
import com.evnovio.ble.impl.DataProcessor
import com.polidea.rxandroidble.RxBleClient
import com.polidea.rxandroidble.RxBleConnection
import com.polidea.rxandroidble.RxBleDevice
import org.jetbrains.anko.startService
import rx.Observable
import rx.Subscription
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the links to the speakers: connects by MAC, writes to each speaker's writable
 * characteristic and hands what it notifies or indicates, split into frames by the
 * DataProcessor, to every BleListener. Listeners are called on the main thread.
 */
class BleService : Service() {
    companion object {
        var instance: BleService? = null
            @JvmName("currentInstance") get
            private set

        fun getInstance() = instance

        private var started: (() -> Unit)? = null

        /**
         * Calls started at once when the service runs; otherwise once it is created.
         */
        fun start(context: Context, started: () -> Unit) {
            if (instance != null) {
                started()
                return
            }
            this.started = started
            context.startService<BleService>()
        }
    }

    private val client: RxBleClient by lazy { RxBleClient.create(this) }
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = linkedSetOf<BleListener>()
    private var dataProcessor: DataProcessor? = null
    private val links = hashMapOf<String, Subscription>()
    private val connections = hashMapOf<String, Pair<RxBleConnection, UUID>>()
    /** A copy-on-write list, so its callers may disconnect while they go through it. */
    val connectedDevices = CopyOnWriteArrayList<RxBleDevice>()

    override fun onCreate() {
        super.onCreate()
        instance = this
        started?.invoke()
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }

    override fun onBind(intent: Intent): IBinder = Binder()

    fun addListener(listener: BleListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: BleListener) {
        listeners.remove(listener)
    }

    fun setDataProcessor(processor: DataProcessor) {
        dataProcessor = processor
    }

    private fun notifyListeners(call: (BleListener) -> Unit) = handler.post { listeners.toList().forEach(call) }

    /**
     * Connects, finds the characteristic that notifies or indicates and the writable one in the
     * first service that has both, and listens to the first. Does nothing while a link to mac is
     * open.
     */
    fun connectMac(mac: String) {
        if (links.containsKey(mac)) return
        val device = client.getBleDevice(mac)
        notifyListeners { it.onDeviceConnectStarted(device) }
        links[mac] = device.establishConnection(false).flatMap { connection ->
            connection.discoverServices().flatMap { services ->
                val notifies = { c: BluetoothGattCharacteristic -> c.properties and
                        (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 }
                val writes = { c: BluetoothGattCharacteristic -> c.properties and
                        (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 }
                // Both come from one service: the standard ones, such as Generic Attribute, have
                // characteristics that indicate too.
                val characteristics = services.bluetoothGattServices.map { it.characteristics }
                        .first { list -> list.any(notifies) && list.any(writes) }
                val readable = characteristics.first(notifies)
                val writable = characteristics.first(writes)
                val setup: Observable<Observable<ByteArray>> =
                        if (readable.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) connection.setupNotification(readable)
                        else connection.setupIndication(readable)
                setup.flatMap { values ->
                    handler.post {
                        connections[mac] = connection to writable.uuid
                        connectedDevices.add(device)
                        listeners.toList().forEach { it.onDeviceConnected(device) }
                    }
                    values
                }
            }
        }.subscribe({ value ->
            handler.post {
                (dataProcessor?.processData(value) ?: listOf(value)).forEach { frame ->
                    listeners.toList().forEach { it.onDataReceived(device, frame) }
                }
            }
        }, { throwable ->
            throwable.printStackTrace()
            handler.post { disconnect(device) }
        })
    }

    /** Ends the link to device, and tells the listeners. */
    fun disconnect(device: RxBleDevice) {
        links.remove(device.macAddress)?.unsubscribe()
        connections.remove(device.macAddress)
        connectedDevices.remove(device)
        notifyListeners { it.onDeviceDisconnected(device) }
    }

    /** Writes data to every connected speaker; wrote is called on the main thread after each write. */
    fun write(data: ByteArray, wrote: (() -> Unit)? = null) {
        connections.values.forEach { (connection, uuid) ->
            connection.writeCharacteristic(uuid, data)
                    .subscribe({ handler.post { wrote?.invoke() } }, { it.printStackTrace() })
        }
    }
}
