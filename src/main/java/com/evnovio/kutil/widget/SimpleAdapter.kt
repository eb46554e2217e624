/*
 * Subclasses write only bindData. Rows are counted and indexed straight from dataList, which
 * callers change directly and must then notify. Every row uses the same layout.
 */
package com.evnovio.kutil.widget

import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

/**
 * A RecyclerView adapter that shows each item of dataList in a row inflated from layoutRes.
 */
abstract class SimpleAdapter<T>(@LayoutRes private val layoutRes: Int, val dataList: ArrayList<T>) :
        RecyclerView.Adapter<SimpleHolder>() {

    abstract fun bindData(holder: SimpleHolder, position: Int, data: T)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            SimpleHolder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false))

    /**
     * The position indexes dataList directly, so a list changed without a notify can make it out
     * of range.
     */
    override fun onBindViewHolder(holder: SimpleHolder, position: Int) = bindData(holder, position, dataList[position])

    override fun getItemCount() = dataList.size
}
