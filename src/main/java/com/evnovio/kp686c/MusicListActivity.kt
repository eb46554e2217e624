/*
 * Shows a three-page pager of songs, artists and albums, and switches the connected hardware into
 * MODULE_ID_BLUETOOTH mode. On creation it writes a SLAVE_SELECT_MODE frame to DeviceManager. It
 * listens for replies through BleService and DeviceManager indications, and both routes end in
 * handleData. When a reply confirms the mode, handleData puts CoreService into that mode as well.
 * Tab colours follow the selected page through onPageSelected, and the listeners added in onCreate
 * are removed again in onDestroy.
 */
package com.evnovio.kp686c

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity

import com.evnovio.ble.BleService
import com.evnovio.ble.impl.BleListener
import com.evnovio.kp686c.adapter.MusicListPagerAdapter
import com.evnovio.kp686c.ble.assembleData
import com.evnovio.kp686c.ble.MODULE_ID_BLUETOOTH
import com.evnovio.kp686c.ble.SLAVE_SELECT_MODE
import com.evnovio.kp686c.ble.disassembleCMD
import com.evnovio.kp686c.ble.disassembleInt
import com.evnovio.kp686c.ble.DeviceManager
import com.evnovio.kp686c.ble.IndicateListener
import com.polidea.rxandroidble.RxBleDevice

import kotlinx.android.synthetic.main.activity_music_list.*

import org.jetbrains.anko.startActivity

class MusicListActivity : AppCompatActivity(),
    ViewPager.OnPageChangeListener,
    IndicateListener,
    BleListener {

    /**
     * These three connection callbacks only delegate to the interface defaults, so connection
     * changes do not alter this screen.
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_list)

        imgBack.setOnClickListener { onBackPressed() }
        // The click listeners below assume that pages 0, 1 and 2 are the songs, artists and albums
        // tabs.
        pager.adapter = MusicListPagerAdapter(supportFragmentManager)
        pager.addOnPageChangeListener(this)
        viewSongs.setOnClickListener { pager.currentItem = 0 }
        viewArtists.setOnClickListener { pager.currentItem = 1 }
        viewAlbums.setOnClickListener { pager.currentItem = 2 }
        // Adding a page change listener does not report the page already showing, so the starting
        // tab is highlighted by hand here.
        onPageSelected(pager.currentItem)
        viewSearch.setOnClickListener { startActivity<SearchActivity>() }

        // With no operating device, CoreService enters the mode at once without waiting for a
        // reply; otherwise the activity waits for the device to confirm through indications.
        if (DeviceManager.operatingDevices.isEmpty()) CoreService.getInstance()?.setInDeviceMode(MODULE_ID_BLUETOOTH)
        else DeviceManager.indicateListeners.add(this)
        // This listener is added in both cases, so replies arriving through BleService also reach
        // handleData.
        BleService.getInstance()?.addListener(this)
        // The mode request is written in both branches, even when there is no operating device.
        DeviceManager.write(assembleData(SLAVE_SELECT_MODE, MODULE_ID_BLUETOOTH))
    }

    override fun onDestroy() {
        super.onDestroy()
        BleService.getInstance()?.removeListener(this)
        DeviceManager.indicateListeners.remove(this)
    }

    /**
     * Replies from BleService and from DeviceManager indications take the same path.
     */
    override fun onDataReceived(device: RxBleDevice, data: ByteArray) {
        super.onDataReceived(device, data)
        handleData(data)
    }

    override fun indicated(data: ByteArray) {
        handleData(data)
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    /**
     * A position outside 0 to 2 leaves every tab in the t1 colour. For position 1, all tabs are
     * first reset, then only the artists text and icon get colorAccent.
     */
    override fun onPageSelected(position: Int) {

        // reset all tabs, then highlight the selected one
        tvSongs.setTextColor(ContextCompat.getColor(this, R.color.t1))
        tvArtists.setTextColor(ContextCompat.getColor(this, R.color.t1))
        tvAlbums.setTextColor(ContextCompat.getColor(this, R.color.t1))
        imgSongs.clearColorFilter()
        imgArtists.clearColorFilter()
        imgAlbums.clearColorFilter()

        when (position) {
            0 -> {
                tvSongs.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                imgSongs.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent))
            }

            1 -> {
                tvArtists.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                imgArtists.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent))
            }

            2 -> {
                tvAlbums.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                imgAlbums.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent))
            }
        }
    }

    /**
     * Frames that disassembleCMD cannot read return null and are ignored, as are frames with any
     * other command. The mode is compared after toByte, which keeps only the low 8 bits, so a
     * value of 257 compares as 1.
     */
    private fun handleData(data: ByteArray) {
        disassembleCMD(data)?.let {
            if (it == SLAVE_SELECT_MODE) {
                disassembleInt(data)?.let { mode ->
                    if (mode.toByte() == MODULE_ID_BLUETOOTH) {
                        // device reports mode 3: put the service into that mode as well
                        CoreService.getInstance()?.setInDeviceMode(MODULE_ID_BLUETOOTH)
                    }
                }
            }
        }
    }
}
