/*
 * Checks the KP686c scanner and connection flow under Robolectric against Kp686cSpeaker instances.
 * The first test connects a tapped speaker, saves its address, clears it on disconnect and then
 * rescans. The second follows a link error to the reconnect dialog and a lost speaker to the
 * failure dialog. The third raises the Bluetooth enable prompt once and not again after a decline.
 * The last drops one speaker while a second is being added through DeviceManager.
 */
package com.evnovio.kp686c

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.evnovio.kp686c.ble.DeviceManager
import com.evnovio.kutil.savePref
import com.evnovio.stubs.Kp686cSpeaker
import com.evnovio.stubs.Phone
import com.polidea.rxandroidble.RxBleClient
import com.polidea.rxandroidble.RxBleConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceScannerActivityTest {
    @Before
    fun setUp() {
        Phone.setUp()
    }

    @Test
    fun connectsTheTappedSpeakerAndForgetsItOnDisconnect() {
        Phone.startCore()
        val speaker = Kp686cSpeaker().apply { advertise(-42); mode = 2 }
        val scanner = Robolectric.buildActivity(DeviceScannerActivity::class.java).setup().get()
        val available = scanner.findViewById<RecyclerView>(R.id.rvAvailable)
        Phone.waitFor(what = "the speaker in the list") { available.adapter!!.itemCount == 1 }
        val row = available.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("-42 dBm", row.findViewById<TextView>(R.id.tvRssi).text.toString())
        row.performClick()
        // The handshake counts as done once CoreService reports the speaker's mode, 2 here.
        Phone.waitFor(what = "the handshake") { CoreService.instance!!.inDeviceMode == 2.toByte() }
        assertEquals(speaker.mac, Phone.prefs.getString("lastConnectMac", null))

        val connected = scanner.findViewById<RecyclerView>(R.id.rvConnected)
        // Tapping the connected row disconnects at once: DeviceManager must be empty and the saved
        // address reset to an empty string with no wait.
        Phone.tap(connected, 0)
        assertTrue(DeviceManager.operatingDevices.isEmpty())
        assertEquals("", Phone.prefs.getString("lastConnectMac", null))

        scanner.findViewById<View>(R.id.tvAppbarRight).performClick()
        // The rescan must find the same speaker again, and a speaker that starts advertising
        // during the scan must be added as a second row.
        Phone.waitFor(what = "the new scan") { available.adapter!!.itemCount == 1 }
        Kp686cSpeaker("00:11:22:33:44:66").advertise()
        Phone.waitFor(what = "a speaker that began advertising during the new scan") { available.adapter!!.itemCount == 2 }
    }

    @Test
    fun aLinkErrorOffersToReconnectAndALostSpeakerToConnectAnother() {
        val speaker = Kp686cSpeaker().apply { advertise() }
        // With an address saved, MainActivity connects by itself; the wait needs the speaker to
        // have been written 259 and the connecting dialog to be closed.
        Phone.app.savePref("lastConnectMac", speaker.mac)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Phone.waitFor(what = "the handshake") { speaker.written.contains(259) && !main.connectingDialog.isShowing }
        // A GATT error leads to the reconnect dialog, while a plain power-off below leads to the
        // connect-failed dialog.
        speaker.powerOff(gattError = true)
        Phone.waitFor(what = "the reconnect dialog") { main.disconnectedDialog.isShowing }
        assertTrue(DeviceManager.operatingDevices.isEmpty())
        main.disconnectedDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A second write of 259 shows the handshake ran again on reconnect.
        Phone.waitFor(what = "the reconnection") { speaker.written.count { it == 259 } == 2 }
        assertEquals(speaker.mac, DeviceManager.operatingDevices.single().macAddress)

        speaker.powerOff()
        Phone.waitFor(what = "the failure dialog") { main.connectFailedDialog.isShowing }
        main.connectFailedDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Phone.open(DeviceScannerActivity::class.java)
    }

    @Test
    fun withBluetoothOffTheEnablePromptIsRaisedOnceAndNotAgainAfterADecline() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val scanner = Robolectric.buildActivity(DeviceScannerActivity::class.java).setup()
        // Drains every activity started for a result and counts the enable requests, so each call
        // sees only starts made since the previous call.
        val prompts = { generateSequence { shadowOf(scanner.get()).nextStartedActivityForResult }.count { it.intent.action == BluetoothAdapter.ACTION_REQUEST_ENABLE } }
        assertEquals(1, prompts())
        shadowOf(scanner.get()).receiveResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_CANCELED, null)
        // Pausing and resuming after a cancel must not raise the prompt again.
        scanner.pause().resume()
        assertEquals(0, prompts())
    }

    @Test
    fun aSpeakerStillConnectingWhenAnotherIsAddedCanStillBeDisconnected() {
        val first = Kp686cSpeaker().apply { advertise() }
        val second = Kp686cSpeaker("00:11:22:33:44:66").apply { advertise() }
        val client = RxBleClient.create(Phone.app)
        val device = client.getBleDevice(first.mac)
        DeviceManager.add(device)
        DeviceManager.add(client.getBleDevice(second.mac))
        // Both links must be open in DeviceManager.connections before the first is dropped.
        Phone.waitFor(what = "both links") { DeviceManager.connections.keys == setOf(first.mac, second.mac) }
        DeviceManager.disconnect(device)
        Phone.waitFor(what = "the first link to close") { device.connectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED }
    }
}
