/*
 * Checks KP6869MainActivity with CoreService and BleService running. With no speaker linked, both
 * opening the screen and tapping FM start DeviceManagerActivity. Once a speaker is linked, the
 * title and description follow its mode and frequency, and FM opens FmActivity. A later mode frame
 * swaps the icon to USB, after which the player bar opens KP6869CDFileActivity with showAsNewUsb.
 * Destroying the screen must leave BleService with no linked devices.
 */
package com.evnovio.kp6869

import android.view.View
import android.widget.TextView
import com.evnovio.ble.BleService
import com.evnovio.kp686c.FmActivity
import com.evnovio.stubs.Kp6869Speaker
import com.evnovio.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KP6869MainActivityTest {
    /**
     * Pops the next started activity from the app's shadow, so each call consumes one start and
     * the checks must follow the order of starts.
     */
    private fun started() = shadowOf(Phone.app).nextStartedActivity

    @Test
    fun showsTheSpeakersModeAndOpensItsScreensOnlyWhileConnected() {
        Phone.setUp()
        Phone.startCore()
        val ble = Robolectric.buildService(BleService::class.java).create().get()
        val controller = Robolectric.buildActivity(KP6869MainActivity::class.java).setup()
        val main = controller.get()
        assertEquals(DeviceManagerActivity::class.java.name, started().component!!.className)
        main.findViewById<View>(R.id.tvFm).performClick()
        assertEquals(DeviceManagerActivity::class.java.name, started().component!!.className)

        val speaker = Kp6869Speaker().apply { mode = 5; frequency = 10150 }
        Phone.connect(speaker)
        val desc = main.findViewById<TextView>(R.id.tvDesc)
        // A frequency of 10150 reads as 101.5 MHz, i.e. hundredths of a megahertz; this first wait
        // is given 6000 ms.
        Phone.waitFor(6000, "the FM frequency") { desc.text == "101.5 MHz" }
        assertEquals("FM", main.findViewById<TextView>(R.id.tvTitle).text)
        main.findViewById<View>(R.id.tvFm).performClick()
        assertEquals(FmActivity::class.java.name, started().component!!.className)

        speaker.push(speaker.frame(0x0102, 9))
        Phone.waitFor(what = "the USB mode") { shadowOf(main.findViewById<android.widget.ImageView>(R.id.imgDeviceMode).drawable).createdFromResId == R.mipmap.ic_usb }
        main.findViewById<View>(R.id.playerBar).performClick()
        val usb = started()
        assertEquals(KP6869CDFileActivity::class.java.name, usb.component!!.className)
        assertTrue(usb.getBooleanExtra("showAsNewUsb", false))

        controller.pause().stop().destroy()
        assertTrue(ble.connectedDevices.isEmpty())
    }
}
