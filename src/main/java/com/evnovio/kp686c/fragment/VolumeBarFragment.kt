/*
 * Shows a seek bar that mirrors and sets a BLE device's volume. Releasing the bar writes a
 * SLAVE_SET_VOL frame holding the bar's progress as one byte through DeviceManager, and onResume
 * asks for the current volume with SLAVE_GET_VOL unless autoFetch is false. Device data reaches
 * the fragment three ways: the writeAndRead callback, BleService listener data and DeviceManager
 * indications. All three go through handleData, which only moves the bar for get or set volume
 * frames. Both listener registrations are made in onViewCreated and undone in onDestroyView, so
 * callbacks are tied to the lifetime of the view.
 */
package com.evnovio.kp686c.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView

import com.evnovio.ble.BleService
import com.evnovio.ble.impl.BleListener
import com.evnovio.kp686c.R
import com.evnovio.kp686c.ble.DeviceManager
import com.evnovio.kp686c.ble.IndicateListener
import com.evnovio.kp686c.ble.assembleData
import com.evnovio.kp686c.ble.SLAVE_GET_VOL
import com.evnovio.kp686c.ble.SLAVE_SET_VOL
import com.evnovio.kp686c.ble.disassembleCMD
import com.evnovio.kp686c.ble.disassembleInt
import com.polidea.rxandroidble.RxBleClient
import com.polidea.rxandroidble.RxBleDevice

class VolumeBarFragment : Fragment(), BleListener, IndicateListener {
    companion object {
        /**
         * Shared by every instance of the fragment; it is created on the first onViewCreated and
         * is not cleared anywhere in this class.
         */
        private var bleClient: RxBleClient? = null
    }

    /**
     * When false, onResume skips the automatic volume request; fetchVolume can still be called
     * directly.
     */
    var autoFetch = true

    override fun onDataReceived(device: RxBleDevice, data: ByteArray) {
        super<BleListener>.onDataReceived(device, data)

        handleData(data)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_volume_bar, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (bleClient == null)
            bleClient = RxBleClient.create(context!!)

        view.findViewById<SeekBar>(R.id.sbVolume).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // This runs on every change, including the programmatic ones from handleData, so
                // the label follows device replies as well as drags.
                this@VolumeBarFragment.view!!.findViewById<TextView>(R.id.tvVolume).text = progress.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            // Only the final position of a drag is sent, not each step. toByte keeps the low 8
            // bits of the progress, so for example 200 is carried as the byte 0xC8.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                DeviceManager.write(
                        assembleData(
                                SLAVE_SET_VOL,
                                byteArrayOf(this@VolumeBarFragment.view!!.findViewById<SeekBar>(R.id.sbVolume).progress.toByte())))
            }
        })

        // These registrations are removed in onDestroyView, so indications and listener data stop
        // once the view is gone.
        BleService.instance?.addListener(this)
        DeviceManager.indicateListeners.add(this)

    }

    override fun onDestroyView() {
        super.onDestroyView()

        BleService.instance?.removeListener(this)
        DeviceManager.indicateListeners.remove(this)
    }

    override fun onResume() {
        super.onResume()

        if (!autoFetch)
            return

        fetchVolume()
    }

    override fun indicated(data: ByteArray) {
        handleData(data)
    }

    fun fetchVolume() {
        // The reply goes through the same handler as unsolicited data, so one code path updates
        // the bar.
        DeviceManager.writeAndRead(assembleData(SLAVE_GET_VOL)) {
            handleData(it)
        }
    }

    private fun handleData(data: ByteArray) {
        // Frames for any other command are ignored, which lets this fragment share listener
        // streams with other screens.
        if (disassembleCMD(data) == SLAVE_GET_VOL || disassembleCMD(data) == SLAVE_SET_VOL) {
            // Replies can arrive after the fragment is detached or its view is gone, when there is
            // no bar to update.
            if (!isAdded)
                return
            view?.findViewById<SeekBar>(R.id.sbVolume)?.apply {
                // If disassembleInt yields null, the bar is set to 100.
                progress = disassembleInt(data) ?: 100
            }
        }
    }
}
