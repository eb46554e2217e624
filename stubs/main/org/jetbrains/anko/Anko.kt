/*
 * Stand-in for the Anko library (org.jetbrains.anko), which no registry here serves: only the
 * members this project calls, written for it, doing the same work.
 */
package org.jetbrains.anko

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.widget.ImageView
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val mainHandler = Handler(Looper.getMainLooper())
private val executor = Executors.newCachedThreadPool()

/** What a doAsync task runs in: a weak reference to the object that started it. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/** Runs task on a background thread; cancelling the Future interrupts it. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

/** Runs f on the main thread while the object that started the task is still referenced. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) f(ref) else mainHandler.post { f(ref) }
    return true
}

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else mainHandler.post { f() }
}

/** An Intent for T carrying params as extras (Boolean and String values). */
fun <T> createIntent(context: Context, type: Class<T>, params: Array<out Pair<String, Any?>>): Intent =
        Intent(context, type).apply {
            params.forEach { (key, value) ->
                when (value) {
                    is Boolean -> putExtra(key, value)
                    is String -> putExtra(key, value)
                    else -> throw IllegalArgumentException("Extra $key of unsupported type")
                }
            }
        }

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
        startActivity(createIntent(this, T::class.java, params))

inline fun <reified T : android.app.Service> Context.startService() =
        startService(Intent(this, T::class.java))

var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("write only")
    set(value) = setImageResource(value)

var TextView.textResource: Int
    get() = throw UnsupportedOperationException("write only")
    @JvmName("assignTextResource") set(value) = setText(value)

fun TextView.setTextResource(resource: Int) = setText(resource)

fun TextView.setTextColorResource(colorResource: Int) = setTextColor(ContextCompat.getColor(context, colorResource))

val Context.bluetoothManager: BluetoothManager
    get() = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
