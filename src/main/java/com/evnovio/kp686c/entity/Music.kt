package com.evnovio.kp686c.entity

import android.net.Uri

/**
 * A song of the phone's media library.
 */
data class Music(val id: Int, val title: String, val duration: Long, val artist: Artist, val album: Album, val path: String?) {
    /** The media store's album art of this song. */
    val coverUri: Uri
        get() = Uri.parse("content://media/external/audio/media/$id/albumart")
}
