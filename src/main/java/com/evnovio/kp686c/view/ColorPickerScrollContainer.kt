/*
 * A ScrollView whose scrolling can be switched off. While scrollable is false it neither
 * intercepts nor handles touches, so they stay with its children. MyColorPickerView clears and
 * sets this flag during a drag.
 */
package com.evnovio.kp686c.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class ColorPickerScrollContainer : ScrollView {
    var scrollable = true

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
            if (scrollable) super.onInterceptTouchEvent(ev) else false

    override fun onTouchEvent(ev: MotionEvent): Boolean =
            if (scrollable) super.onTouchEvent(ev) else false

}
