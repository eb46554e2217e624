/*
 * Reacts only to a lost speaker: a disconnect and a failed connection both show the same dialog,
 * which cannot be cancelled and whose button finishes the activity. The dialog is built once, on
 * first use, and reused.
 */
package com.evnovio.kp686c.widget

import android.app.Activity
import android.app.AlertDialog
import com.evnovio.kp686c.R
import com.evnovio.kp686c.ble.ConnectionListener
import com.polidea.rxandroidble.RxBleDevice

/**
 * Tells the user that the speaker was lost, then closes the screen.
 */
class BleDisconnectListener(private val activity: Activity) : ConnectionListener {
    private val dialog by lazy {
        AlertDialog.Builder(activity)
                .setTitle(R.string.title_disconnect)
                .setMessage(R.string.content_disconnected)
                .setPositiveButton(R.string.got_it) { _, _ -> activity.finish() }
                .setCancelable(false)
                .create()
    }

    override fun onDeviceConnect(device: RxBleDevice) {}

    override fun onDeviceDisconnect(device: RxBleDevice) {
        // Skipped while the activity is finishing, so no dialog is shown for a screen that is
        // already closing.
        if (!activity.isFinishing) dialog.show()
    }

    override fun onConnectionFailed(device: RxBleDevice) = onDeviceDisconnect(device)
}
