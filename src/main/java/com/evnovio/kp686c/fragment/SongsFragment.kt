/*
 * Shows CoreService's music list in a RecyclerView that is built in code. The adapter is
 * registered with CoreService as a MusicUI when the view is created and removed in onDestroy. The
 * list is taken when the fragment is constructed. If CoreService has no instance then, an empty
 * list is used and never replaced.
 */
package com.evnovio.kp686c.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.evnovio.kp686c.CoreService
import com.evnovio.kp686c.R
import com.evnovio.kp686c.adapter.SongsAdapter
import com.evnovio.kp686c.entity.Music

class SongsFragment : Fragment() {

    /**
     * The view is lazy because context!! needs an attached fragment. It is created once per
     * fragment instance, so every onCreateView returns this same view.
     */
    private val rvContent by lazy {
        RecyclerView(context!!).apply {
            layoutManager = LinearLayoutManager(context)
        }
    }

    /**
     * This is evaluated during construction, before any view exists.
     */
    private val musicList: ArrayList<Music> = CoreService.instance?.musicList ?: ArrayList()

    private val songsAdapter by lazy {
        SongsAdapter(musicList, getString(R.string.songs))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return rvContent
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rvContent.adapter = songsAdapter
        // CoreService pushes playback changes to the adapter through the MusicUI interface.
        CoreService.instance?.addMusicUI(songsAdapter)
    }

    override fun onDestroy() {
        super.onDestroy()
        CoreService.instance?.removeMusicUI(songsAdapter)
    }
}
