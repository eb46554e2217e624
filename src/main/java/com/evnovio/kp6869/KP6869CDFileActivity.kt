/*
 * Shows the tracks of a CD, or of a USB source when the showAsNewUsb extra is set, and plays the
 * track the user taps. On create it registers for both DeviceManager indications and BleService
 * data, shows a fetching view and writes a select-mode command. Both channels feed handleData,
 * which records the chosen mode, shows disk loading state, builds numbered placeholder tracks from
 * the reported count and highlights the playing track. The appbar's Playing button opens
 * UsbPlayingActivity only once the list has entries.
 */
package com.evnovio.kp6869

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.evnovio.ble.BleService
import com.evnovio.ble.impl.BleListener
import com.evnovio.kp686c.CoreService
import com.evnovio.kp686c.UsbPlayingActivity
import com.evnovio.kp686c.adapter.UsbFileAdapter
import com.evnovio.kp686c.ble.assembleData
import com.evnovio.kp686c.ble.MODULE_ID_CD
import com.evnovio.kp686c.ble.MODULE_ID_NEW_USB
import com.evnovio.kp686c.ble.SLAVE_GET_CD_CURRENT_PLAYING_ID
import com.evnovio.kp686c.ble.SLAVE_GET_CD_FILE_COUNT
import com.evnovio.kp686c.ble.SLAVE_GET_CD_LOADING_STATE
import com.evnovio.kp686c.ble.SLAVE_SELECT_MODE
import com.evnovio.kp686c.ble.SLAVE_SET_CD_PLAYING
import com.evnovio.kp686c.ble.disassembleCMD
import com.evnovio.kp686c.ble.disassembleInt
import com.evnovio.kp686c.ble.toByteArray
import com.evnovio.kp686c.ble.DeviceManager
import com.evnovio.kp686c.ble.IndicateListener
import com.evnovio.kp686c.entity.DeviceFile
import com.evnovio.kp686c.fragment.AppbarFragment
import com.polidea.rxandroidble.RxBleDevice
import kotlinx.android.synthetic.main.activity_kp6869_cd_file.*
import org.jetbrains.anko.setTextResource
import org.jetbrains.anko.startActivity

class KP6869CDFileActivity : AppCompatActivity(), IndicateListener, BleListener {
    private var fetchedPlayerInfo = false
    /**
     * Lazy because the intent cannot be read while the activity is being constructed.
     */
    private val showAsNewUsb by lazy { intent.getBooleanExtra("showAsNewUsb", false) }

    /**
     * A tapped row's id is converted to bytes and sent as the payload of the play command.
     */
    private val adapter = UsbFileAdapter {
        val bytes = it.id.toByteArray()
        DeviceManager.write(assembleData(SLAVE_SET_CD_PLAYING, *bytes))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kp6869_cd_file)
        rvContent.adapter = adapter

        DeviceManager.indicateListeners.add(this)
        BleService.instance?.addListener(this)

        viewFetching.visibility = View.VISIBLE

        // The device's reply to this command comes back through handleData as SLAVE_SELECT_MODE.
        DeviceManager.write(assembleData(SLAVE_SELECT_MODE, if (showAsNewUsb) MODULE_ID_NEW_USB else MODULE_ID_CD))

        (supportFragmentManager.findFragmentById(R.id.appbar) as AppbarFragment).setRightButton(getString(R.string.playing)){
            if (adapter.dataList.isNotEmpty()){
                // The flag is inverted, so the playing screen shows as a CD player unless this
                // screen was opened in USB mode.
                startActivity<UsbPlayingActivity>("showAsCDPlayer" to !showAsNewUsb)
            }
        }

        if (showAsNewUsb)
            (supportFragmentManager.findFragmentById(R.id.appbar) as AppbarFragment).setTitle(R.string.usb)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both registrations are removed so neither listener collection keeps calling into this
        // destroyed activity.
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

    private fun handleData(data: ByteArray) {
        when (disassembleCMD(data)) {
            SLAVE_SELECT_MODE -> {
                // Stores the module matching this screen's mode on the shared CoreService, if an
                // instance exists.
                CoreService.instance?.inDeviceMode = if (showAsNewUsb) MODULE_ID_NEW_USB else MODULE_ID_CD
                if (!fetchedPlayerInfo) {
                    fetchedPlayerInfo = true
                }
            }
            // disk loading state
            SLAVE_GET_CD_LOADING_STATE -> {
                viewFetching.visibility = View.VISIBLE
                tvLoadingDisk.visibility = View.VISIBLE
                // A value of 2 shows fetching, 3 shows failure, and any other value, including a
                // null parse, shows loading.
                tvLoadingDisk.setTextResource(when (disassembleInt(data)) {
                    2 -> R.string.fetching_cd_list
                    3 -> R.string.loading_disk_failed
                    else -> R.string.loading_disk
                })
            }
            // number of tracks on the disk
            SLAVE_GET_CD_FILE_COUNT -> {
                disassembleInt(data)?.let {
                    // A count of 0 returns from handleData entirely, leaving the fetching view on
                    // screen.
                    if (it == 0) return
                    adapter.dataList.clear()
                    // Resetting to -1 clears the highlight until a current-playing message
                    // arrives.
                    adapter.currentPlayingIndex = -1
                    adapter.notifyDataSetChanged()
                    viewFetching.visibility = View.GONE
                    tvLoadingDisk.visibility = View.GONE
                    // For a count of 3 this adds Track 1 to Track 3, each with its 1-based number
                    // passed as a Short in two fields.
                    for (i in 1..it){
                        val b = i.toShort()
                        adapter.dataList.add(DeviceFile(0, b, false, b, "Track $i"))
                    }
                    adapter.notifyDataSetChanged()
                    return
                }
            }
            // currently playing track
            SLAVE_GET_CD_CURRENT_PLAYING_ID -> {
                // The reported value is used as-is as the highlighted index; a null parse leaves
                // the current highlight unchanged.
                disassembleInt(data)?.let { adapter.currentPlayingIndex = it;adapter.notifyDataSetChanged() }
            }
        }
    }
}
