/*
 * Drives the FM radio of a connected Bluetooth LE device from a frequency dial, a list of stored
 * stations and seek and scan buttons. A horizontally scrolling image acts as the dial: scroll
 * offsets map linearly to 76–108 MHz, and a debounced write tunes the device once the dial
 * settles. Start-up runs in a chain. Select-mode is sent first, its reply asks for the stored
 * stations, and that reply asks for the current status. Seek and auto-scan set `scanning`, which
 * polls the status every 200 ms until a reply no longer reports scanning. During that time,
 * preview frequencies are added to the list.
 */
package com.evnovio.kp686c

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import com.evnovio.ble.BleService
import com.evnovio.ble.impl.BleListener
import com.evnovio.kp686c.adapter.FmAdapter
import com.evnovio.kp686c.ble.DeviceManager
import com.evnovio.kp686c.ble.IndicateListener
import com.evnovio.kp686c.ble.assembleData
import com.evnovio.kp686c.ble.MODULE_ID_RADIO
import com.evnovio.kp686c.ble.RADIO_STATUS_PLAYING
import com.evnovio.kp686c.ble.RADIO_STATUS_PREVIEW
import com.evnovio.kp686c.ble.SLAVE_AUTO_SCAN
import com.evnovio.kp686c.ble.SLAVE_GET_CUR_STATUS
import com.evnovio.kp686c.ble.SLAVE_GET_STORED_STATION
import com.evnovio.kp686c.ble.SLAVE_NEXT_SEEK
import com.evnovio.kp686c.ble.SLAVE_PREV_SEEK
import com.evnovio.kp686c.ble.SLAVE_SAVE_STATION
import com.evnovio.kp686c.ble.SLAVE_SELECT_MODE
import com.evnovio.kp686c.ble.SLAVE_SET_RADIO_FREQ
import com.evnovio.kp686c.ble.disassembleCMD
import com.evnovio.kp686c.ble.disassembleInt
import com.evnovio.kp686c.ble.to2BytesArray
import com.evnovio.kp686c.extension.subArray
import com.evnovio.kp686c.fragment.AppbarFragment
import com.evnovio.kp686c.view.MyHorizontalScrollView.ScrollType
import com.evnovio.kp686c.widget.BleDisconnectListener
import com.evnovio.kutil.toUInt
import com.polidea.rxandroidble.RxBleDevice

import java.nio.ByteBuffer
import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.scheduleAtFixedRate

import kotlinx.android.synthetic.main.activity_fm.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity

class FmActivity : AppCompatActivity(), IndicateListener, BleListener
{
    companion object
    {
        // Dial range in MHz; the scroll mappings and the plus/minus bounds all use these two
        // limits.
        private const val maxFrequency = 108.0
        private const val minFrequency = 76.0

        // Fractions of the dial image's width cut from its left and right ends, used both for the
        // scroll padding and for the mapping span.
        private const val startOffset = 0.008492569002123
        private const val endOffset = 0.013163481953291
    }

    // Fraction of the image width that spans the whole 76–108 MHz range.
    private val fullTrace get() = 1 - startOffset - endOffset

    /**
     * true when device is scanning for stations
     */
    private var scanning = false
        set(value)
        {
            // Returning on an unchanged value keeps repeated status replies from restarting the
            // poll.
            if (field == value)
            {
                return
            }
            field = value
            findViewById<LinearLayout>(R.id.viewScanning).visibility = if (field) View.VISIBLE else View.INVISIBLE

            // Cancelling first keeps at most one poll running, and ends its timer's thread.
            scanningTask?.cancel()
            scanningTimer?.cancel()
            // The poll starts 50 ms after the change and repeats every 200 ms. Each reply goes
            // through `handleData`, so a status that is no longer scanning sets this back to false
            // and cancels the timer.
            if (field)
            {
                // poll the current status while scanning
                scanningTask = Timer().also { scanningTimer = it }.scheduleAtFixedRate(50L, 200L) {
                    DeviceManager.writeAndRead(assembleData(SLAVE_GET_CUR_STATUS)) { handleData(it) }
                }
            }
        }
    // Both handles are kept so that the setter and `onDestroy` can stop the poll.
    private var scanningTask: TimerTask? = null
    private var scanningTimer: Timer? = null

    // Station frequencies in MHz, shown by `fmAdapter` and holding at most 30 entries.
    private val dataList = arrayListOf<Double>()
    // While fewer than 30 stations exist, position 0 is an add slot that saves the current
    // frequency; any other position tunes to a stored station.
    private val fmAdapter = FmAdapter(dataList) { position ->
        if (position == 0 && dataList.size < 30)
        {
            // Rounds to one decimal. For example, 98.26 gives round(982.6)=983, then 9830/100.0 =
            // 98.3.
            val freq = (Math.round(currentFrequency * 10) * 10 / 100.0)
            when
            {
                dataList.contains(freq) ->
                {
                    Toast.makeText(this, "Already saved", Toast.LENGTH_SHORT).show()
                    return@FmAdapter
                }
                dataList.size >= 30 -> return@FmAdapter
                else -> addStation(freq)
            }
        }
        else
        {
            // With the add slot present, list rows are shifted by one, so position 3 reads
            // `dataList[2]`.
            currentFrequency = dataList[position - if (dataList.size < 30) 1 else 0]
            sendFrequency()
        }
    }

    private val bleListener by lazy { BleDisconnectListener(this) }

    /**
     * current frequency
     */
    private var currentFrequency = minFrequency
        set(value)
        {
            field = value
            // Maps MHz to a scroll offset. For example, 92.0 gives 16/32 = 0.5 of the image width
            // times `fullTrace`.
            val width = (field - minFrequency) / (maxFrequency - minFrequency) * imgFrequency.width * fullTrace
            // The dial and label move only while the dial is idle, so a device reply doesn't fight
            // a drag in progress.
            if (svFrequency.scrollType == ScrollType.IDLE)
            {
                svFrequency.smoothScrollTo(width.toInt(), 0)
                tvFrequency.text = getString(R.string.fmt_mhz, field)
            }
        }

    private fun addStation(station: Double)
    {
        // The slot index sent is the list size before the add, so the new station takes the next
        // free slot.
        DeviceManager.write(
            assembleData(SLAVE_SAVE_STATION, dataList.size.toByte())
        )
        dataList.add(station)
        fmAdapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm)
        (supportFragmentManager.findFragmentById(R.id.appbar) as AppbarFragment)
            .setRightButtonImage(R.mipmap.ic_eq) { startActivity<EqActivity>() }
        rvContent.adapter = fmAdapter

        tvFrequency.text = getString(R.string.fmt_mhz, minFrequency)
        // Posted so that widths are measured. The padding lines the cursor up with the dial's
        // first and last frequency at the two scroll ends.
        svFrequency.post {
            svFrequency.setPadding(
                ((viewCursor.left - imgFrequency.width * startOffset).toInt()),
                0,
                ((svFrequency.width - viewCursor.left - imgFrequency.width * endOffset).toInt()),
                0
            )
        }
        // This is the inverse of the mapping in the `currentFrequency` setter. The label follows
        // every scroll, but a tune is sent only once the dial stops and no scan is running.
        svFrequency.setOnScrollChanged { type ->
            val frequency = svFrequency.currentX / imgFrequency.width / fullTrace * (maxFrequency - minFrequency) + minFrequency
            tvFrequency.text = getString(R.string.fmt_mhz, frequency)
            if (type == ScrollType.IDLE && !scanning)
            {
                currentFrequency = frequency
                sendFrequency()
            }
        }

        viewSeekPrevious.setOnClickListener {
            // Once the seek write completes, `scanning` is set on the UI thread, which starts the
            // status poll.
            DeviceManager.write(assembleData(SLAVE_PREV_SEEK)) { runOnUiThread { scanning = true } }
        }
        viewSeekNext.setOnClickListener {
            DeviceManager.write(assembleData(SLAVE_NEXT_SEEK)) { runOnUiThread { scanning = true } }
        }
        viewSeekPlus.setOnClickListener {
            // The 0.05 margin absorbs floating-point drift from repeated 0.1 steps.
            if (currentFrequency > maxFrequency - 0.05) return@setOnClickListener
            currentFrequency += 0.1
            sendFrequency()
        }
        viewSeekReduce.setOnClickListener {
            if (currentFrequency < minFrequency + 0.05) return@setOnClickListener
            currentFrequency -= 0.1
            sendFrequency()
        }
        imgScan.setOnClickListener {
            if (scanning) return@setOnClickListener
            DeviceManager.write(assembleData(SLAVE_AUTO_SCAN)) {
                // The list is cleared before the scan so that preview replies can refill it.
                dataList.clear()
                runOnUiThread {
                    fmAdapter.notifyDataSetChanged()
                    scanning = true
                }
            }
        }

        // The loading indicator appears and indications are received only when a device is already
        // in use.
        if (DeviceManager.operatingDevices.isNotEmpty())
        {
            viewFetching.visibility = View.VISIBLE
            DeviceManager.indicateListeners.add(this)
        }
        BleService.instance?.addListener(this)
        // switch the device to FM mode
        DeviceManager.write(assembleData(SLAVE_SELECT_MODE, MODULE_ID_RADIO))
    }

    override fun onResume()
    {
        super.onResume()
        // The disconnect listener is registered only while the screen is in the foreground.
        DeviceManager.addConnectionListener(bleListener)
    }

    override fun onPause()
    {
        super.onPause()
        DeviceManager.removeConnectionListener(bleListener)
    }

    override fun onDestroy()
    {
        super.onDestroy()
        BleService.instance?.removeListener(this)
        DeviceManager.indicateListeners.remove(this)
        // Cancelling here stops a poll that is still running when the screen closes.
        scanningTask?.cancel()
        scanningTimer?.cancel()
    }

    private fun sendFrequency()
    {
        doAsync {
            // Frequency in units of 10 kHz, rounded to 0.1 MHz. For example, 98.3 gives 983*10 =
            // 9830.
            val frequency = (Math.round(currentFrequency * 10) * 10).toInt()
            // only send once the frequency has stopped changing
            Thread.sleep(100L)
            // After 100 ms, a changed value means a newer call will send instead, so only the last
            // value of a quick burst is written.
            if (frequency != (Math.round(currentFrequency * 10) * 10).toInt()) return@doAsync
            DeviceManager.write(assembleData(SLAVE_SET_RADIO_FREQ, *to2BytesArray(frequency)))
        }
    }

    override fun onDataReceived(device: RxBleDevice, data: ByteArray)
    {
        super.onDataReceived(device, data)
        handleData(data)
    }

    /**
     * data should be received from either operation.indicate or operating.read()
     */
    private fun handleData(data: ByteArray)
    {
        when (disassembleCMD(data))
        {
            // A radio-mode reply marks the service as being in radio mode, then fetches the stored
            // stations.
            SLAVE_SELECT_MODE -> disassembleInt(data)?.also { mode ->
                if (mode.toByte() == MODULE_ID_RADIO)
                {
                    CoreService.instance?.setInDeviceMode(MODULE_ID_RADIO)
                    DeviceManager.writeAndRead(assembleData(SLAVE_GET_STORED_STATION)) { handleData(it) }
                }
            }
            SLAVE_GET_CUR_STATUS ->
            {
                showCurrentStatus(data)
                // A preview reply carries a found frequency in bytes 7–8, high byte first. For
                // example, 0x26,0x66 gives 9830, which is 98.3 MHz. Frequencies already in the
                // list are skipped.
                if (data.getOrNull(5) == RADIO_STATUS_PREVIEW)
                {
                    ((((data[7].toInt() and 0xff) shl 8) or (data[8].toInt() and 0xff)) / 100.0).also { station ->
                        if (!dataList.contains(station))
                        {
                            dataList.add(station)
                            runOnUiThread { fmAdapter.notifyDataSetChanged() }
                        }
                    }
                }
            }
            // The reply's value is in 10 kHz units.
            SLAVE_SET_RADIO_FREQ -> disassembleInt(data)?.also { currentFrequency = it / 100.0 }
            SLAVE_GET_STORED_STATION ->
            {
                // Byte 2 gives the payload length, and the payload starts at byte 5.
                data.subArray(5, data[2].toUInt()).also { stations ->
                    dataList.clear()
                    // Each station is two bytes with the low byte first. For example, 0x66,0x26
                    // gives 9830, which is 98.3 MHz. Zero entries are empty slots and are skipped.
                    for (i in 0 until data[2].toInt() step 2)
                    {
                        ((stations[i].toInt() and 0xff) or ((stations[i + 1].toInt() and 0xff) shl 8)).also { freq ->
                            if (freq != 0)
                            {
                                dataList.add(freq / 100.0)
                                fmAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                    // Requesting the status next completes the start-up chain and later hides the
                    // loading indicator.
                    DeviceManager.writeAndRead(assembleData(SLAVE_GET_CUR_STATUS)) { handleData(it) }
                }
            }
            else ->
            {}
        }
    }

    // Device indications go through the same dispatch as read replies.
    override fun indicated(data: ByteArray) = handleData(data)

    private fun showCurrentStatus(data: ByteArray)
    {
        disassembleCMD(data)?.also { cmd ->
            if (cmd == SLAVE_GET_CUR_STATUS)
            {
                viewFetching.visibility = View.GONE
                // Any status other than playing keeps the poll running.
                scanning = data[5] != RADIO_STATUS_PLAYING
                // `ByteBuffer` reads bytes 7–8 as a signed big-endian short in 10 kHz units.
                currentFrequency = ByteBuffer.wrap(data.subArray(7, 2)).short / 100.0
            }
        }
    }
}
