package com.evnovio.kp686c

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.support.v7.app.AlertDialog
import com.evnovio.stubs.Phone
import com.tbruyelle.rxpermissions2.RxPermissions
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
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(null, shadowOf(Phone.app).nextStartedService)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Phone.waitFor { welcome.isFinishing }
    }

    @Test
    fun aDenialThatArrivesAfterTheScreenIsGoneShowsNoDialog() {
        Phone.setUp(grantStorage = false)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        val asking = welcome.get().supportFragmentManager.fragments.filterIsInstance<RxPermissions.PermissionsFragment>().single()
        welcome.pause().stop().destroy()
        asking.onRequestPermissionsResult(42, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(ShadowDialog.getLatestDialog())
    }
}
