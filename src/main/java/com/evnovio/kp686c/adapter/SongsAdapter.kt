package com.evnovio.kp686c.adapter

import com.evnovio.kp686c.CoreService
import com.evnovio.kp686c.R
import com.evnovio.kp686c.entity.Album
import com.evnovio.kp686c.entity.Artist
import com.evnovio.kp686c.entity.Music
import com.evnovio.kp686c.impl.MusicUI
import com.evnovio.kutil.widget.SimpleAdapter
import com.evnovio.kutil.widget.SimpleHolder
import kotlinx.android.synthetic.main.item_song.view.*
import org.jetbrains.anko.setTextColorResource

/**
 * Songs with the playing one marked; a tap plays that song within this list, which becomes the
 * playing list under listTitle.
 */
open class SongsAdapter(songs: ArrayList<Music>, private val listTitle: String) :
        SimpleAdapter<Music>(R.layout.item_song, songs), MusicUI {
    private var showingInfo: Any? = null

    /** With an artist the rows tell each song's album, with an album its artist, else both. */
    fun setShowingInfo(info: Any?) {
        showingInfo = info
        notifyDataSetChanged()
    }

    override fun playingStatusChanged(byUser: Boolean) = notifyDataSetChanged()

    override fun bindData(holder: SimpleHolder, position: Int, data: Music) {
        holder.itemView.tvTitle.text = data.title
        holder.itemView.tvDesc.text = when (showingInfo) {
            is Artist -> data.album.name
            is Album -> data.artist.name
            else -> "${data.artist.name} - ${data.album.name}"
        }
        holder.itemView.tvTitle.setTextColorResource(
                if (CoreService.instance?.currentPlaying == data) R.color.colorAccent else R.color.t)
        holder.itemView.setOnClickListener {
            val service = CoreService.instance ?: return@setOnClickListener
            service.currentPlayingList.clear()
            service.currentPlayingList.addAll(dataList)
            service.playingListMode = listTitle
            service.currentPlaying = data
        }
    }
}
