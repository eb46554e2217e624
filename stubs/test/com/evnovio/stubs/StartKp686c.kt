/*
 * The KP686C app's start run (test scope), run by `mvn -B test -Dtest=StartKp686c`: a speaker
 * nearby, three songs on the phone; the app starts, finds and connects the speaker, and the main
 * screen it reaches is printed and saved to target/start-kp686c.png.
 */
package com.evnovio.stubs

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import com.evnovio.kp686c.CoreService
import com.evnovio.kp686c.DeviceScannerActivity
import com.evnovio.kp686c.MainActivity
import com.evnovio.kp686c.R
import com.evnovio.kp686c.WelcomeActivity
import com.evnovio.kp686c.ble.DeviceManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class StartKp686c {
    @Test
    fun start() {
        Phone.setUp()
        val speaker = Kp686cSpeaker().apply { advertise() }
        listOf("Morning", "Evening", "Night").forEach { MediaLibrary.add(Phone.app, it, "The Band", "First Album") }

        Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        Phone.runServices()
        Phone.waitFor { CoreService.instance != null }
        val main = Phone.open(MainActivity::class.java)
        val scanner = Phone.open(DeviceScannerActivity::class.java)
        val found = scanner.findViewById<RecyclerView>(R.id.rvAvailable)
        Phone.waitFor(what = "the speaker in the list") { found.adapter!!.itemCount == 1 }
        Phone.tap(found, 0)
        Phone.waitFor(what = "the handshake") { speaker.written.contains(259) && scanner.isFinishing }
        Phone.idle(1500)
        Phone.show(main, "start-kp686c")
        check(DeviceManager.operatingDevices.single().macAddress == speaker.mac)
    }
}
