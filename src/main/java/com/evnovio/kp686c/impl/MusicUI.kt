/*
 * Callback through which a UI is told the playing status changed and whether the user caused it.
 */
package com.evnovio.kp686c.impl

interface MusicUI {
    fun playingStatusChanged(byUser: Boolean)
}
