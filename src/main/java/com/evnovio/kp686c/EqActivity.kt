/*
 * Drives an equalizer screen for a connected Bluetooth LE device: it asks the device for its EQ
 * state, shows the returned mode, band values and volume, and sends the user's changes back.
 * Requests go out through DeviceManager, and every reply, whether from a writeAndRead callback or
 * from BleService's onDataReceived, goes into handleData, which dispatches on the command code.
 * The GET_EQ reply triggers the GET_VOL request, so volume is fetched only after EQ state arrives.
 * The EqFragment found by id holds the band list that showEq fills and sendEqData reads.
 */
package com.evnovio.kp686c

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.SeekBar

import com.evnovio.ble.BleService
import com.evnovio.ble.impl.BleListener
import com.evnovio.kp686c.adapter.ProfileAdapter
import com.evnovio.kp686c.ble.DeviceManager
import com.evnovio.kp686c.ble.assembleData
import com.evnovio.kp686c.ble.SLAVE_GET_EQ
import com.evnovio.kp686c.ble.SLAVE_GET_EQ_BASS_ENABLED
import com.evnovio.kp686c.ble.SLAVE_GET_VOL
import com.evnovio.kp686c.ble.SLAVE_SET_EQ
import com.evnovio.kp686c.ble.SLAVE_SET_EQ_BASS_ENABLED
import com.evnovio.kp686c.ble.SLAVE_SET_EQ_MODE
import com.evnovio.kp686c.ble.SLAVE_SET_VOL
import com.evnovio.kp686c.ble.disassembleCMD
import com.evnovio.kp686c.ble.disassembleInt
import com.evnovio.kp686c.entity.Profile
import com.evnovio.kp686c.extension.subArray
import com.evnovio.kp686c.fragment.EqFragment
import com.evnovio.kp686c.widget.BleDisconnectListener
import com.evnovio.kutil.log
import com.evnovio.kutil.toUInt
import com.polidea.rxandroidble.RxBleDevice
import kotlinx.android.synthetic.main.activity_eq.*

import java.util.Arrays

class EqActivity : AppCompatActivity(), BleListener {
    
    /**
     * Built on first access, which is in onCreate, so isKP6869 reflects whether BleService had
     * connected devices at that moment and is never re-evaluated. The last Profile argument runs 0
     * to 4 in list order; the fourth profile also swaps its icons.
     */
    private val profiles by lazy {
        val isKP6869 = BleService.getInstance()?.connectedDevices?.isNotEmpty() == true
        arrayListOf(
            Profile(
                R.mipmap.ic_eq_4,
                R.mipmap.ic_eq_4_selected,
                getString(
                    if (isKP6869) {
                        R.string.eq_0_2
                    } else {
                        R.string.eq_4
                    }
                ),
                0
            ),
            Profile(
                R.mipmap.ic_eq_0,
                R.mipmap.ic_eq_0_selected,
                getString(
                    if (isKP6869) {
                        R.string.eq_1_2
                    } else {
                        R.string.eq_0
                    }
                ),
                1
            ),
            Profile(
                R.mipmap.ic_eq_1,
                R.mipmap.ic_eq_1_selected,
                getString(
                    if (isKP6869) {
                        R.string.eq_2_2
                    } else {
                        R.string.eq_1
                    }
                ),
                2
            ),
            Profile(
                if (isKP6869) {
                    R.mipmap.ic_eq_6
                } else {
                    R.mipmap.ic_eq_3
                },
                if (isKP6869) {
                    R.mipmap.ic_eq_6_selected
                } else {
                    R.mipmap.ic_eq_3_selected
                },
                getString(
                    if (isKP6869) {
                        R.string.eq_3_2
                    } else {
                        R.string.eq_3
                    }
                ),
                3
            ),
            Profile(
                R.mipmap.ic_eq_2,
                R.mipmap.ic_eq_2_selected,
                getString(
                    if (isKP6869) {
                        R.string.eq_4_2
                    } else {
                        R.string.eq_2
                    }
                ),
                4
            )
        )
    }
    
    /**
     * Any selection in the adapter sends the adapter's current selection to the device as the new
     * EQ mode.
     */
    private val profileAdapter by lazy {
        ProfileAdapter(profiles) {
            sendEqModeData()
        }
    }
    
    private val bleListener by lazy { BleDisconnectListener(this) }
    
    /**
     * The initial false is stored straight into the backing field without running the setter, so
     * the views are only touched by later assignments from handleData, after setContentView.
     */
    private var isBassEnabled = false
        set(value) {
            field = value
            imgBassSwitch.setImageResource(
                if (value) {
                    R.mipmap.ic_on
                } else {
                    R.mipmap.ic_off
                }
            )
            tvBassEnabled.setCompoundDrawablesWithIntrinsicBounds(
                if (value) {
                    R.mipmap.ic_eq_5_selected
                } else {
                    R.mipmap.ic_eq_5
                },
                0,
                0,
                0
            )
        }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_eq)
        
        rvProfiles.adapter = profileAdapter
        BleService.getInstance()?.addListener(this)
        // Uses the same check as isKP6869. write takes no callback here, so the bass-state reply
        // is handled through onDataReceived.
        if (BleService.getInstance()?.connectedDevices?.isNotEmpty() == true) {
            viewBassSwitch.visibility = View.VISIBLE
            DeviceManager.write(assembleData(SLAVE_GET_EQ_BASS_ENABLED))
        }
        // The fetching overlay stays visible until showEq receives any EQ reply.
        if (DeviceManager.operatingDevices.isNotEmpty()) {
            viewFetching.visibility = View.VISIBLE
        }
        
        val eqFragment = supportFragmentManager.findFragmentById(R.id.eqFragment) as EqFragment
        eqFragment.eqChangedListener = {
            sendEqData()
        }
        
        // Starts the request chain: the EQ reply leads handleData to ask for the volume.
        DeviceManager.writeAndRead(assembleData(SLAVE_GET_EQ)) {
            handleData(it)
        }
        
        sbVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                tvVolume.text = progress.toString()
            }
            
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }
            
            // Volume goes out only when the user releases the thumb, not on every step, as a
            // single byte.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                DeviceManager.write(assembleData(SLAVE_SET_VOL, byteArrayOf(sbVolume.progress.toByte())))
            }
        })
        
        viewBassSwitch.setOnClickListener {
            // Sends the opposite of the current state without changing isBassEnabled; the icons
            // change only when the device replies with the bass command.
            DeviceManager.write(assembleData(SLAVE_SET_EQ_BASS_ENABLED, if (isBassEnabled) 0x00.toByte() else 0x01.toByte()))
        }
    }
    
    override fun onResume() {
        super.onResume()
        // The disconnect listener is registered only while the activity is resumed.
        DeviceManager.addConnectionListener(bleListener)
    }
    
    override fun onPause() {
        super.onPause()
        DeviceManager.removeConnectionListener(bleListener)
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Balances the addListener call in onCreate.
        BleService.getInstance()?.removeListener(this)
    }
    
    override fun onDataReceived(device: RxBleDevice, data: ByteArray) {
        super<BleListener>.onDataReceived(device, data)
        handleData(data)
    }
    
    // Replies: 1030 initial EQ state, 1028 volume, 1038/1029 EQ updates, 1040/1039 bass state
    private fun handleData(data: ByteArray) {
        when (disassembleCMD(data)) {
            SLAVE_GET_EQ -> {
                showEq(data)
                DeviceManager.writeAndRead(assembleData(SLAVE_GET_VOL)) {
                    handleData(it)
                }
            }
            SLAVE_GET_VOL -> {
                // Falls back to 100 when disassembleInt gives null. Setting progress updates
                // tvVolume through onProgressChanged but does not reach onStopTrackingTouch, so
                // nothing is written back.
                sbVolume.progress = disassembleInt(data) ?: 100
            }
            SLAVE_SET_EQ_MODE, SLAVE_SET_EQ -> showEq(data)
            // Only an exact 1 turns bass on; null or any other value turns it off.
            SLAVE_GET_EQ_BASS_ENABLED, SLAVE_SET_EQ_BASS_ENABLED -> isBassEnabled = disassembleInt(data) == 1
        }
    }
    
    private fun showEq(data: ByteArray) {
        log(Arrays.toString(data))
        when (disassembleCMD(data)) {
            SLAVE_GET_EQ, SLAVE_SET_EQ, SLAVE_SET_EQ_MODE -> {
                viewFetching.visibility = View.GONE
                // The byte at index 5 is read as unsigned, so 0x03 selects the profile at position
                // 3.
                profileAdapter.selection = data[5].toUInt()
                profileAdapter.notifyDataSetChanged()
                // Band values are applied only for replies longer than 7 bytes. The bytes from
                // subArray(6, 5) go into eqList in order from index 0, each sign-extended to
                // Short, so 0xFE becomes -2.
                if (data.size > 7) {
                    data.subArray(6, 5).forEachIndexed { index, byte ->
                        (supportFragmentManager.findFragmentById(R.id.eqFragment) as EqFragment).eqList[index].value =
                                byte.toShort()
                    }
                    (supportFragmentManager.findFragmentById(R.id.eqFragment) as EqFragment).notifyEQChanged()
                }
            }
        }
    }
    
    private fun sendEqModeData() {
        // The reply echoes the mode and is redrawn through handleData and showEq.
        DeviceManager.writeAndRead(assembleData(SLAVE_SET_EQ_MODE, profileAdapter.selection.toByte())) {
            handleData(it)
        }
    }
    
    private fun sendEqData() {
        // Each band value is narrowed to one byte, so -3 becomes 0xFD.
        val eqData = (supportFragmentManager.findFragmentById(R.id.eqFragment) as EqFragment).eqList
        val data = ByteArray(eqData.size)
        eqData.forEachIndexed { index, eQ ->
            data[index] = eQ.value.toByte()
        }
        // A leading 0x00 byte precedes the band bytes, giving n + 1 payload bytes for n bands; the
        // reply re-renders the device's values through showEq.
        DeviceManager.writeAndRead(assembleData(SLAVE_SET_EQ, byteArrayOf(0x00, *data))) {
            handleData(it)
        }
    }
}
