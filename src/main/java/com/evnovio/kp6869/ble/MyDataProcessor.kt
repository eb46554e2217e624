/*
 * Turns chunks of incoming bytes into whole frames and keeps any leftover bytes buffered between
 * calls. Each call appends the chunk, then repeatedly trims the buffer to the next header and cuts
 * out the bytes before the footer. Both searches turn the buffer into hex text and accept only
 * byte-aligned matches.
 */
package com.evnovio.kp6869.ble

import com.evnovio.ble.impl.DataProcessor
import com.evnovio.kutil.log
import com.evnovio.kutil.toUInt

class MyDataProcessor: DataProcessor {
    private var dataBuffer = arrayListOf<Byte>()

    // Splits the buffered stream into frames that start at 55aa and end before feef
    override fun processData(data: ByteArray): List<ByteArray> {
        dataBuffer.addAll(data.toList())
        val list = arrayListOf<ByteArray>()
        while (true) {
            if (dataBuffer.isEmpty()) break
            val headerIndex = resolveHeaderIndex()
            if (headerIndex == -1) break
            // Bytes before the header are discarded, so no emitted frame ever starts with junk.
            dataBuffer = ArrayList(dataBuffer.drop(headerIndex))
            val footerIndex = resolveFooterIndex()
            // If no footer is found yet (-1), the partial frame stays buffered for the next call.
            if (footerIndex <= 1) break
            val oneResult = dataBuffer.subList(0, footerIndex)
            // The footer bytes remain at the head of the buffer, and the next header search drops
            // them.
            dataBuffer = ArrayList(dataBuffer.drop(footerIndex))
            "MyDataProcessor: ${oneResult.joinToString { it.toUInt().toString(16) }}".log()
            list.add(oneResult.toByteArray())
        }
        return list
    }

    private fun resolveHeaderIndex(): Int {
        dataBuffer.joinToString("") { "%02x".format(it.toUInt()) }.apply {
            var index = indexOf("55aa", ignoreCase = true)
            // only matches on a byte boundary count
            while (index != -1 && index % 2 != 0) index = indexOf("55aa", index + 1, ignoreCase = true)
            // Each byte is two hex digits, so a match at hex index 2 in "1255aa" maps to byte 1.
            return if (index != -1) index / 2 else index
        }
    }

    private fun resolveFooterIndex(): Int {
        dataBuffer.joinToString("") { "%02x".format(it.toUInt()) }.apply {
            var index = indexOf("feef", ignoreCase = true)
            // only matches on a byte boundary count
            while (index != -1 && index % 2 != 0) index = indexOf("feef", index + 1, ignoreCase = true)
            return if (index != -1) index / 2 else index
        }
    }
}
