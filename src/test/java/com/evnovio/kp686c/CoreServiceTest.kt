/*
 * Checks CoreService on its own, with three songs by one artist added to the media library before
 * it starts. The tests cover the order and saving of loop modes and how next and previous move
 * through the list. They also cover the foreground notification, its broadcast buttons and the
 * response to audio focus. Last, a destroyed service must stop updating listeners, and start must
 * create a fresh one, calling back only once services run.
 */
package com.evnovio.kp686c

import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import com.evnovio.kp686c.impl.MusicUI
import com.evnovio.stubs.MediaLibrary
import com.evnovio.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreServiceTest {
    private lateinit var core: CoreService

    @Before
    fun setUp() {
        Phone.setUp()
        // Three songs make wrapping easy to see: going back from index 0 gives 2, and going
        // forward from 2 gives 0.
        listOf("Morning", "Evening", "Night").forEach { MediaLibrary.add(Phone.app, it, "The Band", "First Album") }
        core = Phone.startCore()
    }

    @Test
    fun loopModeCyclesThroughAllFourAndIsSaved() {
        assertEquals(CoreService.LOOP_SINGLE, core.getLoopMode())
        // From LOOP_SINGLE, four calls step through LIST, LIST_ONE_WAY and RANDOM back to SINGLE;
        // a fifth lands on LIST and must be stored under loopMode.
        val cycle = (1..4).map { core.nextLoopMode(); core.getLoopMode() }
        assertEquals(listOf(CoreService.LOOP_LIST, CoreService.LOOP_LIST_ONE_WAY, CoreService.LOOP_RANDOM, CoreService.LOOP_SINGLE), cycle)
        core.nextLoopMode()
        assertEquals(CoreService.LOOP_LIST, Phone.prefs.getInt("loopMode", 0))
    }

    @Test
    fun nextAndPreviousWrapButOneWayStopsAtTheEnd() {
        val songs = core.musicList
        assertEquals(songs[0], core.currentPlaying)
        // With the first argument false the song moves back, from index 0 round to 2; true moves
        // forward, from 2 round to 0.
        core.shuffle(false, true)
        assertEquals(songs[2], core.currentPlaying)
        core.shuffle(true, true)
        assertEquals(songs[0], core.currentPlaying)
        core.setLoopMode(CoreService.LOOP_LIST_ONE_WAY)
        core.currentPlaying = songs[2]
        // In one-way mode at the last song, a false second argument leaves the song in place,
        // while true still wraps to the first.
        core.shuffle(true, false)
        assertEquals(songs[2], core.currentPlaying)
        core.shuffle(true, true)
        assertEquals(songs[0], core.currentPlaying)
    }

    @Test
    fun playbackPostsANotificationWhoseButtonsReachTheServiceAndFollowsAudioFocus() {
        core.safeResume()
        Phone.waitFor(what = "the notification") { shadowOf(core).lastForegroundNotification != null }
        assertEquals("playing", shadowOf(core).lastForegroundNotification.channelId)
        assertNotNull(Phone.app.getSystemService(NotificationManager::class.java).getNotificationChannel("playing"))

        Phone.app.sendBroadcast(Intent(CoreService.ACTION_NEXT))
        Phone.waitFor { core.currentPlaying == core.musicList[1] }
        Phone.app.sendBroadcast(Intent(CoreService.ACTION_PREVIOUS))
        Phone.waitFor { core.currentPlaying == core.musicList[0] }

        val focus = shadowOf(Phone.app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(core.isPlaying)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(core.isPlaying)

        Phone.app.sendBroadcast(Intent(CoreService.ACTION_PLAY_OR_PAUSE))
        Phone.waitFor(what = "the notification to go") { !core.isPlaying && shadowOf(core).isForegroundStopped }
    }

    @Test
    fun onceDestroyedItStopsTickingAndTheNextStartCreatesItAnew() {
        core.safeResume()
        var updates = 0
        core.addMusicUI(object : MusicUI { override fun playingStatusChanged(byUser: Boolean) { updates++ } })
        core.onDestroy()
        // 1200 ms and then 1500 ms of idle time: any periodic update still running after destroy
        // would raise the count during the second wait.
        Phone.idle(1200)
        val afterDestroy = updates
        Phone.idle(1500)
        assertEquals(afterDestroy, updates)

        var started = false
        CoreService.start(Phone.app) { started = true }
        // The callback does not run until pending services are run, which is when the new service
        // gets created.
        assertFalse(started)
        Phone.runServices()
        assertTrue(started)
    }
}
