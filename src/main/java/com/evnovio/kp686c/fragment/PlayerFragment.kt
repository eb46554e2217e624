/*
 * Binds the player controls to CoreService and shows its state by implementing MusicUI. While
 * resumed, the fragment is registered with CoreService and automatic status reading runs.
 * CoreService then calls playingStatusChanged, which redraws the loop icon, the play/pause icon
 * and the seek bar. Button clicks go straight to CoreService, and every call uses
 * CoreService.instance?., so taps do nothing while the service is absent. Touching the seek bar
 * sets userSeeking, which keeps status updates from moving the bar under the finger. The chosen
 * position is sent on release.
 */
package com.evnovio.kp686c.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar

import com.evnovio.ble.BleService
import com.evnovio.kp686c.CoreService
import com.evnovio.kp686c.EqActivity
import com.evnovio.kp686c.R
import com.evnovio.kp686c.ble.DeviceManager
import com.evnovio.kp686c.ble.MODULE_ID_CD
import com.evnovio.kp686c.ble.MODULE_ID_NEW_USB
import com.evnovio.kp686c.ble.MODULE_ID_PLAYER_USB
import com.evnovio.kp686c.ble.PLAY_MODE_RANDOM
import com.evnovio.kp686c.ble.PLAY_MODE_REPEAT_ALL
import com.evnovio.kp686c.ble.PLAY_MODE_REPEAT_FOLDER
import com.evnovio.kp686c.ble.PLAY_MODE_REPEAT_OFF
import com.evnovio.kp686c.impl.MusicUI

import org.jetbrains.anko.support.v4.startActivity

class PlayerFragment : Fragment(), MusicUI {

    override fun playingStatusChanged(byUser: Boolean) {
        // Callbacks may arrive while detached; the view!! calls below need an attached view.
        if (!isAdded) return
        var loopModeIcon = R.mipmap.ic_loop_list
        // A null BleService instance counts as no connected devices.
        val connected = DeviceManager.operatingDevices.isNotEmpty() || BleService.instance?.connectedDevices?.isNotEmpty() == true
        // With a connected device in mode 2, 7 or 9 the loop mode is taken from the device
        val inDeviceMode = connected && when (CoreService.instance?.inDeviceMode) {
            MODULE_ID_PLAYER_USB, MODULE_ID_CD, MODULE_ID_NEW_USB -> true
            else -> {
                false
            }
        }
        // Either branch falls back to ic_loop_single for unmatched values, including a null
        // CoreService. For example, with no device connected and getLoopMode returning
        // LOOP_RANDOM, the icon is ic_loop_random even if inDeviceMode matches.
        if (inDeviceMode) {
            loopModeIcon = when (CoreService.instance?.getDeviceLoopMode()) {
                PLAY_MODE_REPEAT_ALL -> R.mipmap.ic_loop_list
                PLAY_MODE_RANDOM -> R.mipmap.ic_loop_random
                PLAY_MODE_REPEAT_OFF -> R.mipmap.ic_loop_one_way
                PLAY_MODE_REPEAT_FOLDER -> R.mipmap.ic_loop_folder
                else -> R.mipmap.ic_loop_single
            }
        } else {
            loopModeIcon = when (CoreService.instance?.getLoopMode()) {
                CoreService.LOOP_LIST -> R.mipmap.ic_loop_list
                CoreService.LOOP_RANDOM -> R.mipmap.ic_loop_random
                CoreService.LOOP_LIST_ONE_WAY -> R.mipmap.ic_loop_one_way
                else -> R.mipmap.ic_loop_single
            }
        }
        // This is the only place the loop and play/pause icons are redrawn, so clicks change them
        // only on the next status callback.
        view!!.findViewById<ImageView>(R.id.imgLoopMode).setImageResource(loopModeIcon)
        view!!.findViewById<ImageView>(R.id.imgPlayPause).setImageResource(
                if (CoreService.instance?.isPlaying == true) R.mipmap.ic_pause else R.mipmap.ic_play
        )
        // While the user drags, status updates would otherwise pull the thumb back to the playing
        // position.
        if (!userSeeking) {
            view!!.findViewById<SeekBar>(R.id.sb).apply {
                // With no service the bar gets max 100 and progress 0, so it shows empty.
                max = CoreService.instance?.currentPlayingDuration ?: 100
                setProgress(CoreService.instance?.currentPlayingPosition ?: 0)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.player, container, false)
    }

    /**
     * Set in onStartTrackingTouch and cleared in onStopTrackingTouch.
     */
    var userSeeking = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getView()!!.findViewById<ImageView>(R.id.imgEq).setOnClickListener { startActivity<EqActivity>() }

        getView()!!.findViewById<ImageView>(R.id.imgPlayPause).setOnClickListener {
            // The button toggles based on isPlaying at click time.
            if (CoreService.instance?.isPlaying == true)
                CoreService.instance?.safePause()
            else
                CoreService.instance?.safeResume()
        }

        getView()!!.findViewById<ImageView>(R.id.imgLoopMode).setOnClickListener {
            CoreService.instance?.nextLoopMode()
        }

        getView()!!.findViewById<ImageView>(R.id.imgPrevious).setOnClickListener {
            // Previous and next differ only in the first argument to shuffle.
            CoreService.instance?.shuffle(false, true)
        }

        getView()!!.findViewById<ImageView>(R.id.imgNext).setOnClickListener {
            CoreService.instance?.shuffle(true, true)
        }

        getView()!!.findViewById<SeekBar>(R.id.sb).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(p0: SeekBar?, progress: Int, p2: Boolean) {
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
                userSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                userSeeking = false
                // The progress uses the same units as max, which is currentPlayingDuration.
                CoreService.instance?.seek(seekBar.progress)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Registration here is undone in onPause, so updates arrive only while the fragment is
        // resumed.
        CoreService.instance?.addMusicUI(this)
        CoreService.instance?.startAutoReadPlayingStatus()
    }

    override fun onPause() {
        super.onPause()
        CoreService.instance?.removeMusicUI(this)
        CoreService.instance?.stopAutoReadPlayingStatus()
    }
}
