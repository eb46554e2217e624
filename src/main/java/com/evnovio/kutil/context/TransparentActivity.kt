/*
 * Subclasses must call super.onCreate, and their layouts are drawn behind the status bar, so they
 * must leave room for its height themselves.
 */
package com.evnovio.kutil.context

import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

/**
 * An activity that draws under a transparent status bar.
 */
open class TransparentActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // LAYOUT_STABLE keeps the reported insets steady while system bars show or hide.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
    }
}
