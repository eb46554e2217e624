/*
 * Main screen for a Bluetooth-connected audio device: it shows what is playing, offers transport
 * controls and a seek bar, and opens the per-source screens. It listens to two singletons.
 * CoreService calls playingStatusChanged to refresh the title, artist, play icon and progress.
 * BleService delivers connection events and raw packets to onDeviceConnected and onDataReceived,
 * which decode mode-change and FM-status replies to restyle the player bar. Every navigation
 * button goes through startActivityIfConnected, so the user is sent to DeviceManagerActivity
 * whenever nothing is connected.
 */
package com.evnovio.kp6869

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.evnovio.ble.BleService
import com.evnovio.ble.impl.BleListener
import com.evnovio.kp686c.AuxActivity
import com.evnovio.kp686c.CoreService
import com.evnovio.kp686c.EqActivity
import com.evnovio.kp686c.FmActivity
import com.evnovio.kp686c.MusicListActivity
import com.evnovio.kp686c.SettingsActivity
import com.evnovio.kp686c.ble.DeviceManager
import com.evnovio.kp686c.ble.assembleData
import com.evnovio.kp686c.ble.MODULE_ID_AUX
import com.evnovio.kp686c.ble.MODULE_ID_BLUETOOTH
import com.evnovio.kp686c.ble.MODULE_ID_CD
import com.evnovio.kp686c.ble.MODULE_ID_LINE_IN
import com.evnovio.kp686c.ble.MODULE_ID_NEW_USB
import com.evnovio.kp686c.ble.MODULE_ID_PLAYER_USB
import com.evnovio.kp686c.ble.MODULE_ID_RADIO
import com.evnovio.kp686c.ble.SLAVE_GET_CUR_STATUS
import com.evnovio.kp686c.ble.SLAVE_GET_STATUS
import com.evnovio.kp686c.ble.SLAVE_SELECT_MODE
import com.evnovio.kp686c.ble.disassembleCMD
import com.evnovio.kp686c.ble.disassembleInt
import com.evnovio.kp686c.ble.isDataInvalid
import com.evnovio.kp686c.extension.subArray
import com.evnovio.kp686c.impl.MusicUI
import com.polidea.rxandroidble.RxBleDevice
import java.nio.ByteBuffer
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity

/**
 * Registered with both services in onCreate and removed from both in onDestroy, so callbacks only
 * reach a live instance.
 */
class KP6869MainActivity : AppCompatActivity(), MusicUI, BleListener {

    override fun onDeviceConnectStarted(device: RxBleDevice) {
        super<BleListener>.onDeviceConnectStarted(device)

    }

    /**
     * Negative means the frequency is not known yet. Such a value makes the description show
     * def_mhz and lets the radio branch of onDataReceived schedule a status query.
     */
    private var currentFmFrequency = -1.0
    override fun onDeviceDisconnected(device: RxBleDevice) {
        super<BleListener>.onDeviceDisconnected(device)

    }

    /**
     * 设置当前收音机频率
     */
    private fun setCurrentFmFrequency(value: Double) {
        // Skips the view update when a reply repeats the current frequency. It also keeps an
        // unknown value of -1.0 from being written again.
        if (currentFmFrequency == value) return

        currentFmFrequency = value
        findViewById<TextView>(R.id.tvDesc).text =
                if (currentFmFrequency < 0) getString(R.string.def_mhz)
                else getString(R.string.fmt_mhz, currentFmFrequency)
    }

    /**
     * 是否用户正在拖动进度条
     */
    private var userSeeking = false

    /**
     * Title and description are only overwritten in Bluetooth, player-USB, CD and new-USB modes.
     * In FM, AUX and line-in modes they keep the text that onDataReceived set for the mode.
     */
    override fun playingStatusChanged(byUser: Boolean) {
        val coreService = CoreService.getInstance()

        if (coreService != null && coreService.inDeviceMode == MODULE_ID_BLUETOOTH) {
            findViewById<TextView>(R.id.tvTitle).text = coreService.currentPlaying?.title ?: ""
            findViewById<TextView>(R.id.tvDesc).text = coreService.currentPlaying?.artist?.name ?: ""
        } else if (coreService != null && coreService.inDeviceMode in arrayOf(MODULE_ID_PLAYER_USB, MODULE_ID_CD, MODULE_ID_NEW_USB)) {
            findViewById<TextView>(R.id.tvTitle).text = coreService.currentDevicePlaying.title
            findViewById<TextView>(R.id.tvDesc).text = coreService.currentDevicePlaying.artist
        }

        // A missing service counts as not playing, so the play icon is shown.
        findViewById<ImageView>(R.id.imgPlayPause).setImageResource(
                if (coreService?.isPlaying ?: false) R.mipmap.ic_pause
                else R.mipmap.ic_play)

        //将进度条的刷新暂停，以免和用户拖动进度条现象
        if (!userSeeking) {
            // With no service the bar falls back to a max of 100 and a progress of 0.
            findViewById<SeekBar>(R.id.sb).max = coreService?.currentPlayingDuration ?: 100
            findViewById<SeekBar>(R.id.sb).progress = coreService?.currentPlayingPosition ?: 0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kp6869_main)

        // Without this registration playingStatusChanged is never called and the bar stays at its
        // layout defaults.
        CoreService.getInstance()?.addMusicUI(this)

        //播放/暂停
        findViewById<ImageView>(R.id.imgPlayPause).setOnClickListener {
            val coreService = CoreService.getInstance()
            // A null service skips the pause branch, and the safe call in the resume branch then
            // does nothing either.
            if (coreService != null && coreService.isPlaying) {
                coreService.safePause()
            } else {
                coreService?.safeResume()
            }
        }

        //上一首
        findViewById<ImageView>(R.id.imgPrevious).setOnClickListener {
            CoreService.getInstance()?.shuffle(false, true)
        }

        //下一首
        findViewById<ImageView>(R.id.imgNext).setOnClickListener {
            CoreService.getInstance()?.shuffle(true, true)
        }

        //进度条
        findViewById<SeekBar>(R.id.sb).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // Blocks playingStatusChanged from moving the thumb while the finger is down.
                userSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The seek is sent once, on release, with the final thumb position. Intermediate
                // changes are ignored in onProgressChanged.
                userSeeking = false
                CoreService.getInstance()?.seek(seekBar.progress)
            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

            }
        })

        //播放器
        findViewById<TextView>(R.id.tvPlayer).setOnClickListener {
            startActivityIfConnected<MusicListActivity>()
        }

        //光碟
        findViewById<TextView>(R.id.tvCD).setOnClickListener {
            startActivityIfConnected<KP6869CDFileActivity>()
        }

        findViewById<TextView>(R.id.tvFm).setOnClickListener {
            startActivityIfConnected<FmActivity>()
        }

        //外部设备
        findViewById<TextView>(R.id.tvAux).setOnClickListener {
            startActivityIfConnected<AuxActivity>()
        }

        //Line in
        findViewById<TextView>(R.id.tvLineIn).setOnClickListener {
            // The same AuxActivity is reused, and the extra flag tells it to act as line-in. CD
            // and USB share KP6869CDFileActivity in the same way.
            startActivityIfConnected<AuxActivity>("isLineIn" to true)
        }

        //usb音频
        findViewById<TextView>(R.id.tvUSB).setOnClickListener {
            startActivityIfConnected<KP6869CDFileActivity>("showAsNewUsb" to true)
        }

        //灯控
        findViewById<TextView>(R.id.tvLight).setOnClickListener {
            startActivityIfConnected<KP6869LightActivity>()
        }

        //蓝牙
        findViewById<TextView>(R.id.tvBluetooth).setOnClickListener {
            startActivityIfConnected<DeviceManagerActivity>()
        }

        //设置
        findViewById<TextView>(R.id.tvSettings).setOnClickListener {
            startActivityIfConnected<SettingsActivity>()
        }

        //EQ
        findViewById<TextView>(R.id.tvEq).setOnClickListener {
            startActivityIfConnected<EqActivity>()
        }

        //启动界面后立即启动设备管理页面
        startActivity<DeviceManagerActivity>()
        BleService.getInstance()?.addListener(this)
    }

    /**
     * 有连接设备时可跳转，否则跳转到设备管理页面
     */
    private inline fun <reified T : Activity> startActivityIfConnected(vararg params: Pair<String, Any?>) {
        val service = BleService.getInstance()
        // Treats a null service or a null device list as not connected. For example, with no
        // BleService the expression is null != false, which is true, so the user lands on the
        // device manager.
        if (service?.connectedDevices?.isEmpty() != false) {
            startActivity<DeviceManagerActivity>()
            return
        }

        startActivity<T>(*params)
    }

    /**
     * Closing the main screen also drops every connected device, after the listeners are removed
     * so this instance gets no disconnect callbacks.
     */
    override fun onDestroy() {
        super.onDestroy()
        CoreService.getInstance()?.removeMusicUI(this)
        BleService.getInstance()?.removeListener(this)
        BleService.getInstance()?.connectedDevices?.forEach {
            BleService.getInstance()?.disconnect(it)
        }
    }

    /**
     * 设备连接上时，延时后发送连接指令
     */
    override fun onDeviceConnected(device: RxBleDevice) {
        super.onDeviceConnected(device)
        // Runs off the main thread, so the 200 ms pause before requesting status does not block
        // the UI.
        doAsync {
            //建立连接
            Thread.sleep(200L)
            DeviceManager.write(assembleData(SLAVE_GET_STATUS))
        }
    }

    /**
     * 收到数据
     * 当前为主界面，因此此处数据包解析用于监听意外的设备模式切换，同时更新FM频率
     */
    override fun onDataReceived(device: RxBleDevice, data: ByteArray) {
        super.onDataReceived(device, data)
        // Packets that fail validation or carry no command are dropped silently.
        if (isDataInvalid(data)) return
        val cmd = data.disassembleCMD() ?: return
        when (cmd) {
            // The decoded integer is narrowed to a byte to match the module IDs. A null or
            // unrecognised value falls to the else branch.
            SLAVE_SELECT_MODE -> when (data.disassembleInt()?.toByte()) {
                //usb
                MODULE_ID_NEW_USB -> {
                    findViewById<ImageView>(R.id.imgDeviceMode).setImageResource(R.mipmap.ic_usb)
                    findViewById<LinearLayout>(R.id.viewController).visibility = View.VISIBLE
                    // Tapping the player bar replays the matching source button's click, so it
                    // reuses that button's connection check and extras.
                    findViewById<FrameLayout>(R.id.playerBar).setOnClickListener {
                        findViewById<TextView>(R.id.tvUSB).callOnClick()
                    }
                }
                //fm
                MODULE_ID_RADIO -> {
                    findViewById<ImageView>(R.id.imgDeviceMode).setImageResource(R.mipmap.ic_fm)
                    findViewById<TextView>(R.id.tvTitle).setText(R.string.fm)
                    findViewById<LinearLayout>(R.id.viewController).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.tvDesc).text =
                            if (currentFmFrequency < 0) {
                                // When the frequency is still unknown, this waits 2 s and then
                                // asks for the current status only if no reply has filled it in
                                // meanwhile. The answer arrives as SLAVE_GET_CUR_STATUS below.
                                doAsync {
                                    Thread.sleep(2000L)

                                    if (currentFmFrequency < 0) {
                                        DeviceManager.writeAndRead(assembleData(SLAVE_GET_CUR_STATUS))
                                    }
                                }
                                getString(R.string.def_mhz)
                            } else getString(R.string.fmt_mhz, currentFmFrequency)

                    findViewById<FrameLayout>(R.id.playerBar).setOnClickListener {
                        findViewById<TextView>(R.id.tvFm).callOnClick()
                    }
                }
                //aux
                MODULE_ID_AUX -> {
                    findViewById<ImageView>(R.id.imgDeviceMode).setImageResource(R.mipmap.ic_aux)
                    findViewById<TextView>(R.id.tvTitle).setText(R.string.aux)
                    // AUX has no track metadata, so the description from a previous mode is
                    // cleared.
                    findViewById<TextView>(R.id.tvDesc).text = ""
                    findViewById<LinearLayout>(R.id.viewController).visibility = View.INVISIBLE

                    findViewById<FrameLayout>(R.id.playerBar).setOnClickListener {
                        findViewById<TextView>(R.id.tvAux).callOnClick()
                    }
                }
                //line in
                MODULE_ID_LINE_IN -> {
                    findViewById<ImageView>(R.id.imgDeviceMode).setImageResource(R.mipmap.ic_line_in)
                    findViewById<TextView>(R.id.tvTitle).setText(R.string.line_in)
                    findViewById<TextView>(R.id.tvDesc).text = ""
                    findViewById<LinearLayout>(R.id.viewController).visibility = View.INVISIBLE

                    findViewById<FrameLayout>(R.id.playerBar).setOnClickListener {
                        findViewById<TextView>(R.id.tvLineIn).callOnClick()
                    }
                }
                //cd
                MODULE_ID_CD -> {
                    findViewById<ImageView>(R.id.imgDeviceMode).setImageResource(R.mipmap.ic_cd)
                    findViewById<LinearLayout>(R.id.viewController).visibility = View.VISIBLE
                    findViewById<FrameLayout>(R.id.playerBar).setOnClickListener {
                        findViewById<TextView>(R.id.tvCD).callOnClick()
                    }
                }
                else -> {
                    findViewById<ImageView>(R.id.imgDeviceMode).setImageResource(R.mipmap.ic_player)
                    findViewById<LinearLayout>(R.id.viewController).visibility = View.VISIBLE

                    // Every unlisted mode is treated as the phone player and refreshed from
                    // CoreService at once instead of waiting for the next playback callback.
                    playingStatusChanged(true)
                    findViewById<FrameLayout>(R.id.playerBar).setOnClickListener {
                        findViewById<TextView>(R.id.tvPlayer).callOnClick()
                    }
                }
            }

            //设置FM频率
            SLAVE_GET_CUR_STATUS -> {
                // The two bytes are read as a big-endian signed short, which is ByteBuffer's
                // default order, in hundredths of a megahertz. For example, 0x27 0x74 is 10100,
                // which becomes 101.0.
                val bytes = data.subArray(7, 2)
                setCurrentFmFrequency(ByteBuffer.wrap(bytes).short / 100.0)
            }
        }
    }
}
