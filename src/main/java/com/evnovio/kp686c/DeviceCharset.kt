/*
 * Maps a charset code byte to a text charset, falling back to UTF-16BE for unknown codes.
 */
package com.evnovio.kp686c

import java.nio.charset.Charset

fun getCharsetByData(fd: Byte) =
        when(fd) {
            3.toByte() -> Charsets.UTF_8
            2.toByte() -> Charsets.UTF_16LE
            1.toByte() -> Charset.forName("GBK")
            else -> Charsets.UTF_16BE
        }
