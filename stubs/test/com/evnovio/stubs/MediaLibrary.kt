/*
 * Stand-in for the phone's media library (host part, test scope): answers MediaStore audio
 * queries from the songs a run adds, each a small file it writes, and lets Robolectric's
 * MediaPlayer prepare and play them.
 */
package com.evnovio.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore.Audio.AudioColumns
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

class MediaLibrary : ContentProvider() {
    companion object {
        private val columns = arrayOf(AudioColumns._ID, AudioColumns.TITLE, AudioColumns.DURATION,
                AudioColumns.ARTIST, AudioColumns.ALBUM, AudioColumns.DATA)
        private val rows = arrayListOf<Array<Any?>>()

        /** Registers the library and makes every file play for three minutes. */
        fun install() {
            rows.clear()
            Robolectric.setupContentProvider(MediaLibrary::class.java, "media")
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(180000, 0) }
        }

        fun add(context: Context, title: String, artist: String, album: String): File {
            val file = File(context.filesDir, "$title.mp3").apply { writeBytes(ByteArray(64) { it.toByte() }) }
            rows.add(arrayOf(rows.size + 1, title, 180000L, artist, album, file.path))
            return file
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val names = projection ?: columns
        return MatrixCursor(names).apply { rows.forEach { row -> addRow(names.map { row[columns.indexOf(it)] }) } }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
