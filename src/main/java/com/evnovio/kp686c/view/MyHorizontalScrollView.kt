package com.evnovio.kp686c.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

/**
 * A HorizontalScrollView that reports the scrolls the user makes, with how they move, and IDLE
 * once such a scroll has settled.
 */
class MyHorizontalScrollView(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {
    enum class ScrollType { IDLE, TOUCH_SCROLL, FLING }

    var scrollType = ScrollType.IDLE
        private set

    /** The scroll offset in px, as a Double so that it divides as a fraction. */
    val currentX get() = scrollX.toDouble()

    private var scrollListener: ((ScrollType) -> Unit)? = null
    private var lastX = -1

    /** Checks every 50 ms whether the view stopped moving. */
    private val settle = object : Runnable {
        override fun run() {
            if (scrollX != lastX) {
                lastX = scrollX
                postDelayed(this, 50)
                return
            }
            scrollType = ScrollType.IDLE
            scrollListener?.invoke(scrollType)
        }
    }

    fun setOnScrollChanged(listener: (ScrollType) -> Unit) {
        scrollListener = listener
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                removeCallbacks(settle)
                scrollType = ScrollType.TOUCH_SCROLL
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                scrollType = ScrollType.FLING
                lastX = -1
                post(settle)
            }
        }
        return super.onTouchEvent(ev)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (scrollType != ScrollType.IDLE) scrollListener?.invoke(scrollType)
    }
}
