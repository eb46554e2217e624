/*
 * Contract for turning one received byte array into a list of byte arrays.
 */
package com.evnovio.ble.impl

interface DataProcessor {
    fun processData(data: ByteArray): List<ByteArray>
}
