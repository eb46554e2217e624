/*
 * Checks LightActivity, run in Robolectric's native graphics mode, with no CoreService. It must
 * read light 12 and brightness 60 as profile 2, and ignore a frame of another command passed
 * straight to onDataReceived. It must send light 11 for profile row 1 and send a colour from a
 * touch at the picker's centre. It must turn the light off and show a dialog once the speaker is
 * lost.
 */
package com.evnovio.kp686c

import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import com.evnovio.kp686c.adapter.ProfileAdapter
import com.evnovio.kp686c.ble.DeviceManager
import com.evnovio.stubs.Kp686cSpeaker
import com.evnovio.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LightActivityTest {
    @Test
    fun readsTheLightThenSetsProfileColourAndSwitchesOff() {
        Phone.setUp()
        // No CoreService: the status poll that onResume starts writes 500 ms on, and while
        // Robolectric is still drawing the screen it would answer the screen's first read.
        val speaker = Kp686cSpeaker().apply { light = 12; brightness = 60 }
        Phone.connect(speaker)
        val activity = Robolectric.buildActivity(LightActivity::class.java).setup().get()
        Phone.waitFor(what = "the light state") { activity.findViewById<SeekBar>(R.id.sbLumin).progress == 60 }
        val profiles = activity.findViewById<RecyclerView>(R.id.rvContent)
        // Light 12 is shown as profile 2; tapping row 1 below sends light 11.
        assertEquals(2, (profiles.adapter as ProfileAdapter).selection)
        // A frame of another command, here a playing status, leaves the light as it was read.
        activity.onDataReceived(DeviceManager.operatingDevices.single(), speaker.frame(0x0320, 3, 0, 1, 0, 0, 0, 0))
        assertEquals(listOf(60, 2), listOf(activity.findViewById<SeekBar>(R.id.sbLumin).progress, (profiles.adapter as ProfileAdapter).selection))

        Phone.tap(profiles, 1)
        Phone.waitFor(what = "the new profile") { speaker.light == 11 }
        val picker = activity.findViewById<View>(R.id.colorPicker)
        val now = SystemClock.uptimeMillis()
        // A single down event at the picker's centre must be enough to send that point's colour.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, picker.width / 2f, picker.height / 2f, 0))
        Phone.waitFor(what = "the colour") { speaker.rgb.toList() == listOf(0xe5, 0x39, 0x35) }
        // Picking a colour must keep light 11 and brightness 60 as they were.
        assertEquals(listOf(11, 60), listOf(speaker.light, speaker.brightness))
        activity.findViewById<View>(R.id.viewLightSwitch).performClick()
        Phone.waitFor(what = "the light off") { speaker.light == 0 }
        speaker.powerOff()
        Phone.waitFor(what = "the lost-speaker dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
    }
}
