/*
 * Base activity that listens for BLE connection changes through DeviceManager and shows progress,
 * disconnect and failure dialogs. It registers in onResume and unregisters in onDestroy. On
 * connect it sends SLAVE_GET_MODE and counts the link as ready only when the reply carries the
 * same command. A wrong reply is routed to onConnectionFailed. The device that dropped is kept in
 * disconnectedDevice so the reconnect button can hand it back to DeviceManager.
 */
package com.evnovio.kp686c.ble

import android.app.AlertDialog
import android.app.ProgressDialog
import android.support.v7.app.AppCompatActivity

import com.evnovio.kp686c.CoreService
import com.evnovio.kp686c.DeviceScannerActivity
import com.evnovio.kp686c.R
import com.evnovio.kp686c.extension.setMessage
import com.polidea.rxandroidble.RxBleConnection
import com.polidea.rxandroidble.RxBleDevice

import org.jetbrains.anko.startActivity

/**
 * Activity的父类，用于处理蓝牙连接状态的变化。
 */
abstract class BleActivity : AppCompatActivity(), ConnectionListener {

    /**当前界面前台可见*/
    var isFront: Boolean = false

    /**断开连接的设备*/
    var disconnectedDevice: RxBleDevice? = null

    /**
     * 当设备断开连接时弹出的对话框
     */
    val disconnectedDialog: AlertDialog by lazy {
        AlertDialog.Builder(this)
                .setTitle(R.string.title_disconnect)
                .setMessage(R.string.content_disconnected)
                .setPositiveButton(R.string.reconnect) { di, _ ->
                    di.dismiss()
                    // Reconnecting is skipped when no dropped device was recorded or when it is
                    // already connected again.
                    if (disconnectedDevice == null || disconnectedDevice?.connectionState ==
                            RxBleConnection.RxBleConnectionState.CONNECTED) return@setPositiveButton
                    startConnecting()
                    // The progress dialog is shown first, and the device is then handed to
                    // DeviceManager to connect.
                    DeviceManager.add(disconnectedDevice!!)
                }
                .setNegativeButton(R.string.got_it, { di, _ -> di.dismiss() })
                .create()
    }

    /**连接失败后弹出的对话框*/
    val connectFailedDialog: AlertDialog by lazy {
        val builder = AlertDialog.Builder(this).setTitle(R.string.title_connect_failed)
                .setMessage(R.string.content_connect_failed)
        // Inside DeviceScannerActivity the dialog offers only a dismiss button; on other screens
        // its positive button opens the scanner.
        if (this !is DeviceScannerActivity) {
            builder.setPositiveButton(R.string.connect_device) { _, _ ->
                startActivity<DeviceScannerActivity>()
            }
            builder.setNegativeButton(R.string.got_it) { di, _ -> di.dismiss() }
        } else {
            builder.setPositiveButton(R.string.got_it) { di, _ -> di.dismiss() }
        }
        builder.create()
    }

    /** 连接进度对话框*/
    val connectingDialog: ProgressDialog by lazy {
        // Touching outside does not close it, so it stays up until a connection callback dismisses
        // it.
        ProgressDialog(this).apply { setCanceledOnTouchOutside(false) }
    }

    override fun onResume() {
        super.onResume()
        DeviceManager.addConnectionListener(this)
        isFront = true
    }

    override fun onPause() {
        super.onPause()
        isFront = false
    }

    override fun onDestroy() {
        super.onDestroy()
        DeviceManager.removeConnectionListener(this)
    }

    protected fun startConnecting() {
        // Showing a dialog on a destroyed activity can fail, so the call returns early.
        if (isDestroyed) return
        connectingDialog.setMessage(R.string.connecting)
        connectingDialog.show()
    }

    override fun onDeviceConnect(device: RxBleDevice) {
        disconnectedDevice = null
        // Handshake: a missing reply command, or one that is not SLAVE_GET_MODE, is treated as a
        // failed connection.
        DeviceManager.writeAndRead(assembleData(SLAVE_GET_MODE)) {
            disassembleCMD(it).also { cmd ->
                if (cmd == null || cmd != SLAVE_GET_MODE) {
                    onConnectionFailed(device)
                } else {
                    // The mode byte at index 5 is stored before the destroyed check, so it is
                    // saved even if this screen is gone.
                    CoreService.instance?.setInDeviceMode(it[5])
                    if (isDestroyed) return@writeAndRead
                    connectingDialog.dismiss()
                    // All three dialogs are closed, whichever one is showing.
                    disconnectedDialog.dismiss()
                    connectFailedDialog.dismiss()
                }
            }
        }
    }

    override fun onDeviceDisconnect(device: RxBleDevice) {
        if (isDestroyed) return
        // The device is recorded so the disconnect dialog's reconnect button can reuse it.
        disconnectedDevice = device
        connectingDialog.dismiss()
        disconnectedDialog.show()
    }

    override fun onConnectionFailed(device: RxBleDevice) {
        if (isDestroyed) return
        connectingDialog.dismiss()
        connectFailedDialog.show()
    }
}
