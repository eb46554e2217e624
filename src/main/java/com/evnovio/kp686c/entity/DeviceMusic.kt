package com.evnovio.kp686c.entity

/**
 * The song the speaker itself plays; duration and currentSeek are in milliseconds.
 */
class DeviceMusic(var title: String, var artist: String, var album: String, var duration: Int, var currentSeek: Int)
