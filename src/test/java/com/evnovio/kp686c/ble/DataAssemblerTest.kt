/*
 * Checks the frame codec. assembleData builds 55 AA, the payload length, two command bytes, the
 * payload and a checksum. The disassemble functions and isDataInvalid read such frames back.
 */
package com.evnovio.kp686c.ble

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataAssemblerTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** A reply as the speaker sends it: the command with its high bit set. */
    private fun reply(cmd: Short, vararg payload: Byte) = assembleData(cmd, *payload).also {
        // Setting the high bit adds 0x80 to the byte sum, so the checksum drops by 0x80 to keep
        // the total at zero modulo 256.
        it[3] = (it[3] + 0x80).toByte()
        it[it.size - 1] = (it.last() - 0x80).toByte()
    }

    @Test
    fun framesCarryLengthCommandPayloadAndChecksum() {
        // Worked sum: length 0 plus command bytes 3 and 1 is 4, and 0xfc is -4 as a byte, so
        // length through checksum sums to zero.
        assertArrayEquals(bytes(0x55, 0xaa, 0, 3, 1, 0xfc), assembleData(SLAVE_PLAY))
        assertArrayEquals(bytes(0x55, 0xaa, 1, 1, 2, 5, 0xf7), assembleData(SLAVE_SELECT_MODE, 5))
        // 9850 is 0x267a, so the two-byte form puts the high byte first.
        assertArrayEquals(assembleData(SLAVE_SET_RADIO_FREQ, 0x26, 0x7a), assembleData(SLAVE_SET_RADIO_FREQ, *to2BytesArray(9850)))
        assertArrayEquals(assembleData(SLAVE_SET_VOL, 9), assembleData(SLAVE_SET_VOL, byteArrayOf(9)))
        assertArrayEquals(bytes(0, 0, 1, 2), to4BytesArray(258))
    }

    @Test
    fun repliesGiveBackTheirCommandAndValue() {
        assertEquals(SLAVE_GET_MODE, disassembleCMD(reply(SLAVE_GET_MODE, 3)))
        assertEquals(3, disassembleInt(reply(SLAVE_GET_MODE, 3)))
        assertEquals(9850, disassembleInt(reply(SLAVE_SET_RADIO_FREQ, *to2BytesArray(9850))))
        // A single 0xff byte reads as -1, not 255.
        assertEquals(-1, disassembleInt(reply(SLAVE_GET_VOL, 0xff.toByte())))
        assertEquals(70000, disassembleInt(reply(SLAVE_GET_VOL, *to4BytesArray(70000))))
        // Three payload bytes give null, unlike the one-, two- and four-byte payloads above.
        assertNull(disassembleInt(reply(SLAVE_GET_VOL, 1, 2, 3)))
    }

    @Test
    fun brokenFramesAreRejected() {
        assertFalse(isDataInvalid(reply(SLAVE_GET_VOL, 5)))
        // Cut to six bytes, the frame has lost its checksum.
        assertTrue(isDataInvalid(reply(SLAVE_GET_VOL, 5).copyOf(6)))
        assertTrue(isDataInvalid(reply(SLAVE_GET_VOL, 5).also { it[6] = 0 }))
        assertFalse(isDataInvalid(reply(SLAVE_GET_VOL, 5).also { it[6] = 0xfe.toByte() }))
        // A lone 0x7f payload, the answer the stub speaker gives for a folder it cannot find,
        // makes the reply invalid.
        assertTrue(isDataInvalid(reply(SLAVE_GET_VOL, 0x7f)))
        assertNull(disassembleCMD(reply(SLAVE_GET_VOL, 0x7f)))
        assertNull(disassembleInt(reply(SLAVE_GET_VOL, 5).also { it[2] = 2 }))
    }
}
