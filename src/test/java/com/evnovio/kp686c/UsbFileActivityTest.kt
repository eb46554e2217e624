/*
 * Browses the stub KP686C's USB drive through UsbFileActivity, with a live link and a running
 * CoreService. The stub lists the root's folders, Music and Empty, before its file, Intro. Each
 * tap or back press needs a new listing over the link, so the test waits for the titles. Tapping a
 * file sends 0x030d, which makes the speaker play it.
 */
package com.evnovio.kp686c

import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import com.evnovio.kp686c.adapter.UsbFileAdapter
import com.evnovio.stubs.Kp686cSpeaker
import com.evnovio.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UsbFileActivityTest {
    private val speaker = Kp686cSpeaker()
    private lateinit var core: CoreService

    @Before
    fun setUp() {
        Phone.setUp()
        core = Phone.startCore()
        Phone.connect(speaker)
    }

    @Test
    fun browsesFoldersLevelByLevelAndPlaysATappedFile() {
        val activity = Robolectric.buildActivity(UsbFileActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvContent)
        val titles = { (list.adapter as UsbFileAdapter).dataList.map { it.title } }
        Phone.waitFor(what = "the root folder") { titles() == listOf("Music", "Empty", "Intro") }
        // Opening the browser puts the app in USB mode, 2.
        assertEquals(2.toByte(), core.inDeviceMode)
        val tap = { position: Int -> Phone.tap(list, position) }

        tap(1)
        // Empty holds no folders or files, so tapping it shows this toast instead of opening it.
        assertEquals(Phone.app.getString(R.string.no_file_or_folder), ShadowToast.getTextOfLatestToast())
        tap(0)
        Phone.waitFor(what = "the Music folder") { titles() == listOf("Song A", "Song B") }
        activity.onBackPressed()
        Phone.waitFor(what = "the root folder again") { titles() == listOf("Music", "Empty", "Intro") }
        tap(2)
        Phone.waitFor(what = "the file to play") { speaker.written.contains(0x030d) }
        // Intro has id 1 in the stub, and 0x030d takes songId from the payload's last two bytes.
        assertEquals(1, speaker.songId)
        Phone.open(UsbPlayingActivity::class.java)
    }

    @Test
    fun aSpeakerThatCannotSwitchToUsbShowsTheFailureDialog() {
        // Without a drive, the stub ignores a switch to mode 2 and stays in 3, so the app stays in
        // 3 and shows the failure dialog.
        speaker.usbPlugged = false
        Robolectric.buildActivity(UsbFileActivity::class.java).setup()
        Phone.waitFor(what = "the failure dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(3.toByte(), core.inDeviceMode)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }
}
