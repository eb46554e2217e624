/*
 * Shows the now-playing screen for the USB and CD player modes: while the activity is in the
 * foreground it is registered with CoreService as a MusicUI, so playingStatusChanged is called
 * when playback changes. Each call ignores other device modes, starts or stops a rotating spinner
 * only when the playing state flips, copies the current title and artist into the labels, and asks
 * the volume fragment for the volume while its bar still reads zero. lastPlaying is the state
 * shared between calls that keeps the animation from restarting on every update.
 */
package com.evnovio.kp686c

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.SeekBar
import com.evnovio.kp686c.ble.DeviceManager
import com.evnovio.kp686c.ble.MODULE_ID_CD
import com.evnovio.kp686c.ble.MODULE_ID_NEW_USB
import com.evnovio.kp686c.ble.MODULE_ID_PLAYER_USB
import com.evnovio.kp686c.fragment.VolumeBarFragment
import com.evnovio.kp686c.impl.MusicUI
import com.evnovio.kp686c.widget.BleDisconnectListener
import kotlinx.android.synthetic.main.activity_usb_playing.*
import org.jetbrains.anko.setTextResource

class UsbPlayingActivity : AppCompatActivity(), MusicUI {
    /**
     * Read from the launching intent; when true, the header shows the CD string instead of the
     * layout's default title.
     */
    private val showAsCDPlayer by lazy { intent.getBooleanExtra("showAsCDPlayer", false) }
    private val bleListener by lazy { BleDisconnectListener(this) }
    private var lastPlaying = false

    /**
     * One full turn every 40000 ms around the view's centre, at constant speed, repeating until
     * cancelled.
     */
    private val playingAnim by lazy {
        RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 40000
            repeatMode = Animation.RESTART
            repeatCount = Animation.INFINITE
            interpolator = LinearInterpolator()
        }
    }

    override fun playingStatusChanged(byUser: Boolean) {
        // Only react while the device is in one of the modes this screen handles
        if (CoreService.getInstance()?.inDeviceMode != MODULE_ID_PLAYER_USB
                && CoreService.getInstance()?.inDeviceMode != MODULE_ID_CD
                && CoreService.getInstance()?.inDeviceMode != MODULE_ID_NEW_USB) return

        // A missing service makes isPlaying null, which is stored as false, so the spinner is then
        // stopped.
        if (lastPlaying != CoreService.getInstance()?.isPlaying) {
            lastPlaying = CoreService.getInstance()?.isPlaying ?: false
            if (CoreService.getInstance()?.isPlaying == true) viewSpinner.startAnimation(playingAnim)
            else {
                // Cancel halts the rotation and reset returns the animation to its start state.
                playingAnim.cancel()
                playingAnim.reset()
            }
        }


        tvInfoTitle.text = CoreService.getInstance()?.currentDevicePlaying?.title
        tvInfoDesc.text = CoreService.getInstance()?.currentDevicePlaying?.artist

        // The fragment is used only if it is currently added; otherwise the volume step is
        // skipped.
        val volumeFragment = supportFragmentManager.findFragmentById(R.id.volumeFragment).let {
            if (it?.isAdded == true) it
            else null
        } as? VolumeBarFragment
        if (volumeFragment != null) {
            // Volume is fetched here because onCreate turns the fragment's own auto fetch off; a
            // zero progress triggers another fetch on every update.
            if (volumeFragment.view!!.findViewById<SeekBar>(R.id.sbVolume).progress == 0) {
                volumeFragment.fetchVolume()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usb_playing)

        val volumeFragment = supportFragmentManager.findFragmentById(R.id.volumeFragment) as VolumeBarFragment
        volumeFragment.autoFetch = false

        if (showAsCDPlayer) tvTitle.setTextResource(R.string.cd)
    }

    override fun onResume() {
        super.onResume()
        // Paired with the removals in onPause, so callbacks and connection events reach this
        // screen only while it is resumed.
        CoreService.getInstance()?.addMusicUI(this)
        DeviceManager.addConnectionListener(bleListener)
    }

    override fun onPause() {
        super.onPause()
        CoreService.getInstance()?.removeMusicUI(this)
        DeviceManager.removeConnectionListener(bleListener)
    }
}
