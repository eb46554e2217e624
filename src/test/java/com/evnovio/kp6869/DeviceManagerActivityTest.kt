/*
 * Drives DeviceManagerActivity end to end under Robolectric against a Phone and a Kp6869Speaker.
 * TestDeviceManagerActivity is used first, to check the location permission request and that a tap
 * opens a link once services run. The real screen is then opened twice. The first time it must
 * show the saved alias and signal strength and store the tapped speaker's address. The second time
 * it must reconnect to that stored address with no tap. Powering the speaker off must then reset
 * the stored address to an empty string.
 */
package com.evnovio.kp6869

import android.Manifest
import android.content.pm.PackageManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.evnovio.ble.BleService
import com.evnovio.ble.TestDeviceManagerActivity
import com.evnovio.kutil.savePref
import com.evnovio.stubs.Kp6869Speaker
import com.evnovio.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceManagerActivityTest {
    @Test
    fun connectsTheTappedSpeakerThenReconnectsToItUntilItIsLost() {
        Phone.setUp()
        val location = Manifest.permission.ACCESS_COARSE_LOCATION
        // Location starts denied, so building the screen must ask for it, and the request must
        // hold exactly that one permission.
        shadowOf(Phone.app).denyPermissions(location)
        val speaker = Kp6869Speaker().apply { advertise(-40) }
        // The alias key is the address with its colons removed, so the row for this speaker should
        // read Kitchen.
        Phone.app.savePref("alias_" + speaker.mac.replace(":", ""), "Kitchen")
        val test = Robolectric.buildActivity(TestDeviceManagerActivity::class.java).setup().get()
        val asked = shadowOf(test).lastRequestedPermission
        assertEquals(listOf(location), asked.requestedPermissions.toList())
        shadowOf(Phone.app).grantPermissions(location)
        test.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val alone = test.findViewById<RecyclerView>(R.id.rvDevices)
        // One row is listed before any service has been run; the tap then needs runServices before
        // a link can appear.
        Phone.waitFor(what = "the list without the service") { alone.adapter!!.itemCount == 1 }
        Phone.tap(alone, 0)
        Phone.runServices()
        Phone.waitFor(what = "the first link") { BleService.instance?.connectedDevices?.size == 1 }
        BleService.instance!!.disconnect(BleService.instance!!.connectedDevices.single())

        val first = Robolectric.buildActivity(DeviceManagerActivity::class.java).setup()
        val list = first.get().findViewById<RecyclerView>(R.id.rvDevices)
        Phone.waitFor(what = "the speaker in the list") { list.adapter!!.itemCount == 1 }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Kitchen", row.findViewById<TextView>(R.id.tvName).text)
        assertEquals("-40 dBm", row.findViewById<TextView>(R.id.tvRssi).text)
        Phone.tap(list, 0)
        // The screen finishing is the sign that the tapped speaker is linked.
        Phone.waitFor(what = "the connection") { first.get().isFinishing }
        assertEquals(speaker.mac, Phone.prefs.getString("lastConnectedMac", null))
        first.pause().stop().destroy()

        // Dropping the link while the address stays saved makes the next screen reconnect by
        // itself.
        BleService.instance!!.disconnect(BleService.instance!!.connectedDevices.single())
        val second = Robolectric.buildActivity(DeviceManagerActivity::class.java).setup().get()
        Phone.waitFor(what = "the reconnection") { second.isFinishing && BleService.instance!!.connectedDevices.size == 1 }
        speaker.powerOff()
        Phone.waitFor(what = "the saved speaker to be forgotten") { Phone.prefs.getString("lastConnectedMac", null) == "" }
    }
}
