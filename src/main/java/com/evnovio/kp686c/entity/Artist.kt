package com.evnovio.kp686c.entity

/**
 * A new artist counts the song it was found with.
 */
class Artist(val name: String) : Comparable<Artist> {
    var songsCount = 1

    override fun compareTo(other: Artist) = name.compareTo(other.name)
}
