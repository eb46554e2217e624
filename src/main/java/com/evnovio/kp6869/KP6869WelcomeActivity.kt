/*
 * Requests storage read permission when the welcome screen opens. On grant it starts BleService,
 * installs MyDataProcessor, starts CoreService inside that callback, and then opens the main
 * screen. On denial it shows a dialog that cannot be cancelled and offers the app settings or
 * exit.
 */
package com.evnovio.kp6869

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity

import com.evnovio.ble.BleService
import com.evnovio.kp6869.ble.MyDataProcessor
import com.evnovio.kp686c.CoreService
import com.tbruyelle.rxpermissions2.RxPermissions

import org.jetbrains.anko.startActivity

class KP6869WelcomeActivity : AppCompatActivity() {

    private val permissionDeniedDialog by lazy {
        AlertDialog.Builder(this)
            .setTitle(com.evnovio.kp686c.R.string.permission_denied)
            .setMessage(com.evnovio.kp686c.R.string.permissions_denied_desc2)
            .setPositiveButton(com.evnovio.kp686c.R.string.goto_settings) { _, _ ->
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // Opens this app's own details page in system settings so the permission can
                    // be granted there.
                    data = Uri.parse("package:$packageName")
                })
            }
            .setNegativeButton(com.evnovio.kp686c.R.string.exit) { _, _ ->
                finish()
            }
            .setCancelable(false)
            .create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kp6869_welcome)
        checkPermissionsAndStart()
    }

    /**
     * The subscription returned by subscribe is not kept, which this suppression allows.
     */
    @SuppressLint("CheckResult")
    private fun checkPermissionsAndStart(){
        RxPermissions(this)
            .request(Manifest.permission.READ_EXTERNAL_STORAGE)
            .subscribe {  granted ->
                if (granted) {
                    BleService.start(this){
                        // The processor is installed before CoreService starts, so it is in place
                        // before the main screen opens.
                        BleService.getInstance()?.setDataProcessor(MyDataProcessor())
                        CoreService.start(this){
                            startActivity<KP6869MainActivity>()
                            // Finishing here keeps Back from returning to the welcome screen.
                            finish()
                        }
                    }
                } else {
                    // Keeps the dialog from being shown twice when the request is denied again,
                    // and off a screen that is already gone.
                    if (!permissionDeniedDialog.isShowing && !isDestroyed) {
                        permissionDeniedDialog.show()
                    }
                }
            }
    }
}
