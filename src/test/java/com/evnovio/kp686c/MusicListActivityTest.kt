/*
 * Checks the local music list. Entering it moves the device mode from 2 to 3. A tapped row in the
 * songs, artists or search list sets what CoreService plays and which list it plays within. With a
 * stub speaker connected, the mode change reaches the speaker, and the list drops its indicate
 * listener once destroyed. Each test starts from Phone.setUp, three MediaLibrary songs and a newly
 * created CoreService.
 */
package com.evnovio.kp686c

import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.evnovio.kp686c.ble.DeviceManager
import com.evnovio.kp686c.fragment.GroupFragment
import com.evnovio.kp686c.fragment.SongsFragment
import com.evnovio.stubs.Kp686cSpeaker
import com.evnovio.stubs.MediaLibrary
import com.evnovio.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MusicListActivityTest {
    private lateinit var core: CoreService

    @Before
    fun setUp() {
        Phone.setUp()
        // Two songs share an artist, so that artist's row holds more than one song. The third song
        // alone has Second Album, which the search test looks for.
        MediaLibrary.add(Phone.app, "Morning", "The Band", "First Album")
        MediaLibrary.add(Phone.app, "Evening", "The Band", "First Album")
        MediaLibrary.add(Phone.app, "Night", "Solo", "Second Album")
        core = Phone.startCore()
    }

    @Test
    fun enteringTakesTheSpeakerToPhoneModeAndATappedSongPlaysUnderThePlayerBar() {
        // Starting from mode 2 shows that opening the list is what sets 3.
        core.setInDeviceMode(2)
        val activity = Robolectric.buildActivity(MusicListActivity::class.java).setup().get()
        assertEquals(3.toByte(), core.inDeviceMode)
        val songs = activity.supportFragmentManager.fragments.filterIsInstance<SongsFragment>().single().view as RecyclerView
        Phone.tap(songs, 1)
        // The check is by index in core.musicList, so it holds whatever order the list sorts the
        // songs in.
        assertEquals(core.musicList[1], core.currentPlaying)
        assertTrue(core.isPlaying)
        assertEquals(Phone.app.getString(R.string.songs), core.playingListMode)
        activity.findViewById<View>(R.id.imgNext).performClick()
        assertEquals(core.musicList[2], core.currentPlaying)
        activity.findViewById<View>(R.id.imgPlayPause).performClick()
        assertFalse(core.isPlaying)
        activity.findViewById<View>(R.id.imgLoopMode).performClick()
        assertEquals(CoreService.LOOP_LIST, core.getLoopMode())
    }

    @Test
    fun withASpeakerThePhoneModeFollowsItsAnswerUntilTheListCloses() {
        // The stub's 0x0102 handler takes any mode except 2 unconditionally, so the app's
        // select-mode command with 3 sets it.
        val speaker = Kp686cSpeaker().apply { mode = 2 }
        Phone.connect(speaker)
        core.setInDeviceMode(2)
        val list = Robolectric.buildActivity(MusicListActivity::class.java).setup()
        Phone.waitFor(what = "phone mode") { speaker.mode == 3 && core.inDeviceMode == 3.toByte() }
        list.pause().stop().destroy()
        assertFalse(DeviceManager.indicateListeners.contains(list.get()))
    }

    @Test
    fun anArtistsSongsAndSearchResultsPlayWithinTheirOwnList() {
        val activity = Robolectric.buildActivity(MusicListActivity::class.java).setup().get()
        activity.findViewById<ViewPager>(R.id.pager).currentItem = 1
        Phone.waitFor { activity.supportFragmentManager.fragments.any { it is GroupFragment } }
        val artists = activity.supportFragmentManager.fragments.filterIsInstance<GroupFragment>().first().view as RecyclerView
        // Row 1 of the artists list is the row whose songs are Morning and Evening. Tapping it
        // asks for PlayingActivity, which Phone.open waits for and builds.
        Phone.tap(artists, 1)
        val playing = Phone.open(PlayingActivity::class.java)
        assertEquals(listOf("Morning", "Evening"), PlayingActivity.showingList.map { it.title })
        Phone.tap(playing.findViewById(R.id.rvContent), 1)
        assertEquals("Evening", core.currentPlaying!!.title)
        // Two songs, not three: playback stays within the artist's list.
        assertEquals(2, core.currentPlayingList.size)
        assertEquals(Phone.app.getString(R.string.artists), core.playingListMode)

        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // The lower-case "second" matches the Second Album song. Results are counted after a wait
        // because they do not appear at once.
        search.findViewById<EditText>(R.id.etSearch).setText("second")
        val results = search.findViewById<RecyclerView>(R.id.rvContent)
        Phone.waitFor { results.adapter!!.itemCount == 1 }
        Phone.tap(results, 0)
        assertEquals("Night", core.currentPlaying!!.title)
    }
}
