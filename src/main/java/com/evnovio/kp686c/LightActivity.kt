/*
 * Screen that controls a light over BLE through a color picker, a brightness seek bar, an on/off
 * switch and a list of five light profiles. User input reaches updateColor, which packs a light
 * id, RGB and brightness into a set-light command. Replies go through handleData, which writes the
 * device state back into the seek bar, switch and profile selection; these replies answer the
 * get-light request from onResume or arrive through BleService. onOffState and the adapter
 * selection are shared by both paths. The connection listener lives from onResume to onPause, and
 * the BleService listener from onCreate to onDestroy.
 */
package com.evnovio.kp686c

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.SeekBar
import com.evnovio.ble.BleService
import com.evnovio.ble.impl.BleListener
import com.evnovio.kp686c.adapter.ProfileAdapter
import com.evnovio.kp686c.ble.DeviceManager
import com.evnovio.kp686c.ble.assembleData
import com.evnovio.kp686c.ble.SLAVE_GET_DISC_LED
import com.evnovio.kp686c.ble.SLAVE_SET_DISC_LED
import com.evnovio.kp686c.ble.disassembleCMD
import com.evnovio.kp686c.entity.Profile
import com.evnovio.kp686c.widget.BleDisconnectListener
import com.polidea.rxandroidble.RxBleDevice
import kotlinx.android.synthetic.main.activity_light.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.uiThread

class LightActivity : AppCompatActivity(), BleListener {

    /**
     * List order gives the selection index, and handleData matches each entry's id against the
     * light id the device reports.
     */
    private val profiles by lazy {
        arrayListOf(
            Profile(R.mipmap.ic_light_0, R.mipmap.ic_light_0_selected, getString(R.string.light_0), 10),
            Profile(R.mipmap.ic_light_1, R.mipmap.ic_light_1_selected, getString(R.string.light_1), 11),
            Profile(R.mipmap.ic_light_2, R.mipmap.ic_light_2_selected, getString(R.string.light_2), 12),
            Profile(R.mipmap.ic_light_3, R.mipmap.ic_light_3_selected, getString(R.string.light_3), 13),
            Profile(R.mipmap.ic_light_4, R.mipmap.ic_light_4_selected, getString(R.string.light_4), 14)
        )
    }
    private var onOffState: Boolean = true
    /**
     * The adapter's callback runs updateColor, so a profile change is sent to the device at once.
     */
    private val profileAdapter by lazy { ProfileAdapter(profiles) { updateColor() } }
    private val bleListener by lazy { BleDisconnectListener(this) }

    private fun setOnOffState(value: Boolean) {
        // Returning on an unchanged value means the defaults below apply only on a real off-to-on
        // change.
        if (onOffState == value) return
        onOffState = value
        if (onOffState) {
            // 开灯时若亮度为0且未选择灯光，则亮度设为100并选择第一个灯光
            if (sbLumin.progress == 0 && profileAdapter.selection == -1) {
                sbLumin.progress = 100
                profileAdapter.selection = 0
            }
        }
        imgLightSwitch.imageResource = if (onOffState) R.mipmap.ic_on else R.mipmap.ic_off
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_light)
        BleService.getInstance()?.addListener(this)
        sbLumin.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only drags by the user send a write; progress set in code by handleData or
                // setOnOffState does not echo back to the device.
                if (fromUser) updateColor()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
        viewLightSwitch.setOnClickListener {
            setOnOffState(!onOffState)
            updateColor()
        }
        rvContent.adapter = profileAdapter

        colorPicker.onColorSelected = {
            // 这段代码主要处理手指滑动色盘时向设备写入rgb颜色, 不让写入过于频繁
            val sum1 = colorPicker.getColorRGB().sum()
            doAsync {
                Thread.sleep(200)
                // Sums taken 200 ms apart must match, so a write is sent only after the finger
                // rests; two colors with equal sums count as unchanged.
                val sum2 = colorPicker.getColorRGB().sum()
                if (sum1 == sum2) {
                    uiThread {
                        updateColor()
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        DeviceManager.removeConnectionListener(bleListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        BleService.getInstance()?.removeListener(this)
    }

    override fun onResume() {
        super.onResume()
        DeviceManager.addConnectionListener(bleListener)
        CoreService.getInstance()?.startAutoReadPlayingStatus()
        // 进入当前界面获取灯光状态
        DeviceManager.writeAndRead(assembleData(SLAVE_GET_DISC_LED)) { handleData(it) }
    }

    override fun onDeviceConnectStarted(device: RxBleDevice) {
        super.onDeviceConnectStarted(device)

    }

    override fun onDeviceConnected(device: RxBleDevice) {
        super.onDeviceConnected(device)

    }

    override fun onDeviceDisconnected(device: RxBleDevice) {
        super.onDeviceDisconnected(device)

    }

    override fun onDataReceived(device: RxBleDevice, data: ByteArray) {
        super.onDataReceived(device, data)
        handleData(data)
    }

    private fun handleData(data: ByteArray) {
        // Only the light commands (0xB01, 0xB02) carry the light state.
        if (disassembleCMD(data) != SLAVE_GET_DISC_LED && disassembleCMD(data) != SLAVE_SET_DISC_LED) return
        // Byte 5 is the light id and byte 9 the brightness; a reply shorter than 10 bytes changes
        // nothing.
        val value = data.getOrNull(5) ?: return
        sbLumin.progress = (data.getOrNull(9) ?: return).toInt()
        // Brightness is set before the switch, so on a reported id of 12 the off-to-on defaults
        // don't override it, and selection becomes index 2. An id of 0 turns the switch off, and
        // because no profile has that id, indexOfFirst gives -1.
        setOnOffState(value != 0.toByte())
        profileAdapter.selection = profiles.indexOfFirst { it.id == value.toInt() }
    }

    private fun updateColor() {
        // 全黑则不发送
        if (colorPicker.getColorRGB().sum() == 0) return
        // This keeps profiles[selection] below from being read at -1 while on; while off, id 0 is
        // sent and the selection is ignored.
        if (onOffState && profileAdapter.selection == -1) {
            profileAdapter.selection = 0
        }
        val r = colorPicker.getColorRGB()[0]
        val g = colorPicker.getColorRGB()[1]
        val b = colorPicker.getColorRGB()[2]
        val progress = sbLumin.progress
        // For example, with the light on and selection 1, id 11 is sent.
        val lightID: Int = if (onOffState) profiles[profileAdapter.selection].id else 0
        DeviceManager.write(assembleData(SLAVE_SET_DISC_LED,
            lightID.toByte(),
            r.toByte(), g.toByte(), b.toByte(),
            progress.toByte()))
    }
}
