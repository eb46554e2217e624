package com.evnovio.kp686c.extension

import android.app.ProgressDialog
import android.support.annotation.StringRes

/** length bytes from start, so subArray(5, 2) of a frame gives its first two payload bytes. */
fun ByteArray.subArray(start: Int, length: Int): ByteArray = copyOfRange(start, start + length)

fun ProgressDialog.setMessage(@StringRes message: Int) = setMessage(context.getString(message))
