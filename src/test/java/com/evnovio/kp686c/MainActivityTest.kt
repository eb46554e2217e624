/*
 * Drives MainActivity's start-up choice through Robolectric. With no saved speaker address it
 * opens the scanner. With lastConnectMac saved for an advertising stub speaker, it shows the
 * connecting dialog until the handshake is done. Phone.setUp clears the shared DeviceManager state
 * first, so the second activity sees only this speaker.
 */
package com.evnovio.kp686c

import android.view.View
import com.evnovio.kp686c.ble.DeviceManager
import com.evnovio.kutil.savePref
import com.evnovio.stubs.Kp686cSpeaker
import com.evnovio.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opensTheScannerWhenNoSpeakerIsSavedElseReconnectsToIt() {
        Phone.setUp()
        // No CoreService: the status poll that the player starts on resume could write between
        // the handshake's write and its read.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val scan = shadowOf(Phone.app).nextStartedActivity
        assertEquals(DeviceScannerActivity::class.java.name, scan.component!!.className)
        // The extra is read with a default of false, so an intent without it fails here.
        assertTrue(scan.getBooleanExtra("finishAfterConnected", false))
        first.findViewById<View>(R.id.tvFm).performClick()
        assertEquals(FmActivity::class.java.name, shadowOf(Phone.app).nextStartedActivity.component!!.className)

        val speaker = Kp686cSpeaker().apply { advertise() }
        Phone.app.savePref("lastConnectMac", speaker.mac)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.connectingDialog.isShowing)
        // 259 is 0x0103, the command the stub speaker answers with its mode. Its arrival and the
        // closed dialog together mark the handshake as finished.
        Phone.waitFor(what = "the handshake") { speaker.written.contains(259) && !main.connectingDialog.isShowing }
        assertFalse(main.connectFailedDialog.isShowing)
        // single() also fails if another connection is still listed.
        assertEquals(speaker.mac, DeviceManager.operatingDevices.single().macAddress)
    }
}
