/*
 * Checks KP6869LightActivity against a linked Kp6869Speaker. The screen must show the stored
 * brightness and mark the icon for mode 12. It must leave the bar alone when a playing-status
 * frame arrives. A tapped mode tile must send mode 14 with white and the kept brightness, and the
 * switch must send mode 0.
 */
package com.evnovio.kp6869

import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import com.evnovio.stubs.Kp6869Speaker
import com.evnovio.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KP6869LightActivityTest {
    @Test
    fun readsTheLightThenSetsModesAndSwitchesOff() {
        Phone.setUp()
        Phone.startCore()
        val speaker = Kp6869Speaker().apply { light = 12; brightness = 70 }
        Phone.connect(speaker)
        val activity = Robolectric.buildActivity(KP6869LightActivity::class.java).setup().get()
        // Brightness 70 on the bar and the second light icon marked both come from the screen's
        // first read of mode 12.
        Phone.waitFor(what = "the light state") { activity.findViewById<SeekBar>(R.id.sbLumin).progress == 70 }
        assertEquals(R.mipmap.ic_light_2_selected, shadowOf(activity.findViewById<ImageView>(R.id.imgLight2).drawable).createdFromResId)
        // The speaker's own playing status, pushed after the light state, leaves the light as it was.
        speaker.push(speaker.frame(0x0320, 3, 0, 1, 0, 0, 0, 0))
        // Half a second of idle time lets the pushed frame be handled before the bar is checked
        // again.
        Phone.idle(500)
        assertEquals(70, activity.findViewById<SeekBar>(R.id.sbLumin).progress)

        activity.findViewById<View>(R.id.viewLight4).performClick()
        Phone.waitFor(what = "mode 14") { speaker.light == 14 }
        assertEquals(listOf(255, 255, 255, 70), speaker.rgb.toList() + speaker.brightness)
        activity.findViewById<View>(R.id.viewLightSwitch).performClick()
        Phone.waitFor(what = "the light off") { speaker.light == 0 }
    }
}
