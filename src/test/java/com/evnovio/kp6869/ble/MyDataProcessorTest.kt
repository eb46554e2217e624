/*
 * Checks how MyDataProcessor cuts bytes into frames, each ended by 0xfe 0xef. A frame split over
 * two calls must be held until its end arrives. Noise before a header must be dropped, and two
 * back-to-back frames must come out in order.
 */
package com.evnovio.kp6869.ble

import com.evnovio.kp686c.ble.SLAVE_GET_CUR_STATUS
import com.evnovio.kp686c.ble.SLAVE_SELECT_MODE
import com.evnovio.kp686c.ble.assembleData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyDataProcessorTest {
    private val end = byteArrayOf(0xfe.toByte(), 0xef.toByte())
    private val first = assembleData(SLAVE_SELECT_MODE, 5)
    private val second = assembleData(SLAVE_GET_CUR_STATUS, 2, 0, 0x26, 0x7a)

    @Test
    fun joinsAFrameSplitAcrossNotifications() {
        val processor = MyDataProcessor()
        val sent = first + end
        // The first four bytes hold no end marker, so nothing is returned yet and they must be
        // kept for the next call.
        assertEquals(0, processor.processData(sent.copyOf(4)).size)
        val frames = processor.processData(sent.copyOfRange(4, sent.size))
        assertArrayEquals(first, frames.single())
    }

    @Test
    fun splitsFramesAndDropsNoiseBeforeAHeader() {
        val frames = MyDataProcessor().processData(byteArrayOf(0x12, 0x34) + first + end + second + end)
        assertEquals(2, frames.size)
        assertArrayEquals(first, frames[0])
        assertArrayEquals(second, frames[1])
    }
}
