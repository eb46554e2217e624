/*
 * Shows artist or album names with song counts from CoreService in a plain RecyclerView that
 * reuses the item_song row layout. A tap fills PlayingActivity.showingList with the songs whose
 * artist or album name equals the tapped name, then opens PlayingActivity with the page title as
 * playingListMode. Build it through newInstance, so the albums flag is in its arguments. Without a
 * running CoreService, the page stays empty.
 */
package com.evnovio.kp686c.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.evnovio.kp686c.CoreService
import com.evnovio.kp686c.PlayingActivity
import com.evnovio.kp686c.R
import com.evnovio.kutil.widget.SimpleAdapter
import com.evnovio.kutil.widget.SimpleHolder
import kotlinx.android.synthetic.main.item_song.view.*
import org.jetbrains.anko.support.v4.startActivity

/**
 * The artists page, or with "albums" the albums page, of the music list, each with its song
 * count. A tap shows that artist's or album's songs in PlayingActivity.
 */
class GroupFragment : Fragment() {
    companion object {
        fun newInstance(albums: Boolean) = GroupFragment().apply {
            arguments = Bundle().apply { putBoolean("albums", albums) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            RecyclerView(context!!).apply { layoutManager = LinearLayoutManager(context) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val service = CoreService.instance ?: return
        // Missing arguments or a missing key read as false, which gives the artists page.
        val albums = arguments?.getBoolean("albums") == true
        val title = getString(if (albums) R.string.albums else R.string.artists)
        // Copied as name and count pairs when the view is created, so later changes in
        // CoreService's lists show only once the view is made again.
        val groups = ArrayList(if (albums) service.albumList.map { it.name to it.songsCount }
        else service.artistList.map { it.name to it.songsCount })
        (view as RecyclerView).adapter = object : SimpleAdapter<Pair<String, Int>>(R.layout.item_song, groups) {
            override fun bindData(holder: SimpleHolder, position: Int, data: Pair<String, Int>) {
                holder.itemView.tvTitle.text = data.first
                holder.itemView.tvDesc.text = getString(R.string.fmt_songs, data.second)
                holder.itemView.setOnClickListener {
                    // Cleared first, so the list holds only the tapped group and nothing left from
                    // an earlier tap.
                    PlayingActivity.showingList.clear()
                    // Matches by name alone. With two albums both named "Hits", holding 5 and 3
                    // songs, there are two rows, but tapping either lists all 8 songs.
                    service.musicList.filterTo(PlayingActivity.showingList) {
                        (if (albums) it.album.name else it.artist.name) == data.first
                    }
                    startActivity<PlayingActivity>("playingListMode" to title)
                }
            }
        }
    }
}
