/*
 * Shows and controls a device light over BLE through a brightness seek bar, three mode buttons and
 * an on/off switch. User actions change selectedMode and onOffState, and updateLight then writes a
 * set-LED command built from the mode, three 0xff bytes and the brightness. On resume the activity
 * asks the device for its light state. Both that reply and any data from the BleService listener
 * pass through handleData, which updates the controls. The activity registers as a listener in
 * onCreate and unregisters in onDestroy.
 */
package com.evnovio.kp6869

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.SeekBar

import com.evnovio.ble.BleService
import com.evnovio.ble.impl.BleListener
import com.evnovio.kp686c.CoreService
import com.evnovio.kp686c.ble.DeviceManager
import com.evnovio.kp686c.ble.assembleData
import com.evnovio.kp686c.ble.SLAVE_GET_DISC_LED
import com.evnovio.kp686c.ble.SLAVE_SET_DISC_LED
import com.evnovio.kp686c.ble.disassembleCMD
import com.polidea.rxandroidble.RxBleDevice

import kotlinx.android.synthetic.main.activity_kp6869_light.*
import org.jetbrains.anko.imageResource

class KP6869LightActivity : AppCompatActivity(), BleListener {

    private var selectedMode = 0
    /**
     * Setting the same value does nothing; turning on with brightness 0 raises it to 100 so the
     * light is visible, and the switch icon follows the state.
     */
    private var onOffState = true
        set(value) {
            if (field == value) return
            field = value
            if (field && sbLumin.progress == 0) {
                sbLumin.progress = 100
            }
            imgLightSwitch.imageResource = if (field) R.mipmap.ic_on else R.mipmap.ic_off
        }

    /**
     * Resets all three icons to unselected, then highlights the one for 10, 12 or 14; any other
     * value, such as 0, leaves none highlighted.
     */
    private fun setSelectedMode(value: Int) {
        if (selectedMode == value) return
        selectedMode = value
        imgLight0.imageResource = R.mipmap.ic_light_0
        imgLight2.imageResource = R.mipmap.ic_light_2
        imgLight4.imageResource = R.mipmap.ic_light_4
        when (selectedMode) {
            10 -> imgLight0.imageResource = R.mipmap.ic_light_0_selected
            12 -> imgLight2.imageResource = R.mipmap.ic_light_2_selected
            14 -> imgLight4.imageResource = R.mipmap.ic_light_4_selected
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kp6869_light)
        sbLumin.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            // Writes only when a drag ends, so one command goes out per drag; progress set from
            // code does not reach this callback, so device replies are not echoed back.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                updateLight()
            }
        })
        viewLight0.setOnClickListener {
            setSelectedMode(10)
            onOffState = true
            updateLight()
        }
        viewLight2.setOnClickListener {
            setSelectedMode(12)
            onOffState = true
            updateLight()
        }
        viewLight4.setOnClickListener {
            setSelectedMode(14)
            onOffState = true
            updateLight()
        }
        viewLightSwitch.setOnClickListener {
            onOffState = !onOffState
            // Turning on picks mode 10, while turning off sends mode 0.
            setSelectedMode(if (onOffState) 10 else 0)
            updateLight()
        }
        BleService.getInstance()?.addListener(this)
    }

    override fun onResume() {
        super.onResume()
        CoreService.getInstance()?.startAutoReadPlayingStatus()
        DeviceManager.writeAndRead(assembleData(SLAVE_GET_DISC_LED)){
            handleData(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        BleService.getInstance()?.removeListener(this)
    }

    override fun onDataReceived(device: RxBleDevice, data: ByteArray) {
        super.onDataReceived(device, data)
        handleData(data)
    }

    private fun handleData(data: ByteArray){
        // Only the light commands (2817, 2818) carry the light state.
        if (disassembleCMD(data) != SLAVE_GET_DISC_LED && disassembleCMD(data) != SLAVE_SET_DISC_LED) return
        //设置亮度和灯模式
        val mode = data.getOrNull(5) ?: return
        // Brightness comes from byte 9; if that byte is missing the method returns before changing
        // the switch or mode.
        sbLumin.progress = data.getOrNull(9)?.toInt() ?: return
        // A mode byte of 0 means off, and any other value means on.
        onOffState = mode != 0.toByte()
        setSelectedMode(mode.toInt())
    }

    private fun updateLight(){
        // Guards against sending "on" with a mode below 10, for example after the device reported
        // mode 0, by forcing mode 10 first.
        if (onOffState && selectedMode < 10) {
            setSelectedMode(10)
        }
        // The progress is sent as a single byte, last in the payload after the mode and the three
        // 0xff bytes.
        val lumin = sbLumin.progress.toByte()
        DeviceManager.write(assembleData(SLAVE_SET_DISC_LED, byteArrayOf(
            selectedMode.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            lumin)
        ))
    }
}
