/*
 * Shows a list of Eq entries, one per string in the eq_hz_array resource, and reports adapter
 * edits through eqChangedListener. eqList is public so a caller can change entries; it should then
 * call notifyEQChanged so the rows redraw. The list is rebuilt each time the view is created.
 */
package com.evnovio.kp686c.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.evnovio.kp686c.R
import com.evnovio.kp686c.adapter.EqAdapter
import com.evnovio.kp686c.entity.Eq

class EqFragment : Fragment() {

    val eqList = ArrayList<Eq>()
    /**
     * The callback reads eqChangedListener when it fires, so a listener set after construction is
     * still used.
     */
    private val eqAdapter = EqAdapter(eqList) {
        eqChangedListener?.invoke()
    }

    var eqChangedListener: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_eq, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without clearing, a recreated view would append a second copy of every entry.
        eqList.clear()
        resources.getStringArray(R.array.eq_hz_array).forEach {
            eqList.add(Eq(it))
        }
        getView()!!.findViewById<RecyclerView>(R.id.rvContent).adapter = eqAdapter
    }

    fun notifyEQChanged() {
        eqAdapter.notifyDataSetChanged()
    }
}
