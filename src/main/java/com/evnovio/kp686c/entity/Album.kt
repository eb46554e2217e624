package com.evnovio.kp686c.entity

/**
 * A new album counts the song it was found with.
 */
class Album(val name: String, val artist: Artist) : Comparable<Album> {
    var songsCount = 1

    override fun compareTo(other: Album) = name.compareTo(other.name)
}
