/*
 * Shows a list of music, titled by the playing list mode. The list is the shared showingList,
 * which callers may fill before launching. If it is empty, it is filled from CoreService's current
 * playing list the first time the adapter is used. The adapter is registered with CoreService as a
 * music UI only while the activity is resumed. showingList is cleared on destroy.
 */
package com.evnovio.kp686c

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.evnovio.kp686c.adapter.PlayingAdapter
import com.evnovio.kp686c.entity.Music
import com.evnovio.kp686c.fragment.AppbarFragment

import kotlinx.android.synthetic.main.activity_srl_player.*

class PlayingActivity : AppCompatActivity() {

    // mode from the intent; otherwise the service's mode, or the "playing" title as default
    private val playingListMode by lazy {
        // A missing or empty extra falls back to the service's mode, and then to the "playing"
        // title.
        if (intent.getStringExtra("playingListMode").isNullOrEmpty())
            CoreService.getInstance()?.playingListMode ?: getString(R.string.playing)
        else
            intent.getStringExtra("playingListMode")
    }

    // First used in onCreate, so the same instance is later added to and removed from CoreService
    // in onResume and onPause.
    private val playerAdapter: PlayingAdapter by lazy {

        // fill the list from the service's current playing list when nothing was set
        if (showingList.isEmpty()) showingList.addAll(CoreService.getInstance()?.currentPlayingList ?: ArrayList())

        // called once when lazy is called
        PlayingAdapter(showingList, playingListMode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_srl_player)

        (supportFragmentManager.findFragmentById(R.id.appbar) as AppbarFragment).setTitle(playingListMode)

        // The mode is compared with the artists and albums title strings, so only an exact match
        // of those resources picks the current track's artist or album.
        playerAdapter.setShowingInfo(
            when (playingListMode) {
                getString(R.string.artists) -> CoreService.getInstance()?.currentPlaying?.artist
                getString(R.string.albums) -> CoreService.getInstance()?.currentPlaying?.album
                else -> null
            }
        )

        rvContent.adapter = playerAdapter
        playerAdapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        CoreService.getInstance()?.addMusicUI(playerAdapter)
    }

    override fun onPause() {
        super.onPause()
        CoreService.getInstance()?.removeMusicUI(playerAdapter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unless a caller fills showingList first, the next launch reloads it from CoreService.
        showingList.clear()
    }

    companion object {
        /**
         * Shared by all instances; callers fill it before starting the activity to choose what is
         * shown.
         */
        val showingList: ArrayList<Music> = ArrayList()
    }
}
