/*
 * On every text change, the query is run against CoreService's musicList into results, which the
 * adapter shows. While the screen is resumed, the adapter is also registered with CoreService as a
 * MusicUI, so the playing song's mark follows playback. A tapped row makes results the playing
 * list under the search title.
 */
package com.evnovio.kp686c

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher

import com.evnovio.kp686c.adapter.SongsAdapter
import com.evnovio.kp686c.entity.Music
import kotlinx.android.synthetic.main.activity_search.*

/**
 * Finds songs by title, artist or album as the user types; a tapped result plays.
 */
class SearchActivity : AppCompatActivity() {
    private val results = arrayListOf<Music>()
    private val songsAdapter by lazy { SongsAdapter(results, getString(R.string.search)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        rvContent.adapter = songsAdapter
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Trimmed, so "  abc " searches like "abc", and a query of only spaces clears the
            // list.
            override fun afterTextChanged(s: Editable) = search(s.toString().trim())
        })
    }

    // Clears first, so an empty query or no running CoreService leaves no results. Matching
    // ignores case, so "beat" finds "Beatles" in a title, an artist or an album name.
    private fun search(text: String) {
        results.clear()
        if (text.isNotEmpty()) CoreService.instance?.musicList?.filterTo(results) {
            it.title.contains(text, true) || it.artist.name.contains(text, true) || it.album.name.contains(text, true)
        }
        songsAdapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // Balanced by the removal in onPause, so CoreService never keeps calling a paused screen.
        CoreService.instance?.addMusicUI(songsAdapter)
    }

    override fun onPause() {
        super.onPause()
        CoreService.instance?.removeMusicUI(songsAdapter)
    }
}
