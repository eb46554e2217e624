/*
 * Edits the alias of the first device in BleService's connectedDevices, so with several speakers
 * only that one is renamed. Saving stores the trimmed text and closes the screen.
 */
package com.evnovio.kp686c

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import com.evnovio.ble.BleService
import com.evnovio.ble.extensions.alias
import com.evnovio.ble.extensions.readableName
import kotlinx.android.synthetic.main.activity_settings.*

/**
 * Renames the connected speaker; a blank name brings back the speaker's own name.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // No running service or no connected device closes the screen before any view is filled.
        val device = BleService.instance?.connectedDevices?.firstOrNull() ?: return finish()
        etName.setText(device.alias)
        etName.hint = device.readableName
        tvSave.setOnClickListener {
            // Trimmed, so a name of only spaces is stored as empty.
            device.alias = etName.text.toString().trim()
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
