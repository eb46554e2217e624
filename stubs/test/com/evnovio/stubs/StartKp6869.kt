/*
 * The KP6869 app's start run (test scope), run by `mvn -B test -Dtest=StartKp6869`: a speaker
 * nearby, three songs on the phone; the app starts, its device manager connects the speaker, and
 * the main screen it reaches is printed and saved to target/start-kp6869.png.
 */
package com.evnovio.stubs

import android.support.v7.widget.RecyclerView
import com.evnovio.ble.BleService
import com.evnovio.kp686c.CoreService
import com.evnovio.kp6869.DeviceManagerActivity
import com.evnovio.kp6869.KP6869MainActivity
import com.evnovio.kp6869.KP6869WelcomeActivity
import com.evnovio.kp6869.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class StartKp6869 {
    @Test
    fun start() {
        Phone.setUp()
        val speaker = Kp6869Speaker().apply { advertise() }
        listOf("Morning", "Evening", "Night").forEach { MediaLibrary.add(Phone.app, it, "The Band", "First Album") }

        Robolectric.buildActivity(KP6869WelcomeActivity::class.java).setup()
        Phone.waitFor(what = "both services") { Phone.runServices(); CoreService.instance != null }
        val main = Phone.open(KP6869MainActivity::class.java)
        val manager = Phone.open(DeviceManagerActivity::class.java)
        val found = manager.findViewById<RecyclerView>(R.id.rvDevices)
        Phone.waitFor(what = "the speaker in the list") { found.adapter!!.itemCount == 1 }
        Phone.tap(found, 0)
        Phone.waitFor(what = "the connection") { BleService.instance!!.connectedDevices.isNotEmpty() && manager.isFinishing }
        Phone.waitFor(what = "the status request") { speaker.written.contains(0x0d01) }
        Phone.idle(1000)
        Phone.show(main, "start-kp6869")
    }
}
