/*
 * Activity that only inflates the activity_test_device_manager layout when created, adding no
 * other behavior.
 */
package com.evnovio.ble

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class TestDeviceManagerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_device_manager)
    }

}
