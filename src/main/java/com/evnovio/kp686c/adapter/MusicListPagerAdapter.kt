/*
 * Maps page 0 to SongsFragment, page 1 to the artists page and page 2 to the albums page, through
 * GroupFragment's albums flag.
 */
package com.evnovio.kp686c.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.evnovio.kp686c.fragment.GroupFragment
import com.evnovio.kp686c.fragment.SongsFragment

/**
 * The songs, artists and albums pages.
 */
class MusicListPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
    override fun getItem(position: Int): Fragment =
            if (position == 0) SongsFragment() else GroupFragment.newInstance(position == 2)

    override fun getCount() = 3
}
