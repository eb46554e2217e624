/*
 * Browses the folder tree of a USB drive on a connected BLE device and starts playback of a chosen
 * file. onCreate asks the device to switch to USB mode. Replies from both BleService and the
 * indicate listener go to handleData. On success it reads the repeat mode, then either lists
 * numbered tracks (simplify) or lists the current folder with ls. ls reads the folder's counts and
 * builds placeholder entries, which startQuery fills in one at a time. Each reply appends its
 * entry to the adapter and sends the next query. folders, queryingFiles and isQuerying are shared
 * by navigation, querying and the lifecycle callbacks.
 */
package com.evnovio.kp686c

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.evnovio.ble.BleService
import com.evnovio.ble.impl.BleListener
import com.evnovio.kp686c.adapter.UsbFileAdapter
import com.evnovio.kp686c.ble.DeviceManager
import com.evnovio.kp686c.ble.IndicateListener
import com.evnovio.kp686c.ble.assembleData
import com.evnovio.kp686c.ble.MODULE_ID_PLAYER_USB
import com.evnovio.kp686c.ble.SLAVE_GET_FILE_INFO
import com.evnovio.kp686c.ble.SLAVE_GET_FILE_SUM
import com.evnovio.kp686c.ble.SLAVE_GET_FOLDER_INFO
import com.evnovio.kp686c.ble.SLAVE_GET_REPEAT_MODE
import com.evnovio.kp686c.ble.SLAVE_SELECT_MODE
import com.evnovio.kp686c.ble.SLAVE_SELECT_SONG
import com.evnovio.kp686c.ble.disassembleCMD
import com.evnovio.kp686c.ble.disassembleInt
import com.evnovio.kp686c.ble.toByteArray
import com.evnovio.kp686c.entity.DeviceFile
import com.evnovio.kp686c.extension.subArray
import com.evnovio.kp686c.fragment.AppbarFragment
import com.evnovio.kp686c.widget.BleDisconnectListener
import com.evnovio.kutil.log
import com.evnovio.kutil.toUInt
import com.polidea.rxandroidble.RxBleDevice
import java.nio.ByteBuffer
import org.jetbrains.anko.startActivity

class UsbFileActivity : AppCompatActivity(), IndicateListener, BleListener {
    /**
     * When true the list is a flat run of numbered tracks built from the file sum, and the folder
     * tree is never queried.
     */
    private val simplify by lazy { intent.getBooleanExtra("simplify", false) }
    /**
     * Navigation stack whose last entry is the folder ls lists; it starts with the root entry, so
     * back only leaves the screen at depth one.
     */
    val folders = arrayListOf(DeviceFile(0, 1, true, 1, "/"))
    private val usbFileAdapter = UsbFileAdapter {
        // Taps on an entry whose id is still 0 are ignored.
        if (it.id == 0.toShort()) return@UsbFileAdapter

        if (it.isFolder) {
            if (it.fileCount + it.folderCount == 0) {
                Toast.makeText(this, R.string.no_file_or_folder, Toast.LENGTH_SHORT).show()
                return@UsbFileAdapter
            }
            // Drops the current folder's pending queries and clears isQuerying, so the new
            // folder's query chain is not blocked by a reply still outstanding; that reply is
            // later discarded by the contains check in startQuery.
            queryingFiles.clear()
            isQuerying = false
            folders.add(it)
            ls()
        } else {
            // Payload is two zero bytes followed by the bytes of the entry's id.
            val data = byteArrayOf(0, 0, *it.id.toByteArray())

            // Play the selected file, then open the playing screen
            DeviceManager.write(assembleData(SLAVE_SELECT_SONG, data)) {
                // The write callback can arrive after the screen is destroyed, so the playing
                // screen is only opened while this activity is alive.
                if (isDestroyed) return@write
                startActivity<UsbPlayingActivity>()
            }
        }
    }
    private val bleListener by lazy { BleDisconnectListener(this) }

    /**
     * Raw data from BleService and indications from DeviceManager both go through handleData.
     */
    override fun onDataReceived(device: RxBleDevice, data: ByteArray) {
        super.onDataReceived(device, data)
        handleData(data)
    }

    override fun indicated(data: ByteArray) {
        handleData(data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usb_file)

        findViewById<RecyclerView>(R.id.rvContent).adapter = usbFileAdapter
        // The fetching overlay stays visible until handleData receives the mode-switch reply.
        if (!DeviceManager.operatingDevices.isEmpty()) {
            findViewById<FrameLayout>(R.id.viewFetching).visibility = View.VISIBLE
            DeviceManager.indicateListeners.add(this)
        }
        BleService.instance?.addListener(this)
        // Ask the device to switch to USB mode
        DeviceManager.write(assembleData(SLAVE_SELECT_MODE, MODULE_ID_PLAYER_USB))
        usbFileAdapter.dataList.clear()
        usbFileAdapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        DeviceManager.addConnectionListener(bleListener)
        inFront = true
        // Resumes the pending query queue; when the queue is empty startQuery just clears
        // isQuerying and returns.
        startQuery()
    }

    override fun onPause() {
        super.onPause()
        DeviceManager.removeConnectionListener(bleListener)
        // With inFront false the next reply stops the query chain instead of sending another
        // query.
        inFront = false
    }

    override fun onDestroy() {
        super.onDestroy()
        BleService.instance?.removeListener(this)
        DeviceManager.indicateListeners.remove(this)
        queryingFiles.clear()
    }

    override fun onBackPressed() {
        // Pops one folder and re-lists its parent with autoQuery off, so the parent's already
        // filled entries are shown directly without new queries.
        if (folders.size > 1) {
            queryingFiles.clear()
            isQuerying = false
            folders.remove(folders.last())
            ls(false)
        } else {
            super.onBackPressed()
        }
    }

    private fun handleData(data: ByteArray) {
        when (disassembleCMD(data)) {
            SLAVE_SELECT_MODE -> {
                findViewById<View>(R.id.viewFetching).visibility = View.GONE
                val result = disassembleInt(data)
                // A missing result or any module other than USB counts as a failed switch.
                if (result?.toByte() != MODULE_ID_PLAYER_USB) {
                    AlertDialog.Builder(this)
                            .setTitle(R.string.module_switch_failed)
                            .setMessage(R.string.module_switch_failed_usb)
                            .setPositiveButton(R.string.got_it) { _, _ -> }
                            .show()
                } else {
                    CoreService.instance?.setInDeviceMode(MODULE_ID_PLAYER_USB)
                    (supportFragmentManager.findFragmentById(R.id.appbar) as AppbarFragment)
                            .setRightButton(getString(R.string.playing)) { startActivity<UsbPlayingActivity>() }
                    // Continues the start-up chain: the repeat-mode reply comes back through
                    // handleData, which then asks for the file sum or runs ls.
                    DeviceManager.writeAndRead(assembleData(SLAVE_GET_REPEAT_MODE)) { handleData(it) }
                }
            }
            SLAVE_GET_FILE_SUM -> {
                if (!simplify) return

                val fileCount = disassembleInt(data) ?: return
                log("fileCount: $fileCount")
                usbFileAdapter.dataList.clear()
                // For example fileCount 3 gives "Track 1" to "Track 3", each numbered by its
                // index; a count below 1 gives an empty list.
                for (i in 1..fileCount) {
                    usbFileAdapter.dataList.add(DeviceFile(0, i.toShort(), false, i.toShort(),
                            "Track $i"))
                }
                usbFileAdapter.notifyDataSetChanged()
            }
            SLAVE_GET_REPEAT_MODE -> {
                // Byte 5 holds the repeat mode; shorter replies leave the loop mode unchanged.
                if (data.size > 5) CoreService.instance?.setDeviceLoopMode(data[5])
                if (simplify) {
                    DeviceManager.writeAndRead(assembleData(SLAVE_GET_FILE_SUM)) { handleData(it) }
                } else {
                    ls()
                }
            }
        }
    }

    var isQuerying = false
    val queryingFiles = ArrayList<DeviceFile>()
    private var inFront = false

    private fun ls(autoQuery: Boolean = true) {
        val parent = folders.lastOrNull() ?: return
        if (!parent.isFolder) return

        // Request payload is the folder's parentId bytes followed by its num bytes.
        val data = byteArrayOf(*parent.parentId.toByteArray(), *parent.num.toByteArray())

        DeviceManager.writeAndRead(assembleData(SLAVE_GET_FOLDER_INFO, data)) { resp ->
            if (disassembleCMD(resp) != SLAVE_GET_FOLDER_INFO) return@writeAndRead
            // Needs bytes 5 to 10: id, folder count and file count, each a big-endian short, as
            // ByteBuffer reads by default.
            if (resp.size < 11) return@writeAndRead
            val id = ByteBuffer.wrap(resp, 5, 2).short
            // Replies for another folder, such as a stale one after navigating, are ignored.
            if (id != parent.id) return@writeAndRead

            parent.folderCount = ByteBuffer.wrap(resp, 7, 2).short
            parent.fileCount = ByteBuffer.wrap(resp, 9, 2).short
            // Placeholders are built only once per folder, so revisiting it reuses entries whose
            // titles and ids are already filled.
            if (parent.files.isEmpty()) {
                for (i in 1..parent.folderCount) {
                    parent.files.add(DeviceFile(parent.id, i.toShort(), true))
                }
                for (i in 1..parent.fileCount) {
                    parent.files.add(DeviceFile(parent.id, i.toShort(), false))
                }
            }
            usbFileAdapter.dataList.clear()
            // With autoQuery every entry is queued again and the list is rebuilt as replies
            // arrive; otherwise the cached entries are shown at once.
            if (autoQuery) {
                queryingFiles.clear()
                queryingFiles.addAll(parent.files)
                startQuery()
            } else {
                usbFileAdapter.dataList.addAll(parent.files)
                usbFileAdapter.notifyDataSetChanged()
            }
        }
    }

    // Queries the pending entries one by one, each reply triggering the next query
    private fun startQuery(force: Boolean = false) {
        // Querying pauses while the screen is in the background. onResume restarts it from the
        // entries still pending, unless a query is still awaiting its reply.
        if (!inFront) {
            isQuerying = false
            return
        }
        if (isQuerying && !force) return

        // Entries leave the queue only after their reply, so the head is the entry whose query is
        // in flight.
        val file = queryingFiles.firstOrNull()
        if (file == null) {
            isQuerying = false
            return
        }
        isQuerying = true

        val command = if (file.isFolder) SLAVE_GET_FOLDER_INFO else SLAVE_GET_FILE_INFO
        val data = byteArrayOf(*file.parentId.toByteArray(), *file.num.toByteArray())

        DeviceManager.writeAndRead(assembleData(command, data)) { resp ->
            if (!queryingFiles.contains(file)) return@writeAndRead
            val cmd = disassembleCMD(resp)
            // Folder reply: id at 5, counts at 7 and 9, an 8-byte UTF-8 short title at 11, the
            // long-title byte length at 19 and the UTF-16LE long title from 20.
            if (cmd == SLAVE_GET_FOLDER_INFO && resp.size >= 20) {
                file.id = ByteBuffer.wrap(resp, 5, 2).short
                val shortTitle = String(resp.subArray(11, 8), Charsets.UTF_8)
                // The length is capped by the bytes actually received; e.g. a 30-byte reply
                // claiming 20 reads only 10 bytes, giving 5 characters.
                val longTitleLength = minOf(resp[19].toUInt(), resp.size - 20)
                val longTitle = String(resp.subArray(20, longTitleLength), Charsets.UTF_16LE)
                file.title = if (longTitle.isBlank()) shortTitle else longTitle

                file.folderCount = ByteBuffer.wrap(resp, 7, 2).short
                file.fileCount = ByteBuffer.wrap(resp, 9, 2).short
            } else if (cmd == SLAVE_GET_FILE_INFO && resp.size >= 21) {
                // File reply: id at 7, title byte length at 20 and the UTF-16LE title from 21,
                // capped in the same way.
                val titleLength = minOf(resp[20].toUInt(), resp.size - 21)
                val title = resp.subArray(21, titleLength)
                file.title = String(title, Charsets.UTF_16LE)
                file.id = ByteBuffer.wrap(resp, 7, 2).short
            }
            // The entry is appended even when the reply matched neither layout, keeping whatever
            // title it already had.
            usbFileAdapter.dataList.add(file)
            usbFileAdapter.notifyDataSetChanged()
            queryingFiles.remove(file)
            // force skips the isQuerying check, which is still true from this query, so the next
            // entry is queried.
            startQuery(true)
        }
    }
}
