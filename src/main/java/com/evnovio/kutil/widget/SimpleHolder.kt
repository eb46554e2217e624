/*
 * Plain RecyclerView holder that only wraps the given row view.
 */
package com.evnovio.kutil.widget

import android.support.v7.widget.RecyclerView
import android.view.View

class SimpleHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
