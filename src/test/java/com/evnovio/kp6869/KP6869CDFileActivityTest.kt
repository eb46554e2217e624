/*
 * Checks KP6869CDFileActivity against a Kp6869Speaker that is linked through CoreService before
 * the test. The screen must load five tracks with the first marked as playing and set the
 * service's device mode to 7. A tapped track must move the mark, and the app bar's right button
 * must open UsbPlayingActivity with showAsCDPlayer set. Opened with showAsNewUsb, the same screen
 * must set mode 9 and show the USB title.
 */
package com.evnovio.kp6869

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.evnovio.kp686c.CoreService
import com.evnovio.kp686c.UsbPlayingActivity
import com.evnovio.kp686c.adapter.UsbFileAdapter
import com.evnovio.stubs.Kp6869Speaker
import com.evnovio.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KP6869CDFileActivityTest {
    private val speaker = Kp6869Speaker()
    private lateinit var core: CoreService

    @Before
    fun setUp() {
        Phone.setUp()
        core = Phone.startCore()
        Phone.connect(speaker)
    }

    @Test
    fun listsTheDiscsTracksMarksThePlayingOneAndPlaysATappedOne() {
        val cd = Robolectric.buildActivity(KP6869CDFileActivity::class.java).setup().get()
        val list = cd.findViewById<RecyclerView>(R.id.rvContent)
        val adapter = list.adapter as UsbFileAdapter
        Phone.waitFor(what = "the track list") { adapter.dataList.size == 5 && adapter.currentPlayingIndex == 0 }
        assertEquals(7.toByte(), core.inDeviceMode)
        Phone.tap(list, 2)
        // Position 2 selects song id 3 on the speaker, one more than the position.
        Phone.waitFor(what = "the tapped track") { speaker.songId == 3 && adapter.currentPlayingIndex == 2 }
        cd.findViewById<TextView>(R.id.tvAppbarRight).performClick()
        val playing = shadowOf(Phone.app).nextStartedActivity
        assertEquals(UsbPlayingActivity::class.java.name, playing.component!!.className)
        assertTrue(playing.getBooleanExtra("showAsCDPlayer", false))

        val usb = Robolectric.buildActivity(KP6869CDFileActivity::class.java,
                Intent(Phone.app, KP6869CDFileActivity::class.java).putExtra("showAsNewUsb", true)).setup().get()
        Phone.waitFor(what = "new-USB mode") { core.inDeviceMode == 9.toByte() }
        assertEquals(Phone.app.getString(R.string.usb), usb.findViewById<TextView>(R.id.tvAppbarTitle).text)
    }
}
