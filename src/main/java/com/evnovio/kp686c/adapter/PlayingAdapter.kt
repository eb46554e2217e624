package com.evnovio.kp686c.adapter

import com.evnovio.kp686c.entity.Music

/**
 * The songs of the playing list, or of the artist or album being shown.
 */
class PlayingAdapter(songs: ArrayList<Music>, listTitle: String) : SongsAdapter(songs, listTitle)
