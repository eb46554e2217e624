/*
 * The phone around the apps (test scope): Bluetooth on, permissions, a clean app state between
 * runs, and waiting while the apps' threads and the speaker work.
 */
package com.evnovio.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import com.evnovio.ble.BleService
import com.evnovio.kp686c.CoreService
import com.evnovio.kp6869.ble.MyDataProcessor
import com.evnovio.kp686c.ble.DeviceManager
import com.polidea.rxandroidble.RxBleClient
import com.tbruyelle.rxpermissions2.RxPermissions
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object Phone {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The preference file the apps keep their settings in. */
    val prefs: SharedPreferences get() = app.getSharedPreferences(app.packageName + "_pref.xml", Context.MODE_PRIVATE)

    /** Bluetooth and location on, every permission the apps ask for granted, nothing running or advertising. */
    fun setUp(grantStorage: Boolean = true) {
        Speaker.silenceAll()
        CoreService.instance?.stopAutoReadPlayingStatus()
        CoreService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        BleService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        DeviceManager.operatingDevices.toList().forEach { DeviceManager.disconnect(it) }
        DeviceManager.connectionListeners.clear()
        DeviceManager.indicateListeners.clear()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        if (grantStorage) shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        MediaLibrary.install()
    }

    private var client: RxBleClient? = null

    fun startCore(): CoreService = Robolectric.buildService(CoreService::class.java).create().get()

    /** Links the KP686C app to the speaker, as the scanner does. */
    fun connect(speaker: Kp686cSpeaker) {
        speaker.advertise()
        client = RxBleClient.create(app).apply { DeviceManager.add(getBleDevice(speaker.mac)) }
        // connectedAt can be set on the link's thread before the connection is listed for writes.
        waitFor(what = "the KP686C link") { DeviceManager.connectedAt != 0L && speaker.mac in DeviceManager.connections }
    }

    /** Links the KP6869 app to the speaker through BleService, as the device manager does. */
    fun connect(speaker: Kp6869Speaker): BleService {
        speaker.advertise()
        val service = BleService.instance ?: Robolectric.buildService(BleService::class.java).create().get()
        service.setDataProcessor(MyDataProcessor())
        service.connectMac(speaker.mac)
        waitFor(what = "the KP6869 link") { service.connectedDevices.isNotEmpty() }
        return service
    }

    /** Creates the services the apps asked to start, as the system would. */
    fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
    }

    /** Closes the screen that asked for storage, then gives the system's late answer: denied. */
    fun denyStorageAfterClosing(screen: ActivityController<out FragmentActivity>) {
        val asking = screen.get().supportFragmentManager.fragments.filterIsInstance<RxPermissions.PermissionsFragment>().single()
        screen.pause().stop().destroy()
        asking.onRequestPermissionsResult(42, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
    }

    /** Opens the screen the app asks for, once it asks (its threads may still be at work), as the system would, and returns it. */
    fun <T : Activity> open(type: Class<T>): T {
        var intent: Intent? = null
        waitFor(what = "${type.simpleName} to be started") {
            intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == type.name }
            intent != null
        }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Taps the row at position of a list, scrolling it into view first. */
    fun tap(list: RecyclerView, position: Int) {
        list.scrollToPosition(position)
        waitFor(what = "row $position") { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** The texts that activity shows. */
    fun texts(activity: Activity): List<String> {
        val found = arrayListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) found.add(view.text.toString())
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        return found
    }

    /** Prints the screen the activity shows and saves a picture of it to target/name.png. */
    fun show(activity: Activity, name: String) {
        println("Screen: ${activity.javaClass.name}")
        texts(activity).forEach { println("  $it") }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        java.io.File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/$name.png")
    }

    /** Runs the main thread until condition holds; fails after timeoutMs. */
    fun waitFor(timeoutMs: Long = 5000, what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Runs the main thread for ms while the other threads work. */
    fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
