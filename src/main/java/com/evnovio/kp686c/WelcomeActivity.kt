/*
 * Acts as the launch screen: it asks for storage read permission, and on success starts
 * CoreService, then opens MainActivity and closes itself. On refusal it shows a dialog that cannot
 * be cancelled and leads either to this app's system settings page or to exiting.
 */
package com.evnovio.kp686c

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Toast
import com.evnovio.kutil.context.TransparentActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import kotlinx.android.synthetic.main.activity_welcome.*
import org.jetbrains.anko.bluetoothManager
import org.jetbrains.anko.startActivity

class WelcomeActivity : TransparentActivity() {
    /**
     * Built once on first use, so repeated refusals reuse the same dialog; it is not cancelable,
     * so the user must pick settings or exit.
     */
    internal val permissionDeniedDialog by lazy { AlertDialog.Builder(this)
                .setTitle(R.string.permission_denied)
                .setMessage(R.string.permissions_denied_desc2)
                .setPositiveButton(R.string.goto_settings) { _, _ ->
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // The package URI makes the settings screen open on this app's own details
                    // page.
                    intent.data = Uri.parse("package:" + packageName)
                    startActivity(intent)
                }
                .setNegativeButton(R.string.exit) { _, _ -> finish() }
                .setCancelable(false)
                .create() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        checkPermissionsAndStart()
    }

    /**
     * The subscription's Disposable is not kept, which is why the CheckResult lint warning is
     * suppressed.
     */
    @SuppressLint("CheckResult")
    private fun checkPermissionsAndStart() {
        RxPermissions(this).request(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe {
                    if (it) {
                        CoreService.start(this) {
                            // Bluetooth being off only produces a toast; navigation to
                            // MainActivity still goes ahead.
                            if (!bluetoothManager.adapter.isEnabled) {
                                Toast.makeText(this, R.string.bluetooth_not_enabled, Toast.LENGTH_SHORT).show()
                            }
                            startActivity<MainActivity>()
                            finish()
                        }
                    } else {
                        // Guards against showing the dialog twice or on a destroyed activity,
                        // which would fail.
                        if (!permissionDeniedDialog.isShowing && !isDestroyed) {
                            pb.visibility = View.VISIBLE
                            permissionDeniedDialog.show()
                        }
                    }
                }
    }

}
