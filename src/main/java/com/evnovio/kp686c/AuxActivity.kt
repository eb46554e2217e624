/*
 * Shows and toggles the mute state of a connected device in aux or line-in mode. On creation it
 * asks the device to switch mode and then reads the mute state. That reply, along with indications
 * and data from the BLE service, goes through handleData. handleData updates the switch and hides
 * the progress bar. Tapping the switch flips the local state and writes mute or unmute. Both
 * listeners are added in onCreate and removed in onDestroy.
 */
package com.evnovio.kp686c

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.evnovio.ble.BleService
import com.evnovio.ble.impl.BleListener
import com.evnovio.kp686c.ble.DeviceManager
import com.evnovio.kp686c.ble.IndicateListener
import com.evnovio.kp686c.ble.assembleData
import com.evnovio.kp686c.ble.MODULE_ID_AUX
import com.evnovio.kp686c.ble.MODULE_ID_LINE_IN
import com.evnovio.kp686c.ble.SLAVE_GET_MUTE_STATE
import com.evnovio.kp686c.ble.SLAVE_MUTE
import com.evnovio.kp686c.ble.SLAVE_SELECT_MODE
import com.evnovio.kp686c.ble.SLAVE_UN_MUTE
import com.evnovio.kp686c.ble.disassembleCMD
import com.evnovio.kp686c.ble.disassembleInt
import com.evnovio.kp686c.fragment.AppbarFragment
import com.polidea.rxandroidble.RxBleDevice
import kotlinx.android.synthetic.main.activity_aux.*
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textResource

class AuxActivity : AppCompatActivity(), IndicateListener, BleListener {

    /**
     * Picks the module ID sent with the mode switch and whether the title becomes the line-in
     * label.
     */
    private val isLineIn by lazy { intent.getBooleanExtra("isLineIn", false) }
    /**
     * Only a changed value swaps the switch image; setting it never writes to the device.
     */
    private var auxOn = true
        set(value) {
            if (field == value) return
            field = value
            imgSwitch.imageResource = if (field) R.mipmap.ic_aux_on else R.mipmap.ic_aux_off
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aux)
        (supportFragmentManager.findFragmentById(R.id.appbar) as AppbarFragment).setRightButtonImage(R.mipmap.ic_eq) {
            startActivity<EqActivity>()
        }
        imgSwitch.setOnClickListener {
            // The flag is flipped before writing, so turning the switch on sends SLAVE_UN_MUTE.
            auxOn = !auxOn
            DeviceManager.write(assembleData(if (auxOn) SLAVE_UN_MUTE else SLAVE_MUTE))
        }
        // With devices connected, the switch stays hidden behind a progress bar until a mute-state
        // reply arrives.
        if (DeviceManager.operatingDevices.isNotEmpty()) {
            pbFetching.visibility = View.VISIBLE
            imgSwitch.visibility = View.INVISIBLE
            DeviceManager.indicateListeners.add(this)
        }
        // switch the device mode, then fetch the current aux state
        DeviceManager.write(assembleData(SLAVE_SELECT_MODE, if (isLineIn) MODULE_ID_LINE_IN else MODULE_ID_AUX)) {
            DeviceManager.writeAndRead(assembleData(SLAVE_GET_MUTE_STATE)) { handleData(it) }
        }
        BleService.instance?.addListener(this)
        if (isLineIn) {
            tvTitle.textResource = R.string.line_in
            tvTitle.isAllCaps = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both listener routes are removed so a destroyed activity stops handling incoming data.
        DeviceManager.indicateListeners.remove(this)
        BleService.instance?.removeListener(this)
    }

    override fun indicated(data: ByteArray) {
        handleData(data)
    }

    override fun onDataReceived(device: RxBleDevice, data: ByteArray) {
        super.onDataReceived(device, data)
        handleData(data)
    }

    /**
     * Replies from the writeAndRead callback, from indications and from the BLE service all end up
     * here.
     */
    fun handleData(data: ByteArray) {
        when (data.disassembleCMD()) {
            SLAVE_SELECT_MODE -> {
                // A missing value counts as 0, and only an aux confirmation records the mode and
                // fetches the mute state; a line-in confirmation is ignored.
                if ((data.disassembleInt() ?: 0).toByte() == MODULE_ID_AUX) {
                    CoreService.instance?.setInDeviceMode(MODULE_ID_AUX)
                    DeviceManager.writeAndRead(assembleData(SLAVE_GET_MUTE_STATE)) { handleData(it) }
                }
            }
            SLAVE_GET_MUTE_STATE -> {
                // Only a value of 0 shows the switch as on; any other value, or none, shows it as
                // off.
                auxOn = data.disassembleInt() == 0
                pbFetching.visibility = View.INVISIBLE
                imgSwitch.visibility = View.VISIBLE
            }
        }
    }
}
