/*
 * Plays the stub speaker's USB drive through UsbPlayingActivity. The screen fetches the title,
 * artist, duration and volume from the speaker. Its buttons and seek bar send commands, and the
 * test checks each command's effect in the stub's state or the core's copy of it.
 */
package com.evnovio.kp686c

import android.widget.SeekBar
import android.widget.TextView
import android.view.View
import com.evnovio.stubs.Kp686cSpeaker
import com.evnovio.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsbPlayingActivityTest {
    @Test
    fun showsAndControlsWhatTheSpeakerPlays() {
        Phone.setUp()
        val core = Phone.startCore()
        // The stub numbers songs across folders: Intro 1, Song A 2, Song B 3. So songId 2 shows
        // Song A, and next moves on to Song B.
        val speaker = Kp686cSpeaker().apply { mode = 2; songId = 2; playing = true }
        Phone.connect(speaker)
        core.setInDeviceMode(2)
        val activity = Robolectric.buildActivity(UsbPlayingActivity::class.java).setup().get()
        val title = activity.findViewById<TextView>(R.id.tvInfoTitle)
        Phone.waitFor(8000, "the song's details") {
            title.text == "Song A" && activity.findViewById<TextView>(R.id.tvInfoDesc).text == "Device artist"
        }
        // 200000 is the duration the stub returns for 0x0321.
        assertEquals(200000, core.currentPlayingDuration)
        // 20 is the stub's starting volume.
        Phone.waitFor(what = "the volume") { activity.findViewById<SeekBar>(R.id.sbVolume).progress == 20 }

        activity.findViewById<View>(R.id.imgPlayPause).performClick()
        Phone.waitFor(what = "the pause") { !speaker.playing && !core.isPlaying }
        activity.findViewById<View>(R.id.imgNext).performClick()
        Phone.waitFor(8000, "the next song") { title.text == "Song B" }
        // The loop mode is read back from the RX characteristic that the status poll reads too: stop the
        // poll and let one already sent finish first.
        core.stopAutoReadPlayingStatus()
        Phone.idle(300)
        activity.findViewById<View>(R.id.imgLoopMode).performClick()
        // The stub cycles repeat through 0, 1, 2, 3 and 6, so one press from 0 gives 1.
        Phone.waitFor(what = "the loop mode") { core.getDeviceLoopMode() == 1.toByte() }
        val bar = activity.findViewById<SeekBar>(R.id.sb)
        bar.progress = 50000
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        // The stub's 0x030a handler reads the four payload bytes as one int into position.
        Phone.waitFor(what = "the seek") { speaker.position == 50000 }
        assertFalse(activity.isFinishing)
    }
}
