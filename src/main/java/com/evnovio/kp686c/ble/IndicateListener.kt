/*
 * Callback that receives each indicated value as a raw byte array.
 */
package com.evnovio.kp686c.ble

public interface IndicateListener {
    fun indicated(data: ByteArray)
}
