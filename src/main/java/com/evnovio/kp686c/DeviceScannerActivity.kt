/*
 * Scans for BLE peripherals that advertise one service UUID, lists them, and manages a single
 * connection through DeviceManager. Pull-to-refresh, the appbar button, onCreate, onResume,
 * disconnect callbacks and a successful Bluetooth-enable result all call onRefresh. onRefresh
 * requires an enabled adapter and coarse location permission before it calls scan. scan subscribes
 * to the RxAndroidBle scan, and a Timer ends it six seconds later; onPause also ends it.
 * Connection callbacks inherited from BleActivity move devices between the available and connected
 * lists, and each change is followed by a notify on that list's adapter.
 */
package com.evnovio.kp686c

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.ParcelUuid
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.util.Log
import android.widget.Toast

import com.evnovio.kp686c.adapter.DeviceAdapter
import com.evnovio.kp686c.ble.BleActivity
import com.evnovio.kp686c.ble.DeviceManager
import com.evnovio.kp686c.fragment.AppbarFragment
import com.evnovio.kutil.savePref
import com.polidea.rxandroidble.RxBleClient
import com.polidea.rxandroidble.RxBleDevice
import com.polidea.rxandroidble.exceptions.BleScanException
import com.polidea.rxandroidble.scan.ScanFilter
import com.polidea.rxandroidble.scan.ScanSettings

import java.util.Timer

import kotlin.concurrent.schedule

import rx.Subscription

class DeviceScannerActivity : BleActivity(),SwipeRefreshLayout.OnRefreshListener {
    companion object {
        /**
         * Request codes are matched in onActivityResult (Bluetooth enable) and
         * onRequestPermissionsResult (location).
         */
        private const val ACTION_REQUEST_ENABLE = 123
        private const val ACTION_REQUEST_LOCATION_PERMISSION = 456
    }

    /**
     * The current scan subscription. It is null before the first scan, and once unsubscribed, scan
     * treats the scan as finished and may start a new one.
     */
    var scanning: Subscription? = null
    /**
     * The timer from the latest scan, kept so that the next scan can cancel it.
     */
    private var stopTimer: Timer? = null

    private val rxBleClient: RxBleClient by lazy { RxBleClient.create(this) }

    /**
     * Shown when location permission is missing or denied. The neutral button opens this app's
     * system details page, where the permission can be granted by hand.
     */
    private val permissionDialog by lazy {
        AlertDialog.Builder(this)
                .setTitle(R.string.permission_denied)
                .setMessage(R.string.permissions_denied_desc)
                .setPositiveButton(R.string.got_it) { dialog, id -> }
                .setNeutralButton(R.string.goto_settings) { dialog, id ->
                    this@DeviceScannerActivity.startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        // The "package:" URI with this app's package name points the settings
                        // screen at this app.
                        data = android.net.Uri.parse("package:" + packageName)
                    })

                }
                .create()
    }


    /**
     * Shown when the scan fails because location services are off. The positive button opens the
     * system location settings.
     */
    private val locationDialog by lazy {
        AlertDialog.Builder(this).apply {
            setTitle(R.string.title_service_disabled)
            setMessage(R.string.content_service_disabled)
            setPositiveButton(R.string.enabled_it) { dialog, id ->
                dialog.dismiss()
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            setNegativeButton(R.string.got_it) { dialog, id ->
                dialog.dismiss()
            }
        }.create()
    }

    /**
     * Reused for every other scan error; its message is replaced with the error text before each
     * show.
     */
    private val unknownErrDialog by lazy {
        AlertDialog.Builder(this).apply {
            setTitle(R.string.Unknown_err)
            setPositiveButton(R.string.got_it) { dialog, id ->
                dialog.dismiss()
            }
        }.create()
    }

    private val bleAdapter by lazy { BluetoothAdapter.getDefaultAdapter() }

    /**
     * Devices found by the current scan. The list is cleared when each scan starts, and new
     * devices are inserted at index 0.
     */
    private val availableDevices by lazy {
        ArrayList<RxBleDevice>()
    }
    /**
     * Tapping an available device stops the scan and clears the spinner. It connects only when
     * neither DeviceManager nor this screen holds a device; otherwise it shows a toast.
     */
    private val availableAdapter by lazy {
        DeviceAdapter(availableDevices, false) {
            scanning?.unsubscribe()
            findViewById<SwipeRefreshLayout>(R.id.srl).isRefreshing = false
            if (DeviceManager.operatingDevices.isEmpty() && connectedDevices.size == 0) {
                startConnecting()
                DeviceManager.add(it)
            } else {
                Toast.makeText(this, R.string.can_only_connect_one_device, Toast.LENGTH_SHORT).show()
            }

        }
    }

    /**
     * After a disconnect the device leaves the connected list, and a fresh scan runs so it can
     * show up as available again.
     */
    override fun onDeviceDisconnect(device: RxBleDevice) {
        super.onDeviceDisconnect(device)
        connectedDevices.remove(device)
        connectedAdapter.notifyDataSetChanged()
        onRefresh()
    }

    /**
     * A failed connection is handled like a disconnect: the device is dropped and a rescan starts.
     */
    override fun onConnectionFailed(device: RxBleDevice) {
        super.onConnectionFailed(device)
        connectedDevices.remove(device)
        connectedAdapter.notifyDataSetChanged()
        onRefresh()
    }

    override fun onDeviceConnect(device: RxBleDevice) {
        super.onDeviceConnect(device)
        // Saves the MAC under lastConnectMac. A null address is stored as an empty string, the
        // same value disconnect writes.
        device.macAddress.let {
            savePref("lastConnectMac", it ?: "")
        }
        availableDevices.remove(device)
        // Matching by MAC rather than by object means a device already seeded from DeviceManager
        // is not added a second time.
        val dvc = connectedDevices.find { it.macAddress == device.macAddress }

        if (dvc == null) {
            connectedDevices.add(0, device)
        }

        availableAdapter.notifyDataSetChanged()
        connectedAdapter.notifyDataSetChanged()

        // A caller can pass finishAfterConnected to close this screen once a connection succeeds.
        if (intent.getBooleanExtra("finishAfterConnected", false)) {
            Toast.makeText(this, R.string.device_connected, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Seeded once from DeviceManager.operatingDevices on first access, then kept up to date by the
     * connect, disconnect and failure handlers here.
     */
    private val connectedDevices by lazy {
        ArrayList<RxBleDevice>().apply {
            addAll(DeviceManager.operatingDevices)
        }
    }
    /**
     * Tapping a connected device disconnects it.
     */
    private val connectedAdapter: DeviceAdapter by lazy {
        DeviceAdapter(connectedDevices, true) {
            disconnect(it)
        }
    }

    /**
     * Removes the device from the list right away instead of waiting for onDeviceDisconnect, and
     * clears the remembered MAC.
     */
    private fun disconnect(device: RxBleDevice) {
        DeviceManager.disconnect(device)
        connectedDevices.remove(device)
        connectedAdapter.notifyDataSetChanged()

        savePref("lastConnectMac","")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_scanner)

        // The appbar's right button runs the same refresh as pull-to-refresh.
        supportFragmentManager.findFragmentById(R.id.appbar).run {
            (this as AppbarFragment).also {
                it.setRightButton(getString(R.string.refresh)) { onRefresh() }
            }
        }

        findViewById<SwipeRefreshLayout>(R.id.srl).run {
            this.setColorSchemeResources(R.color.colorAccent)
            setOnRefreshListener(this@DeviceScannerActivity)
        }

        findViewById<android.support.v7.widget.RecyclerView>(R.id.rvConnected).run {
            adapter = connectedAdapter
        }
        findViewById<android.support.v7.widget.RecyclerView>(R.id.rvAvailable).run {
            adapter = availableAdapter

        }
        onRefresh()
    }

    override fun onResume() {
        super.onResume()
        // Rescans on resume only when Bluetooth is on and location already granted. Otherwise
        // onRefresh would raise the enable or permission prompt again each time the activity
        // comes back, and stack a second one on onCreate's at launch.
        if (bleAdapter.isEnabled && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) onRefresh()
    }

    /**
     * Handles only the Bluetooth-enable request. Acceptance starts a scan; any other result just
     * clears the spinner.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ACTION_REQUEST_ENABLE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    onRefresh()
                }
                else -> {
                    findViewById<SwipeRefreshLayout>(R.id.srl).isRefreshing = false
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            ACTION_REQUEST_LOCATION_PERMISSION -> {
                when {
                    // Finds the coarse-location result by its position in permissions. If
                    // grantResults is shorter, for example when the request was cancelled,
                    // getOrNull yields null and nothing happens.
                    permissions.indexOf(android.Manifest.permission.ACCESS_COARSE_LOCATION) != -1 -> grantResults.getOrNull(permissions.indexOf(android.Manifest.permission.ACCESS_COARSE_LOCATION))?.run {
                        when (this) {
                            PackageManager.PERMISSION_GRANTED -> {
                                permissionDialog.dismiss()
                                onRefresh()
                            }
                            else -> {
                                permissionDialog.show()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops scanning when the activity leaves the foreground; onResume restarts it when the checks
     * pass.
     */
    override fun onPause() {
        super.onPause()
        scanning?.unsubscribe()
    }

    /**
     * The checks run in order. If Bluetooth is off, the method launches the system enable prompt
     * and returns; the result comes back through onActivityResult. With permission granted it
     * shows the spinner and scans; otherwise it clears the spinner, shows the explanation dialog
     * and requests the permission.
     */
    override fun onRefresh() {
        if (!bleAdapter.isEnabled) {
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ACTION_REQUEST_ENABLE)
            return
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            findViewById<SwipeRefreshLayout>(R.id.srl).isRefreshing = true
            scan()
        } else {
            findViewById<SwipeRefreshLayout>(R.id.srl).isRefreshing = false
            permissionDialog.show()
            // Runtime permission requests exist only from API 23 (M); on older versions the
            // permission is granted at install.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION), ACTION_REQUEST_LOCATION_PERMISSION)
        }
    }

    private fun scan() {
        // Returns while a scan is still running, so repeated refreshes don't start parallel scans.
        // For example, pulling twice within six seconds leaves the first scan and its timer in
        // place.
        if (scanning?.isUnsubscribed == false) return
        availableDevices.clear()

        // Default scan settings, filtered to peripherals that advertise the one 128-bit service
        // UUID.
        scanning = rxBleClient.scanBleDevices(
                ScanSettings.Builder()
                        .build(),
                ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid.fromString("0000a032-0000-1000-8000-00805f9b34fb"))
                        .build()
        ).subscribe({
            // Each result stores its RSSI in the shared DeviceAdapter.rssiMap by MAC and redraws
            // that row. A device not yet listed (by MAC) is inserted at the top and the whole list
            // is redrawn.
            it.bleDevice.apply {
                DeviceAdapter.rssiMap[macAddress] = it.rssi

                availableAdapter.notifyItemChanged(availableAdapter.dataList.indexOf(this))
                if (availableDevices.none({ d -> d.macAddress == macAddress })) {
                    availableDevices.add(0, this)
                    availableAdapter.notifyDataSetChanged()
                }
            }
        }, {
            // An error ends the subscription. The spinner is cleared, disabled location services
            // bring up locationDialog, and any other error shows its text in the generic dialog.
            findViewById<SwipeRefreshLayout>(R.id.srl).isRefreshing = false
            if (it is BleScanException && it.reason == BleScanException.LOCATION_SERVICES_DISABLED) {
                locationDialog.show()
            } else {
                unknownErrDialog.setMessage(it.toString())
                unknownErrDialog.show()
            }
            Log.e("BleScanner", "scan err!!!", it)
        })

        // stop scanning after 6 seconds; an earlier scan's timer is cancelled so it can't end
        // this one
        Timer().also { stopTimer?.cancel(); stopTimer = it }.schedule(6000){
            // The timer task runs on a background thread, so unsubscribing and touching the view
            // are posted to the UI thread.
            runOnUiThread {
                scanning?.unsubscribe()
                findViewById<SwipeRefreshLayout>(R.id.srl).isRefreshing = false

            }
        }
    }

}
