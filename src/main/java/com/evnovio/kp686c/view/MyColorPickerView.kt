/*
 * A FrameLayout that stacks a palette image and a selector marker, both centred, and reports the
 * colour under the marker. On touch down and move, onTouchReceived moves the selector. It follows
 * the finger while the finger is within half the image width of the reference point, and otherwise
 * is scaled back toward it. It then reads the palette pixel under the selector's centre through
 * the inverted image matrix, stores it in color and passes it to onColorSelected. While a finger
 * is down, a ColorPickerScrollContainer grandparent stops scrolling, so vertical drags move the
 * marker instead of the page.
 */
package com.evnovio.kp686c.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView

import com.evnovio.kp686c.R

/**
 * MyColorPickerView
 * colour wheel picker, reports the picked colour through "onColorSelected"
 */
class MyColorPickerView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    var onColorSelected: ((Int) -> Unit)? = null

    /**
     * Starts at the centre on first access, but onTouchReceived overwrites both coordinates before
     * it reads them.
     */
    private val selectedPoint by lazy {
        Point(
                measuredWidth / 2,
                measuredHeight / 2
        )
    }
    private val imageView by lazy { ImageView(context) }
    private val selector by lazy { ImageView(context) }
    private val imageViewDrawable by lazy { context.getDrawable(R.mipmap.img_palette) }
    private val selectorDrawable by lazy { context.getDrawable(R.drawable.ic_color_picker) }

    /**
     * Stays white until a pick succeeds; getColorHtml and getColorRGB read it.
     */
    var color = Color.WHITE

    init {
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first means the synthetic event is sent only after the
                // first layout. As ACTION_OUTSIDE, it makes onTouchReceived return at once without
                // moving anything.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                onTouchReceived(
                        MotionEvent.obtain(
                                System.currentTimeMillis(),
                                System.currentTimeMillis() + 100,
                                MotionEvent.ACTION_OUTSIDE,
                                (measuredWidth / 2).toFloat(),
                                (measuredHeight / 2).toFloat(),
                                0
                        )
                )
            }
        })

        imageViewDrawable?.apply {
            imageView.setImageDrawable(this)
        }

        addView(
                imageView,
                LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                }
        )


        selectorDrawable?.apply {
            selector.setImageDrawable(this)
            addView(selector, LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            })
        }

    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The selector shows as pressed for every action except ACTION_UP.
        selector.isPressed = event.action != MotionEvent.ACTION_UP
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Scrolling is turned off on touch down and turned back on by any action other
                // than down or move.
                if (parent.parent is ColorPickerScrollContainer) {
                    (parent.parent as ColorPickerScrollContainer).scrollable = false
                }
                return onTouchReceived(event)
            }
            MotionEvent.ACTION_MOVE -> {
                return onTouchReceived(event)
            }
            else -> {
                if (parent.parent is ColorPickerScrollContainer) {
                    (parent.parent as ColorPickerScrollContainer).scrollable = true
                }
            }
        }
        // Reached only for actions other than down and move, which are not consumed.
        return false
    }

    private fun onTouchReceived(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            return false
        }
        val point = Point(event.x.toInt(), event.y.toInt())
        // This is the offset from a point half the image's width and height from this view's
        // origin. Its length decides whether the marker follows the finger or is pulled in.
        val nPoint = Point(
                point.x - imageView.measuredWidth / 2,
                point.y - imageView.measuredHeight / 2
        )
        val len = Math.sqrt((nPoint.x * nPoint.x + nPoint.y * nPoint.y).toDouble())
        if (len < imageView.measuredWidth / 2) {
            selector.x = (point.x - selector.measuredWidth / 2).toFloat()
            selector.y = (point.y - selector.measuredHeight / 2).toFloat()
        } else {
            // This is a scale factor, not an angle. Example: with a 400x400 image, a 40 px
            // selector and an offset of (300, 0), the factor is 200 / (300 + 10) ≈ 0.645.
            // selector.x becomes 193.5 - 20 + 200 = 373.5, which puts the marker centre about
            // 193.5 px from the reference point.
            val targetAngle = imageView.measuredHeight / 2 / (len + selector.measuredWidth / 4)
            selector.x = (nPoint.x * targetAngle - selector.measuredWidth / 2 + imageView.measuredWidth / 2).toFloat()
            selector.y = (nPoint.y * targetAngle - selector.measuredHeight / 2 + imageView.measuredHeight / 2).toFloat()
        }
        // The picked point is the selector's centre, taken from its laid-out width and height, not
        // from the raw touch.
        selectedPoint.x = (selector.x + selector.width / 2).toInt()
        selectedPoint.y = (selector.y + selector.height / 2).toInt()
        color = getColorFromBitmap(selectedPoint.x.toFloat(), selectedPoint.y.toFloat())
        onColorSelected?.invoke(color)
        return true
    }

    private fun getColorFromBitmap(x: Float, y: Float): Int {
        return when {
            null == imageViewDrawable -> Color.TRANSPARENT
            else -> {
                val matrix = Matrix()
                // Inverting the image matrix maps view coordinates onto the drawable's own pixel
                // grid before sampling.
                imageView.imageMatrix.invert(matrix)
                val points = floatArrayOf(x, y)
                matrix.mapPoints(points)

                // Points on or beyond any edge, including exactly zero, and drawables that are not
                // bitmaps all yield transparent instead of reading a pixel.
                if (imageView.drawable == null ||
                        imageView.drawable !is BitmapDrawable ||
                        points[0] <= 0 ||
                        points[1] <= 0 ||
                        points[0] >= imageView.drawable.intrinsicWidth ||
                        points[1] >= imageView.drawable.intrinsicHeight
                ) return Color.TRANSPARENT

                invalidate()
                return (imageView.drawable as BitmapDrawable).bitmap.getPixel(points[0].toInt(), points[1].toInt())
            }
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
    }

    fun getColorHtml(): String {
        // The alpha byte is masked off and no '#' is added; for example 0xFF3366CC gives "3366CC".
        return String.format("%06X", color and 0x00ffffff)
    }

    fun getColorRGB(): IntArray {
        // Splits out red, green and blue; for example 0xFF3366CC gives [51, 102, 204].
        return intArrayOf(color shr 16 and 0xff, color shr 8 and 0xff, color shr 0 and 0xff)
    }
}
