/*
 * Checks AuxActivity against a Kp686cSpeaker that starts muted. The screen must show its switch
 * after reading the input state and set CoreService's device mode to 6. Two taps on the switch
 * must unmute and then mute the speaker. With isLineIn set, the screen must put the speaker in
 * mode 8 and show the line-in title.
 */
package com.evnovio.kp686c

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.evnovio.stubs.Kp686cSpeaker
import com.evnovio.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuxActivityTest {
    @Test
    fun readsAndTogglesTheInputInAuxAndLineInModes() {
        Phone.setUp()
        val core = Phone.startCore()
        val speaker = Kp686cSpeaker().apply { muted = true }
        Phone.connect(speaker)
        val aux = Robolectric.buildActivity(AuxActivity::class.java).setup().get()
        val switch = aux.findViewById<View>(R.id.imgSwitch)
        // The switch counts as ready only once the speaker has also been written 0x1001.
        Phone.waitFor(what = "the input state") { switch.visibility == View.VISIBLE && speaker.written.contains(0x1001) }
        assertEquals(6.toByte(), core.inDeviceMode)
        switch.performClick()
        Phone.waitFor(what = "the input on") { !speaker.muted }
        switch.performClick()
        Phone.waitFor(what = "the input off") { speaker.muted }

        val lineIn = Robolectric.buildActivity(AuxActivity::class.java,
                Intent(Phone.app, AuxActivity::class.java).putExtra("isLineIn", true)).setup().get()
        Phone.waitFor(what = "line-in mode") { speaker.mode == 8 }
        assertEquals(Phone.app.getString(R.string.line_in), lineIn.findViewById<TextView>(R.id.tvTitle).text)
    }
}
