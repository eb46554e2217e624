/*
 * Checks EqActivity with CoreService running. For a Kp686cSpeaker it must show the stored profile,
 * the five band values and the volume. It must send a tapped profile, a moved band and a moved
 * volume to the speaker, and hide the bass switch. A VolumeBarFragment added later must show the
 * same volume. For a Kp6869Speaker it must show the bass switch and turn bass on when the switch
 * is tapped.
 */
package com.evnovio.kp686c

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import com.evnovio.kp686c.adapter.ProfileAdapter
import com.evnovio.kp686c.fragment.EqFragment
import com.evnovio.kp686c.fragment.VolumeBarFragment
import com.evnovio.stubs.Kp686cSpeaker
import com.evnovio.stubs.Kp6869Speaker
import com.evnovio.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EqActivityTest {
    @Before
    fun setUp() {
        Phone.setUp()
        Phone.startCore()
    }

    /**
     * Sets the value and then fires the listener's stop-tracking callback, which is when these
     * tests expect the value to reach the speaker.
     */
    private fun release(bar: SeekBar, progress: Int) {
        bar.progress = progress
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
    }

    @Test
    fun showsAndSetsTheProfileTheBandsAndTheVolume() {
        val speaker = Kp686cSpeaker().apply { eqProfile = 2; volume = 35 }
        Phone.connect(speaker)
        val activity = Robolectric.buildActivity(EqActivity::class.java).setup().get()
        val bands = (activity.supportFragmentManager.findFragmentById(R.id.eqFragment) as EqFragment).eqList
        val volume = activity.findViewById<SeekBar>(R.id.sbVolume)
        Phone.waitFor(what = "the EQ and volume") { volume.progress == 35 }
        val profiles = activity.findViewById<RecyclerView>(R.id.rvProfiles)
        assertEquals(2, (profiles.adapter as ProfileAdapter).selection)
        // Profile 2 reads back as all five bands at 12; profile 4 below reads back as all at 18.
        assertEquals(listOf<Short>(12, 12, 12, 12, 12), bands.map { it.value })

        Phone.tap(profiles, 4)
        Phone.waitFor(what = "the new profile") { speaker.eqProfile == 4 && bands.all { it.value == 18.toShort() } }
        val rows = activity.findViewById<RecyclerView>(R.id.rvContent)
        // Moving only the first band's bar to 20 must change that band alone and leave the other
        // four at the profile's 18.
        release(rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.sbEq), 20)
        Phone.waitFor(what = "the band") { speaker.eqBands.toList() == listOf<Byte>(20, 18, 18, 18, 18) }
        release(volume, 50)
        Phone.waitFor(what = "the volume") { speaker.volume == 50 }
        val bar = VolumeBarFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, bar).commitNow()
        // A bar added to the content container at run time, not placed from the layout, must still
        // pick up the volume of 50 just sent.
        Phone.waitFor(what = "a bar shown in a container") { bar.view!!.findViewById<SeekBar>(R.id.sbVolume).progress == 50 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.viewBassSwitch).visibility)
    }

    @Test
    fun theKp6869SwitchesBass() {
        val speaker = Kp6869Speaker()
        Phone.connect(speaker)
        val activity = Robolectric.buildActivity(EqActivity::class.java).setup().get()
        val switch = activity.findViewById<View>(R.id.viewBassSwitch)
        Phone.waitFor(what = "the bass state") { speaker.written.contains(0x0410) }
        assertEquals(View.VISIBLE, switch.visibility)
        switch.performClick()
        val image = activity.findViewById<ImageView>(R.id.imgBassSwitch)
        Phone.waitFor(what = "bass on") { speaker.bass == 1 && shadowOf(image.drawable).createdFromResId == R.mipmap.ic_on }
    }
}
