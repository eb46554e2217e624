/*
 * Covers WelcomeActivity's permission path. With storage granted, it starts its services and then
 * MainActivity, warning only by toast that Bluetooth is off. With storage denied, a dialog offers
 * settings or exit, and no service starts. A denial that arrives after the screen is destroyed
 * must show no dialog.
 */
package com.evnovio.kp686c

import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.support.v7.app.AlertDialog
import com.evnovio.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    @Test
    fun grantedStartsTheServiceThenTheMainScreenWithBluetoothOffOnlyWarning() {
        Phone.setUp()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // Robolectric only records startService calls, so runServices creates and starts each
        // recorded service.
        Phone.runServices()
        Phone.waitFor { welcome.isFinishing }
        assertEquals(Phone.app.getString(R.string.bluetooth_not_enabled), ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, shadowOf(Phone.app).nextStartedActivity.component!!.className)
    }

    @Test
    fun deniedStorageOffersSettingsOrExit() {
        Phone.setUp(grantStorage = false)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val request = shadowOf(welcome).lastRequestedPermission
        // Hands the recorded request back as denied, as the system would after the user refused.
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // No service may start while storage is refused.
        assertEquals(null, shadowOf(Phone.app).nextStartedService)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Phone.waitFor { welcome.isFinishing }
    }

    @Test
    fun aDenialThatArrivesAfterTheScreenIsGoneShowsNoDialog() {
        Phone.setUp(grantStorage = false)
        // The helper destroys the screen first, then gives its permissions fragment the denial.
        Phone.denyStorageAfterClosing(Robolectric.buildActivity(WelcomeActivity::class.java).setup())
        assertNull(ShadowDialog.getLatestDialog())
    }
}
