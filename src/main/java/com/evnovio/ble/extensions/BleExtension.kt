/*
 * Extends RxBleDevice with an alias persisted in app preferences via BleService.instance, falling
 * back to the name or MAC, and an RSSI cached in memory by MAC.
 */
package com.evnovio.ble.extensions

import com.evnovio.ble.BleService
import com.evnovio.kutil.savePref
import com.polidea.rxandroidble.RxBleDevice

var RxBleDevice.alias: String
    get() {
        val ble = BleService.instance ?: return readableName
        // aliases live in the app's own preference file, keyed by the MAC address without colons
        val prefs = ble.getSharedPreferences(ble.packageName + "_pref.xml", 0)
        val saved = prefs.getString("alias_" + macAddress.replace(":", ""), "")
        return if (saved.isBlank()) readableName else saved
    }
    set(value) {
        // Without a live service instance, the setter silently discards the alias.
        val ble = BleService.instance ?: return
        ble.savePref("alias_" + macAddress.replace(":", ""), value)
    }

val RxBleDevice.readableName: String
    get() = (if (name.isNullOrBlank()) macAddress ?: "UNKNOWN" else name)!!


var RxBleDevice.rssi: Int?
    get() {
        return rssiMap[macAddress]
    }
    set(value) {
        rssiMap[macAddress] = value
    }

/**
 * Setting null stores a null entry, and nothing here ever removes keys.
 */
private val rssiMap = HashMap<String, Int?>()
