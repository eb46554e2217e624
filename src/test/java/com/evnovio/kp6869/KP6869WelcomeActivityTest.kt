/*
 * Checks KP6869WelcomeActivity start-up. The screen must start BleService and then CoreService,
 * and then finish. The main screen must then read two frames that a speaker sends in one
 * notification. A second test closes the screen before a storage denial arrives and expects no
 * dialog.
 */
package com.evnovio.kp6869

import android.widget.TextView
import com.evnovio.ble.BleService
import com.evnovio.kp686c.CoreService
import com.evnovio.stubs.Kp6869Speaker
import com.evnovio.stubs.Phone
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class KP6869WelcomeActivityTest {
    @Test
    fun startsBleServiceWithItsFrameSplitterThenCoreServiceThenTheMainScreen() {
        Phone.setUp()
        val welcome = Robolectric.buildActivity(KP6869WelcomeActivity::class.java).setup().get()
        // runServices is repeated on each poll, so a service that is started only after another
        // one has run still gets created.
        Phone.waitFor(what = "both services") { Phone.runServices(); CoreService.instance != null }
        Phone.waitFor { welcome.isFinishing }
        val main = Phone.open(KP6869MainActivity::class.java)
        Phone.open(DeviceManagerActivity::class.java)

        val speaker = Kp6869Speaker().apply { advertise(); mode = 6 }
        BleService.instance!!.connectMac(speaker.mac)
        Phone.waitFor(what = "the status request") { speaker.written.contains(0x0d01) }
        // Both frames, split by the two-byte end marker, arrive in one push; the title reaches FM
        // only if the second frame is parsed too.
        speaker.push(speaker.frame(0x0102, 8) + byteArrayOf(0xfe.toByte(), 0xef.toByte()) + speaker.frame(0x0102, 5))
        Phone.waitFor(what = "both frames") { main.findViewById<TextView>(R.id.tvTitle).text == "FM" }
    }

    @Test
    fun aDenialThatArrivesAfterTheScreenIsGoneShowsNoDialog() {
        Phone.setUp(grantStorage = false)
        Phone.denyStorageAfterClosing(Robolectric.buildActivity(KP6869WelcomeActivity::class.java).setup())
        assertNull(ShadowDialog.getLatestDialog())
    }
}
