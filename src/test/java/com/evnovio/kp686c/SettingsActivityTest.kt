/*
 * Renames a connected stub KP6869 through SettingsActivity and reads the alias back from the
 * Bluetooth device. The rename helper builds a fresh screen each time, types a name, saves, and
 * requires the screen to finish.
 */
package com.evnovio.kp686c

import android.view.View
import android.widget.EditText
import com.evnovio.ble.extensions.alias
import com.evnovio.stubs.Kp6869Speaker
import com.evnovio.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private fun rename(name: String) = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().apply {
        findViewById<EditText>(R.id.etName).setText(name)
        findViewById<View>(R.id.tvSave).performClick()
        assertTrue(isFinishing)
    }

    @Test
    fun renamesTheConnectedSpeakerAndABlankNameBringsBackItsOwn() {
        Phone.setUp()
        val device = Phone.connect(Kp6869Speaker()).connectedDevices.single()
        rename("Kitchen")
        assertEquals("Kitchen", device.alias)
        // A newly built screen shows the saved alias.
        assertEquals("Kitchen", Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
                .findViewById<EditText>(R.id.etName).text.toString())
        // A name of spaces counts as blank and brings back the speaker's own name.
        rename(" ")
        assertEquals("KP6869", device.alias)
    }
}
