/*
 * Runs the app's playback hub as an Android service. It plays MediaStore audio files through a
 * MediaPlayer or, when inDeviceMode names a device-side module, sends play, pause, skip, seek and
 * loop commands over BLE through DeviceManager and mirrors the replies into currentDevicePlaying.
 * Device bytes reach handleData both from onDataReceived and from writeAndRead callbacks, and a
 * new song id starts a request chain for song info, title, artist and album. Each state change
 * goes through notifyCurrentPlayingChanged, which debounces and then calls
 * playingStatusChanged(true) on every registered MusicUI. The service is one of those listeners
 * and uses the call to manage its foreground notification.
 */
package com.evnovio.kp686c

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.provider.MediaStore
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.support.v7.graphics.Palette
import android.widget.RemoteViews
import android.widget.Toast

import com.evnovio.ble.BleService
import com.evnovio.ble.impl.BleListener
import com.evnovio.kp686c.ble.assembleData
import com.evnovio.kp686c.ble.MODULE_ID_BLUETOOTH
import com.evnovio.kp686c.ble.MODULE_ID_CD
import com.evnovio.kp686c.ble.MODULE_ID_NEW_USB
import com.evnovio.kp686c.ble.MODULE_ID_PLAYER_USB
import com.evnovio.kp686c.ble.PLAYER_STATE_PLAYING
import com.evnovio.kp686c.ble.SLAVE_GET_ALBUM
import com.evnovio.kp686c.ble.SLAVE_GET_ARTIST
import com.evnovio.kp686c.ble.SLAVE_GET_CD_CURRENT_LOOP
import com.evnovio.kp686c.ble.SLAVE_GET_CD_CURRENT_PLAYING_ALBUM
import com.evnovio.kp686c.ble.SLAVE_GET_CD_CURRENT_PLAYING_ARTIST
import com.evnovio.kp686c.ble.SLAVE_GET_CD_CURRENT_PLAYING_DURATION
import com.evnovio.kp686c.ble.SLAVE_GET_CD_CURRENT_PLAYING_TITLE
import com.evnovio.kp686c.ble.SLAVE_GET_CD_CURRENT_SEEK
import com.evnovio.kp686c.ble.SLAVE_GET_CD_IS_PLAYING
import com.evnovio.kp686c.ble.SLAVE_GET_PLAY_STATUS
import com.evnovio.kp686c.ble.SLAVE_GET_REPEAT_MODE
import com.evnovio.kp686c.ble.SLAVE_GET_SONG_INFO
import com.evnovio.kp686c.ble.SLAVE_GET_TITLE
import com.evnovio.kp686c.ble.SLAVE_NEXT
import com.evnovio.kp686c.ble.SLAVE_NEXT_CD_LOOP
import com.evnovio.kp686c.ble.SLAVE_PAUSE
import com.evnovio.kp686c.ble.SLAVE_PLAY
import com.evnovio.kp686c.ble.SLAVE_PRE
import com.evnovio.kp686c.ble.SLAVE_SEEK_PLAY_TIME
import com.evnovio.kp686c.ble.SLAVE_SET_REPEAT_MODE
import com.evnovio.kp686c.ble.disassembleCMD
import com.evnovio.kp686c.ble.disassembleInt
import com.evnovio.kp686c.ble.to4BytesArray
import com.evnovio.kp686c.ble.DeviceManager
import com.evnovio.kp686c.entity.Album
import com.evnovio.kp686c.entity.Artist
import com.evnovio.kp686c.entity.DeviceMusic
import com.evnovio.kp686c.entity.Music
import com.evnovio.kp686c.extension.subArray
import com.evnovio.kp686c.impl.MusicUI
import com.evnovio.kutil.dp
import com.evnovio.kutil.savePref
import com.evnovio.kutil.toUInt
import com.polidea.rxandroidble.RxBleDevice

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Future
import kotlin.concurrent.timerTask

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.startService

/**
 * Implements MusicUI so it hears its own debounced updates, and BleListener so pushed device data
 * reaches handleData.
 */
@Suppress("MemberVisibilityCanBePrivate")
class CoreService : Service(), MusicUI, BleListener {
    /**
     * These three connection callbacks only defer to the BleListener defaults, so no connection
     * state is kept here.
     */
    override fun onDeviceConnectStarted(device: RxBleDevice) {
        super.onDeviceConnectStarted(device)
    }

    override fun onDeviceConnected(device: RxBleDevice) {
        super.onDeviceConnected(device)
    }

    override fun onDeviceDisconnected(device: RxBleDevice) {
        super.onDeviceDisconnected(device)
    }

    companion object {
        /**
         * Used as the foreground notification id and as the request code of all four
         * PendingIntents. The broadcast intents still stay distinct because their actions differ.
         */
        private const val NOTIFICATION_ID = 123123
        /**
         * Only the service's own receiver, registered in onCreate, listens for these actions, and
         * the notification buttons fire them.
         */
        const val ACTION_PLAY_OR_PAUSE = "com.evnovio.kp688bt.ACTION_PLAY_OR_PAUSE_MUSIC"
        const val ACTION_NEXT = "com.evnovio.kp688bt.ACTION_NEXT"
        const val ACTION_PREVIOUS = "com.evnovio.kp688bt.ACTION_PREVIOUS"

        /**
         * nextLoopMode cycles these values 1, 2, 3, 4 and back to 1. They are also saved in
         * preferences under "loopMode", so renumbering them changes what a saved value means.
         */
        const val LOOP_SINGLE = 1
        const val LOOP_LIST = 2
        const val LOOP_RANDOM = 4
        const val LOOP_LIST_ONE_WAY = 3


        /**
         * Set in onCreate and cleared in onDestroy. The JvmName getter leaves the name
         * getInstance() free for the explicit function below.
         */
        var instance: CoreService? = null
            @JvmName("currentInstance") get
            private set

        fun getInstance() = instance

        private var started: (() -> Unit)? = null
        /**
         * If the service is already running, the callback runs at once. Otherwise it is stored and
         * onCreate invokes it, and a second call made before then replaces the first callback.
         */
        fun start(context: Context, started: () -> Unit) {
            if (instance != null) {
                started()
                return
            }
            this.started = started
            context.startService<CoreService>()
        }
    }

    /**
     * Stays true until the first scan has loaded an initial song. While it is true, assigning
     * currentPlaying prepares the player but does not start it.
     */
    private var initMusicSet = true

    internal val musicUiSet = hashSetOf<MusicUI>()

    /**
     * Only accepts a song whose path names a non-empty file with readable bytes; otherwise the
     * assignment is ignored and the old song stays. A null song is looked up under the path
     * "no_path".
     */
    var currentPlaying: Music? = null
        set(value) {
            val path = value?.path ?: "no_path"
            val f = File(path)
            if (f.exists() && !f.isDirectory && f.length() >= 1) {
                val fis = FileInputStream(f)
                if (fis.available() < 1) {
                    fis.close()
                    return
                }
                field = value

                // stop and reset return the player to the idle state, so setDataSource is allowed.
                // Reassigning the same song (currentPlaying = currentPlaying) therefore replays it
                // from the start, which single-loop repeat and short lists rely on.
                mp.stop()
                mp.reset()
                if (currentPlaying != null) {
                    // The player keeps its own copy of the descriptor, so the stream is closed.
                    fis.use { mp.setDataSource(it.fd) }
                    // prepare runs synchronously. If it fails, the new song is already stored but
                    // listeners are not notified, and only the toast reports the failure.
                    try {
                        mp.prepare()
                    } catch (e: Exception) {
                        Toast.makeText(this, R.string.cannot_play_this_file, Toast.LENGTH_SHORT).show()
                        return
                    }
                    // During the first scan the song is left loaded and silent, and listeners are
                    // not notified.
                    if (initMusicSet) return

                    safeResume()
                }
                notifyCurrentPlayingChanged()
            }
        }

    // modes 2, 7 and 9 play on the device itself
    val isPlaying: Boolean
        get() = when (inDeviceMode) {
            // In device modes the flag comes from command callbacks and status replies, so it can
            // lag behind the device until the next reply arrives.
            MODULE_ID_PLAYER_USB, MODULE_ID_CD, MODULE_ID_NEW_USB -> isDevicePlaying
            else -> currentPlaying != null && mp.isPlaying
        }


    /**
     * Values are in milliseconds. CD replies are converted from seconds in handleData. When
     * nothing is loaded locally the duration is 100, paired with position 0.
     */
    val currentPlayingDuration: Int
        get() = when (inDeviceMode) {
            MODULE_ID_PLAYER_USB, MODULE_ID_CD, MODULE_ID_NEW_USB -> currentDevicePlaying.duration
            else -> if (currentPlaying == null) 100 else mp.duration
        }

    val currentPlayingPosition: Int
        get() = when (inDeviceMode) {
            MODULE_ID_PLAYER_USB, MODULE_ID_CD, MODULE_ID_NEW_USB -> currentDevicePlaying.currentSeek
            else -> if (currentPlaying == null) 0 else mp.currentPosition
        }

    var isDevicePlaying = false

    /**
     * Leaving Bluetooth mode forgets the last device song id, so the next status reply fetches
     * song info again. It also pauses local playback and drops the notification. Returning to
     * Bluetooth mode only stores the value and notifies; local playback is not resumed.
     */
    var inDeviceMode: Byte = MODULE_ID_BLUETOOTH
        @JvmName("assignInDeviceMode")
        set(value) {
            if (value != MODULE_ID_BLUETOOTH) {
                lastDeviceSongId = -1
                safePauseLocal()
                stopForeground(true)
                isDevicePlaying = false
            }
            field = value
            notifyCurrentPlayingChanged()
        }

    /**
     * Provides the Java-style setter name, because the property setter is exposed as
     * assignInDeviceMode.
     */
    fun setInDeviceMode(value: Byte) {
        inDeviceMode = value
    }

    val currentPlayingList = arrayListOf<Music>()
    var playingListMode: String? = null

    /**
     * 0 means not loaded yet. getLoopMode reads the stored value on first use, defaulting to
     * LOOP_SINGLE, and setLoopMode saves it with savePref and notifies listeners.
     */
    private var loopMode = 0
    fun setLoopMode(value: Int) {
        loopMode = value
        savePref("loopMode", loopMode)
        notifyCurrentPlayingChanged()
    }

    fun getLoopMode(): Int {
        if (loopMode == 0) {
            loopMode = getSharedPreferences(packageName + "_pref.xml", Context.MODE_PRIVATE)
                    .getInt("loopMode", LOOP_SINGLE)
        }
        return loopMode
    }

    /**
     * -1 means no device song is known yet, so the next play-status reply always triggers a
     * song-info fetch.
     */
    private var lastDeviceSongId: Short = -1
    /**
     * -1 means unknown. getDeviceLoopMode then sends a request and returns -1 right away, and the
     * real value arrives later through handleData.
     */
    private var deviceLoopMode: Byte = -1
    fun setDeviceLoopMode(deviceLoopMode: Byte) {
        this.deviceLoopMode = deviceLoopMode
    }

    fun getDeviceLoopMode(): Byte {
        if (deviceLoopMode == (-1).toByte()) {
            DeviceManager.writeAndRead(assembleData(SLAVE_GET_REPEAT_MODE)) { handleData(it) }
        }
        return deviceLoopMode
    }

    /**
     * Filled once by startScanning from onCreate. Artist and album entries carry song counts.
     */
    val musicList = arrayListOf<Music>()
    val artistList = arrayListOf<Artist>()
    val albumList = arrayListOf<Album>()

    /**
     * Created once with placeholder values. handleData and seek then change its fields in place
     * instead of replacing the object.
     */
    val currentDevicePlaying: DeviceMusic by lazy { DeviceMusic("", "", "", 1000, 0) }

    /**
     * Holds the pending debounce job of notifyCurrentPlayingChanged, not an Android notification.
     */
    private var notification: Future<Unit>? = null
    /**
     * One timer thread runs both the progress tick and the device status poll, so these tasks run
     * off the main thread.
     */
    private val timer = Timer()
    private var progressTask: TimerTask? = null

    /**
     * Built only on Android O and later, with transient focus gain. It is lazy, so the listener it
     * references has already been set by the time it is first used.
     */
    private val audioFocusRequest: AudioFocusRequest? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .build()
        } else {
            null
        }
    }
    /**
     * Positive changes are gains and resume playback. Losses pause without abandoning focus, so a
     * later gain can resume playback.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener {
        if (it > 0)
            safeResume()
        else
            safePause(false)
    }


    /**
     * instance is set first so that code in the start callback sees it. The channel must exist
     * before any startForeground call that uses "playing".
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel("playing", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        // The scan runs synchronously on the main thread, so the music lists are filled before the
        // start callback runs.
        startScanning()

        registerReceiver(broadcastReceiver, IntentFilter(ACTION_PLAY_OR_PAUSE).apply {
            addAction(ACTION_NEXT)
            addAction(ACTION_PREVIOUS)
        })
        started?.invoke()

        // addMusicUI calls playingStatusChanged(false), which returns at once here, so registering
        // causes no foreground change.
        addMusicUI(this)

        BleService.instance?.addListener(this)
    }

    private var notificationViews: RemoteViews? = null
    /**
     * Builds the RemoteViews and their click intents once. Each call then recolors them from the
     * current cover. It returns null while no song is loaded, even though the views were built.
     */
    private fun getNotificationViews(): RemoteViews? {
        if (notificationViews == null) {
            notificationViews = RemoteViews(packageName, R.layout.view_notification).apply {
                setOnClickPendingIntent(R.id.root, PendingIntent.getActivity(this@CoreService, NOTIFICATION_ID,
                        Intent(this@CoreService, MainActivity::class.java), 0))
                setOnClickPendingIntent(R.id.imgPrevious, PendingIntent.getBroadcast(this@CoreService, NOTIFICATION_ID,
                        Intent(ACTION_PREVIOUS), 0))
                setOnClickPendingIntent(R.id.imgPlayPause, PendingIntent.getBroadcast(this@CoreService, NOTIFICATION_ID,
                        Intent(ACTION_PLAY_OR_PAUSE), 0))
                setOnClickPendingIntent(R.id.imgNext, PendingIntent.getBroadcast(this@CoreService, NOTIFICATION_ID,
                        Intent(ACTION_NEXT), 0))
            }
        }
        if (currentPlaying == null) return null

        val colorTitle = ContextCompat.getColor(this, android.R.color.primary_text_light)
        val colorDesc = ContextCompat.getColor(this, android.R.color.secondary_text_light)
        val colorBg = ContextCompat.getColor(this, android.R.color.background_light)

        // A missing cover is turned into an exception, so both null and load errors fall back to
        // the bundled disc image.
        val cover = try {
            MediaStore.Images.Media.getBitmap(contentResolver, currentPlaying?.coverUri)
                    ?: throw NullPointerException()
        } catch (e: Exception) {
            BitmapFactory.decodeResource(resources, R.mipmap.img_disk_s)
        }
        // Scales the cover to 44 dp square for the layout and recycles the full-size bitmap.
        val newCover = Bitmap.createScaledBitmap(cover, 44f.dp.toInt(), 44f.dp.toInt(), true)
        cover.recycle()

        // Palette picks colors from the cover, with the system light theme colors as fallbacks
        // when a swatch is missing.
        val p = Palette.from(newCover).generate()
        notificationViews?.setInt(R.id.root, "setBackgroundColor", p.getLightVibrantColor(colorBg))
        notificationViews?.setTextColor(R.id.tvTitle, p.getDarkVibrantColor(colorTitle))
        notificationViews?.setTextColor(R.id.tvDesc, p.getDarkMutedColor(colorDesc))
        notificationViews?.setInt(R.id.imgPrevious, "setColorFilter", p.getDarkVibrantColor(colorTitle))
        notificationViews?.setInt(R.id.imgPlayPause, "setColorFilter", p.getDarkVibrantColor(colorTitle))
        notificationViews?.setInt(R.id.imgNext, "setColorFilter", p.getDarkVibrantColor(colorTitle))
        notificationViews?.setTextViewText(R.id.tvTitle, currentPlaying?.title)
        notificationViews?.setTextViewText(R.id.tvDesc, currentPlaying?.artist?.name)

        notificationViews?.setImageViewBitmap(R.id.imgCover, newCover)

        return notificationViews
    }

    /**
     * Cancels any earlier poll so that two never run at once. With no operating devices it does
     * not schedule a new poll. The first poll runs after 500 ms, then once a second.
     */
    fun startAutoReadPlayingStatus() {
        autoReadPlayingTask?.cancel()
        if (DeviceManager.operatingDevices.isEmpty()) return
        val task = timerTask { readPlayingStatus() }
        timer.schedule(task, 500, 1000)
        autoReadPlayingTask = task
    }

    fun stopAutoReadPlayingStatus() {
        autoReadPlayingTask?.cancel()
    }

    private var autoReadPlayingTask: TimerTask? = null

    /**
     * The returned Binder carries no methods, so clients reach the service through the companion
     * instance instead.
     */
    override fun onBind(intent: Intent): IBinder? {
        return Binder()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A later start creates the service anew.
        instance = null
        // Ends the progress tick and the status poll, which share this timer.
        timer.cancel()
        // After release this player cannot be used again. A restarted service creates a new
        // instance with its own lazy player.
        mp.release()
        removeMusicUI(this)
        BleService.instance?.removeListener(this)
        // Unregistering is guarded so that any exception it throws here is swallowed.
        try {
            unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) {
        }
    }

    /**
     * Pushed data goes through the same handler as replies to writeAndRead requests.
     */
    override fun onDataReceived(device: RxBleDevice, data: ByteArray) {
        super.onDataReceived(device, data)
        handleData(data)
    }

    /**
     * Receives the broadcasts sent by the notification buttons.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            when (intent.action) {
            //handle ui actions
                ACTION_PLAY_OR_PAUSE -> {
                    // The choice depends on the local player's state, and the called method then
                    // acts according to inDeviceMode.
                    if (mp.isPlaying) safePause() else safeResume()
                }
                // Counts as a user action, so the end of a one-way list wraps around instead of
                // stopping.
                ACTION_NEXT -> shuffle(true, true)
                ACTION_PREVIOUS -> shuffle(false, true)
            }
        }
    }


    private val mp: MediaPlayer by lazy { MediaPlayer() }
    private var lastPlayingStatus = false
    private var lastPlaying: Music? = null
    /**
     * The service's own listener reacts only to debounced calls (byUser true), and so ignores the
     * immediate call from addMusicUI.
     */
    override fun playingStatusChanged(byUser: Boolean) {
        if (!byUser) return
        // Does nothing when neither the playing flag nor the song has changed since the last
        // handled call.
        if (lastPlayingStatus == isPlaying && lastPlaying == currentPlaying) return
        lastPlayingStatus = isPlaying
        // Stays in the foreground only while a local song plays in Bluetooth mode. In every other
        // state it leaves the foreground and removes the notification.
        if (isPlaying && inDeviceMode == MODULE_ID_BLUETOOTH && currentPlaying != null) {
            if (lastPlaying != currentPlaying) {
                lastPlaying = currentPlaying
            }
        } else {
            stopForeground(true)
        }
        // The cached notification reuses the same RemoteViews object, so posting it again with
        // startForeground shows the new icon and colors.
        if (inDeviceMode == MODULE_ID_BLUETOOTH && currentPlaying != null) {
            getNotificationViews()?.setImageViewResource(R.id.imgPlayPause,
                    if (isPlaying) R.mipmap.ic_pause else R.mipmap.ic_play)
            if (isPlaying) startForeground(NOTIFICATION_ID, musicNotification)
        }
    }

    /**
     * Column indexes 0 to 5 used below follow the order of this projection. The query is
     * synchronous.
     */
    private fun startScanning(done: (() -> Unit)? = null) {
        val audioCursor = contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(
                MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.DATA
        ), null, null, null)
        // With no cursor or no rows the lists are left untouched, no initial song is chosen, and
        // initMusicSet stays true.
        if (audioCursor == null || audioCursor.count == 0) {
            audioCursor?.close()

            done?.invoke()
            return
        }
        while (audioCursor.moveToNext()) {
            // Null artist or album names become empty strings, so all unnamed songs share one
            // entry.
            val artist = Artist(audioCursor.getString(3) ?: "")
            val album = Album(audioCursor.getString(4) ?: "", artist)
            // The first song by an artist adds its own Artist object, and later songs only
            // increment that stored object's count. For example, three songs by one artist leave
            // one entry whose count was incremented twice.
            var found = false
            for (a in artistList) {
                if (a.name == artist.name) {
                    a.songsCount++
                    found = true
                    break
                }
            }
            if (!found) {
                artistList.add(artist)
            }
            // Albums match on album name plus artist name, so one title under two artists stays
            // two albums.
            found = false
            for (a in albumList) {
                if (a.name == album.name && a.artist.name == album.artist.name) {
                    a.songsCount++
                    found = true
                    break
                }
            }
            if (!found) {
                albumList.add(album)
            }
            musicList.add(Music(
                    audioCursor.getInt(0),
                    audioCursor.getString(1) ?: "",
                    audioCursor.getLong(2),
                    artist,
                    album,
                    audioCursor.getString(5)))
        }
        audioCursor.close()
        // Each Music holds its own Artist and Album objects, so the final totals are copied onto
        // them here.
        for (m in musicList) {
            for (a in artistList) {
                if (m.artist.name == a.name) {
                    m.artist.songsCount = a.songsCount
                }
            }
            for (a in albumList) {
                if (m.album.name == a.name && m.album.artist.name == a.artist.name) {
                    m.album.songsCount = a.songsCount
                }
            }
        }
        // Album entries also hold their own artist objects, which get the artist totals.
        for (a in albumList) {
            for (b in artistList) {
                if (a.artist.name == b.name) {
                    a.artist.songsCount = b.songsCount
                }
            }
        }
        // Only on the first successful scan, every song becomes the playing list and the first one
        // is loaded silently. The flag is cleared afterwards, so later assignments start playback.
        if (initMusicSet) {
            playingListMode = getString(R.string.songs)
            currentPlayingList.clear()
            currentPlayingList.addAll(musicList)
            currentPlaying = musicList.firstOrNull()
            initMusicSet = false
        }
        // Sorting uses their natural ordering and happens after the playing list was copied, so
        // that list keeps MediaStore order.
        artistList.sort()
        albumList.sort()

        done?.invoke()
    }

    /**
     * In device modes it only sends SLAVE_PLAY and sets the flag in the write callback. Locally it
     * starts the player, starts a progress tick and requests audio focus.
     */
    fun safeResume() {
        when (inDeviceMode) {
            MODULE_ID_PLAYER_USB, MODULE_ID_CD, MODULE_ID_NEW_USB -> {
                // play on the device
                DeviceManager.write(assembleData(SLAVE_PLAY)) {
                    isDevicePlaying = true
                    notifyCurrentPlayingChanged()
                }
            }
            else -> {
                try {
                    // Reinstalled on each resume. Single-loop mode reassigns the same song, which
                    // replays it; other modes advance as a non-user step.
                    mp.setOnCompletionListener {
                        if (getLoopMode() == LOOP_SINGLE) {
                            currentPlaying = currentPlaying
                        } else {
                            shuffle(true, false)
                        }
                    }
                    mp.start()
                    // Replaces any earlier tick. The tick notifies once a second and cancels
                    // itself as soon as playback has stopped.
                    progressTask?.cancel()
                    val task = timerTask { notifyCurrentPlayingChanged(); if (!isPlaying) cancel() }
                    timer.schedule(task, 0, 1000)
                    progressTask = task
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
                // Runs even if start threw, so focus is requested regardless.
                startAudioFocusListening()
            }
        }
    }

    /**
     * The focus-loss path passes false, so that it keeps listening for a later gain.
     */
    fun safePause(removeAudioFocusListener: Boolean = true) {
        when (inDeviceMode) {
            MODULE_ID_PLAYER_USB, MODULE_ID_CD, MODULE_ID_NEW_USB -> {
                // pause on the device
                DeviceManager.write(assembleData(SLAVE_PAUSE)) {
                    isDevicePlaying = false
                    notifyCurrentPlayingChanged()
                }
            }
            else -> safePauseLocal(removeAudioFocusListener)
        }
    }

    /**
     * Also used when switching to a device mode. IllegalStateException from a player in a state
     * that cannot pause is caught and printed.
     */
    fun safePauseLocal(removeAudioFocusListener: Boolean = true) {
        try {
            mp.pause()
            progressTask?.cancel()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        if (removeAudioFocusListener)
            stopAudioFocusListening()
        notifyCurrentPlayingChanged()
    }

    /**
     * Device modes send next or previous, and the reply updates the state later. Locally it picks
     * a new index in currentPlayingList and assigns it.
     */
    fun shuffle(forward: Boolean, byUser: Boolean) {
        when (inDeviceMode) {
            MODULE_ID_PLAYER_USB, MODULE_ID_CD, MODULE_ID_NEW_USB -> {
                // next / previous on the device
                DeviceManager.write(assembleData(if (forward) SLAVE_NEXT else SLAVE_PRE)) {
                    isDevicePlaying = true
                    notifyCurrentPlayingChanged()
                }
            }
            else -> {
                // With fewer than two songs there is no other song to pick, so the current song
                // restarts.
                if (currentPlayingList.size < 2) {
                    currentPlaying = currentPlaying
                    return
                }
                var index = currentPlayingList.indexOf(currentPlaying)
                // Random mode draws until it gets an index other than the current one, whatever
                // the direction. A list of at least two always has one, so the loop ends.
                if (getLoopMode() == LOOP_RANDOM) {
                    var a = index
                    while (a == index) {
                        a = Random().nextInt(currentPlayingList.size)
                    }
                    index = a
                    currentPlaying = currentPlayingList[index]
                    return
                }
                // A current song that is not in the list is left unchanged outside random mode.
                if (index == -1) return
                if (forward) {
                    // For example, with size 5 and index 4, list mode wraps to 0. One-way mode
                    // stops after the last song when playback ends on its own, but still wraps
                    // when the user asks.
                    if (index < currentPlayingList.size - 1) index++ else if (getLoopMode() == LOOP_LIST_ONE_WAY && !byUser) return else index = 0
                } else {
                    // Going back from the first song always wraps to the last, in every loop mode.
                    index = if (index == 0) currentPlayingList.size - 1 else index - 1
                }
                currentPlaying = currentPlayingList[index]
            }
        }
    }

    /**
     * Steps to the next repeat mode in whichever mode is active.
     */
    fun nextLoopMode() {
        when (inDeviceMode) {
            // This device has no explicit mode value sent with the set command, so the new mode is
            // read back and applied by handleData.
            MODULE_ID_PLAYER_USB -> {
                // change the play mode, then read it back
                DeviceManager.write(assembleData(SLAVE_SET_REPEAT_MODE)) { DeviceManager.writeAndRead(assembleData(SLAVE_GET_REPEAT_MODE)) { handleData(it) } }
            }
            // No read-back here: the new value arrives in a SLAVE_GET_CD_CURRENT_LOOP reply.
            MODULE_ID_CD, MODULE_ID_NEW_USB -> {
                DeviceManager.write(assembleData(SLAVE_NEXT_CD_LOOP))
            }
            else -> {
                // Local cycle: single, list, one-way list, random, then single again. Unknown
                // values restart at single.
                val mode = when (getLoopMode()) {
                    LOOP_SINGLE -> LOOP_LIST
                    LOOP_LIST -> LOOP_LIST_ONE_WAY
                    LOOP_LIST_ONE_WAY -> LOOP_RANDOM
                    LOOP_RANDOM -> LOOP_SINGLE
                    else -> LOOP_SINGLE
                }
                setLoopMode(mode)
            }
        }
    }

    /**
     * position is in milliseconds. A device seek updates the shown position only after the write
     * completes. A local seek is shown by the next tick or notification.
     */
    fun seek(position: Int) {
        when (inDeviceMode) {
            MODULE_ID_PLAYER_USB, MODULE_ID_CD, MODULE_ID_NEW_USB -> DeviceManager.write(assembleData(SLAVE_SEEK_PLAY_TIME, *to4BytesArray(position))) {
                currentDevicePlaying.currentSeek = position; notifyCurrentPlayingChanged()
            }
            else -> mp.seekTo(position)
        }
    }

    /**
     * The set ignores duplicates. The immediate call uses false, so listeners that skip non-user
     * calls wait for the next debounced update.
     */
    fun addMusicUI(ui: MusicUI) {
        musicUiSet.add(ui)
        ui.playingStatusChanged(false)
    }

    fun removeMusicUI(ui: MusicUI) {
        musicUiSet.remove(ui)
    }

    /**
     * The reply is handled as SLAVE_GET_PLAY_STATUS in handleData, which may then start the
     * song-info chain.
     */
    private fun readPlayingStatus() {
        DeviceManager.writeAndRead(assembleData(SLAVE_GET_PLAY_STATUS)) { handleData(it) }
    }

    /**
     * Built on first use, which is the first startForeground call, when a song is loaded, so the
     * views are not null.
     */
    private val musicNotification: Notification by lazy {
        NotificationCompat.Builder(this, "playing").apply {
            setCustomContentView(getNotificationViews())
            setSmallIcon(R.mipmap.ic_play)
            setTicker(getString(R.string.app_name))
        }.build()
    }

    /**
     * Android O and later use the prepared request; older versions register the listener directly
     * for the music stream.
     */
    private fun startAudioFocusListening() {
        (getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequest?.run { requestAudioFocus(this) }
            } else {
                requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            }
        }
    }

    private fun stopAudioFocusListening() {
        (getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequest?.run { abandonAudioFocusRequest(this) }
            } else {
                abandonAudioFocus(audioFocusChangeListener)
            }
        }
    }

    /**
     * Dispatches on the command that disassembleCMD finds. Byte positions below are fixed per
     * command, and replies to one request often send the next one.
     */
    internal fun handleData(data: ByteArray) {
        when (disassembleCMD(data)) {
        //获取播放模式(803)
            SLAVE_GET_REPEAT_MODE -> {
                // Byte 5 holds the mode. An unchanged mode returns without notifying.
                val mode = data[5]
                if (getDeviceLoopMode() == mode) return
                deviceLoopMode = mode
                notifyCurrentPlayingChanged()
            }
        //获取播放状态(800)
            SLAVE_GET_PLAY_STATUS -> {
                // Byte 5 is the player state. Bytes 6 and 7 are the song id, read big-endian by
                // ByteBuffer, and the seek is read the same way from the sub-array taken at offset
                // 8.
                isDevicePlaying = data[5] == PLAYER_STATE_PLAYING
                val currentSeek = ByteBuffer.wrap(data.subArray(8, 4)).int
                currentDevicePlaying.currentSeek = currentSeek
                val newSongId = ByteBuffer.wrap(data, 6, 2).short
                // A new id, or a title that is still blank, resets the shown fields and starts the
                // chain: song info, then title, artist and album, each reply requesting the next.
                // For example, id 12 after id 11 clears the title and requests
                // SLAVE_GET_SONG_INFO.
                if (lastDeviceSongId != newSongId || currentDevicePlaying.title.isBlank()) {
                    lastDeviceSongId = newSongId
                    currentDevicePlaying.title = ""
                    currentDevicePlaying.artist = ""
                    currentDevicePlaying.album = ""
                    currentDevicePlaying.currentSeek = 0
                    currentDevicePlaying.duration = 100
                    DeviceManager.writeAndRead(assembleData(SLAVE_GET_SONG_INFO)) { handleData(it) }
                } else {
                    notifyCurrentPlayingChanged()
                }
            }
        //获取播放时长(801)
            SLAVE_GET_SONG_INFO -> {
                // Stores the duration, then requests the title. It notifies now so the new
                // duration shows before the text arrives.
                currentDevicePlaying.duration = ByteBuffer.wrap(data.subArray(6, 4)).int
                DeviceManager.writeAndRead(assembleData(SLAVE_GET_TITLE)) { handleData(it) }
                notifyCurrentPlayingChanged()
            }
        //获取文件名(816)
            SLAVE_GET_TITLE -> {
                // Byte 6 selects the charset through getCharsetByData, byte 7 is the text length,
                // and the text starts at byte 8. A parse error returns early, which ends the chain
                // without a notification.
                currentDevicePlaying.title = try {
                    val length = data[7].toUInt()
                    String(data.subArray(8, length), getCharsetByData(data[6]))
                } catch (e: Exception) {
                    e.printStackTrace()
                    return
                }
                DeviceManager.writeAndRead(assembleData(SLAVE_GET_ARTIST)) { handleData(it) }
                notifyCurrentPlayingChanged()
            }
        //获取歌手(817)
            SLAVE_GET_ARTIST -> {
                currentDevicePlaying.artist = try {
                    val length = data[7].toUInt()
                    String(data.subArray(8, length), getCharsetByData(data[6]))
                } catch (e: Exception) {
                    e.printStackTrace()
                    return
                }
                DeviceManager.writeAndRead(assembleData(SLAVE_GET_ALBUM)) { handleData(it) }
                notifyCurrentPlayingChanged()
            }
        //获取专辑(818)
            SLAVE_GET_ALBUM -> {
                currentDevicePlaying.album = try {
                    val length = data[7].toUInt()
                    String(data.subArray(8, length), getCharsetByData(data[6]))
                } catch (e: Exception) {
                    e.printStackTrace()
                    return
                }
                notifyCurrentPlayingChanged()
            }
            // CD replies give whole seconds, converted to milliseconds: 215 becomes 215000. A
            // reply without a value is ignored.
            SLAVE_GET_CD_CURRENT_PLAYING_DURATION -> {
                val time = disassembleInt(data)
                if (time == null) return
                currentDevicePlaying.duration = time * 1000
                notifyCurrentPlayingChanged()
            }
            // CD text replies are one byte earlier than the chain's: charset in byte 5, length in
            // byte 6, text from byte 7. Replies shorter than 8 bytes give an empty string.
            SLAVE_GET_CD_CURRENT_PLAYING_TITLE -> {
                currentDevicePlaying.title =
                        if (data.size < 8) "" else String(data.subArray(7, data[6].toUInt()), getCharsetByData(data[5]))
                notifyCurrentPlayingChanged()
            }
            SLAVE_GET_CD_CURRENT_PLAYING_ARTIST -> {
                currentDevicePlaying.artist =
                        if (data.size < 8) "" else String(data.subArray(7, data[6].toUInt()), getCharsetByData(data[5]))
                notifyCurrentPlayingChanged()
            }
            SLAVE_GET_CD_CURRENT_PLAYING_ALBUM -> {
                currentDevicePlaying.album =
                        if (data.size < 8) "" else String(data.subArray(7, data[6].toUInt()), getCharsetByData(data[5]))
                notifyCurrentPlayingChanged()
            }
            // A missing value becomes 0, and the seconds are converted to milliseconds.
            SLAVE_GET_CD_CURRENT_SEEK -> {
                currentDevicePlaying.currentSeek = (disassembleInt(data) ?: 0) * 1000
                notifyCurrentPlayingChanged()
            }
            SLAVE_GET_CD_IS_PLAYING -> {
                // Only the value 1 means playing, so a missing value reads as paused.
                isDevicePlaying = disassembleInt(data) == 1
                notifyCurrentPlayingChanged()
            }
            SLAVE_GET_CD_CURRENT_LOOP -> {
                // A reply without a value leaves the stored mode unchanged.
                val mode = disassembleInt(data) ?: return
                deviceLoopMode = mode.toByte()
                notifyCurrentPlayingChanged()
            }
        }
    }

    /**
     * Debounces: each call cancels the pending job, so a burst of calls within 500 ms ends in one
     * listener round, 500 ms after the last call. For example, a chain of four replies arriving
     * 100 ms apart causes a single UI update.
     */
    fun notifyCurrentPlayingChanged() {
        // cancel(true) interrupts the sleeping job, so the canceled job returns without notifying
        // anyone.
        notification?.cancel(true)
        notification = doAsync {
            try {
                Thread.sleep(500)
            } catch (e: Exception) {
                return@doAsync
            }
            // Listeners always run on the UI thread with byUser true, including when the call came
            // from the timer thread or a BLE callback.
            runOnUiThread {
                musicUiSet.forEach { it.playingStatusChanged(true) }
            }
        }
    }
}
