package com.evnovio.kutil

import android.content.Context
import android.content.res.Resources
import android.util.Log

/**
 * Saves a String or Int under key in "${packageName}_pref.xml", the file the app reads its settings
 * from.
 */
fun Context.savePref(key: String, value: Any) {
    getSharedPreferences(packageName + "_pref.xml", Context.MODE_PRIVATE).edit().apply {
        if (value is Int) putInt(key, value) else putString(key, value.toString())
    }.apply()
}

fun log(msg: String) {
    Log.d("kutil", msg)
}

@JvmName("logThis")
fun String.log() = log(this)

/** The byte read as unsigned, so 0xFF gives 255. */
fun toUInt(b: Byte): Int = b.toInt() and 0xff

@JvmName("toUIntThis")
fun Byte.toUInt(): Int = toUInt(this)

/** dp to px on this screen. */
val Float.dp: Float
    get() = this * Resources.getSystem().displayMetrics.density
