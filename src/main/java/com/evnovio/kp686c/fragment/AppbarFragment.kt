/*
 * The back button hands off to the host activity's onBackPressed, and the title starts as the
 * activity's title. The setters write into the inflated view, so they work only between
 * onCreateView and onDestroyView; outside that span view!! throws. Both right buttons stay hidden
 * until a setter shows them.
 */
package com.evnovio.kp686c.fragment

import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.evnovio.kp686c.R
import kotlinx.android.synthetic.main.fragment_appbar.view.*

/**
 * A screen's top bar: back, the title (the screen's label unless set) and an optional right
 * button.
 */
class AppbarFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_appbar, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.tvAppbarBack.setOnClickListener { activity?.onBackPressed() }
        // With no host activity, the title is left empty.
        view.tvAppbarTitle.text = activity?.title
    }

    fun setTitle(@StringRes title: Int) = view!!.tvAppbarTitle.setText(title)

    fun setTitle(title: String) {
        view!!.tvAppbarTitle.text = title
    }

    // The text and image right buttons are separate views; each setter shows only its own and
    // never hides the other.
    fun setRightButton(text: String, click: () -> Unit) = view!!.tvAppbarRight.run {
        this.text = text
        visibility = View.VISIBLE
        setOnClickListener { click() }
    }

    fun setRightButtonImage(@DrawableRes image: Int, click: () -> Unit) = view!!.imgAppbarRight.run {
        setImageResource(image)
        visibility = View.VISIBLE
        setOnClickListener { click() }
    }
}
