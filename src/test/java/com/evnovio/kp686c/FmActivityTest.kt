/*
 * Checks FmActivity against a Kp686cSpeaker linked before each test. The main test loads three
 * stored stations and the current frequency. It then tunes by tapping a station and a step button,
 * saves from the first row, and tunes by dragging the dial. It finishes with a scan and then a
 * seek. The second test expects a dialog, and then a closed screen, once the speaker powers off.
 */
package com.evnovio.kp686c

import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.evnovio.kp686c.view.MyHorizontalScrollView
import com.evnovio.stubs.Kp686cSpeaker
import com.evnovio.stubs.Phone
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FmActivityTest {
    private val speaker = Kp686cSpeaker()
    private lateinit var core: CoreService

    @Before
    fun setUp() {
        Phone.setUp()
        core = Phone.startCore()
        Phone.connect(speaker)
    }

    @Test
    fun tunesSavesAndScansStations() {
        val activity = Robolectric.buildActivity(FmActivity::class.java).setup().get()
        val stations = activity.findViewById<RecyclerView>(R.id.rvContent)
        val frequency = activity.findViewById<TextView>(R.id.tvFrequency)
        Phone.waitFor(what = "the stored stations") { stations.adapter!!.itemCount == 3 && frequency.text == "98.5 MHz" }
        assertEquals(5.toByte(), core.inDeviceMode)
        val tap = { position: Int -> Phone.tap(stations, position) }

        tap(1)
        Phone.waitFor(what = "87.5 MHz") { speaker.frequency == 8750 }
        // The step button moves by 10, i.e. 0.1 MHz, taking 8750 to 8760.
        activity.findViewById<View>(R.id.viewSeekPlus).performClick()
        Phone.waitFor(what = "87.6 MHz") { speaker.frequency == 8760 }
        // Row 0 saves the current 8760 after the stored stations, making four rows; tapping it
        // again must only show a toast.
        tap(0)
        Phone.waitFor(what = "the saved station") { speaker.stations == listOf(8750, 9850, 8760) }
        assertEquals(4, stations.adapter!!.itemCount)
        tap(0)
        assertEquals("Already saved", ShadowToast.getTextOfLatestToast())

        // Half the dial's width, past the edge margin, lies at 92.35 MHz.
        val dial = activity.findViewById<MyHorizontalScrollView>(R.id.svFrequency)
        val touch = { action: Int -> dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0)) }
        touch(MotionEvent.ACTION_DOWN)
        // Scrolling half the image's width while a touch is held, then releasing, acts as a drag;
        // 100 ms of idle time lets the release be handled.
        dial.scrollTo(activity.findViewById<View>(R.id.imgFrequency).width / 2, 0)
        touch(MotionEvent.ACTION_UP)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // The dialled 92.35 MHz is sent as 9240 and shown as 92.4 MHz.
        Phone.waitFor(what = "the dialled frequency") { speaker.frequency == 9240 && frequency.text == "92.4 MHz" }

        activity.findViewById<View>(R.id.imgScan).performClick()
        // As after the save, the list shows one row more than the speaker's stored stations: three
        // found by the scan, four rows.
        Phone.waitFor(what = "the scan") { speaker.stations == listOf(8810, 9550, 10170) && stations.adapter!!.itemCount == 4 }
        Phone.waitFor(what = "the scan to end") { activity.findViewById<View>(R.id.viewScanning).visibility != View.VISIBLE }
        activity.findViewById<View>(R.id.viewSeekNext).performClick()
        Phone.waitFor(what = "the seek") { frequency.text == "106.3 MHz" }
    }

    @Test
    fun aLostSpeakerIsToldAndClosesTheScreen() {
        val activity = Robolectric.buildActivity(FmActivity::class.java).setup().get()
        // Waits until the screen has put the speaker in mode 5 before cutting it off.
        Phone.waitFor { speaker.mode == 5 }
        speaker.powerOff()
        Phone.waitFor(what = "the lost-speaker dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Phone.waitFor { activity.isFinishing }
    }
}
