/*
 * Binds each DeviceFile to a list row: folders show an icon, files show their number, and every
 * row shows its title. The row at currentPlayingIndex is drawn in the accent colour, and tapping
 * any row passes its DeviceFile to the callback given to the constructor.
 */
package com.evnovio.kp686c.adapter

import android.view.View

import com.evnovio.kp686c.R
import com.evnovio.kp686c.entity.DeviceFile
import com.evnovio.kutil.widget.SimpleAdapter
import com.evnovio.kutil.widget.SimpleHolder

import kotlinx.android.synthetic.main.item_usb_folder.view.*
import org.jetbrains.anko.setTextColorResource

/**
 * 用于显示KP686C文件列表的适配器
 */
class UsbFileAdapter(private val itemClick: (DeviceFile) -> Unit) :
        SimpleAdapter<DeviceFile>(R.layout.item_usb_folder, arrayListOf()) {

	/**
	 * The default -1 matches no position, so no row is highlighted; setting it does not redraw
	 * rows that are already bound.
	 */
	var currentPlayingIndex: Int = -1

	override fun bindData(holder: SimpleHolder, position: Int, data: DeviceFile) {
		// The divider is hidden only above the first row.
		holder.itemView.div.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE

		holder.itemView.imgFolder.visibility =
				if (data.isFolder) View.VISIBLE else View.INVISIBLE

		holder.itemView.tvIndex.visibility = if (data.isFolder) View.INVISIBLE else View.VISIBLE
		holder.itemView.tvIndex.text = data.num.toString()

		// Empty or whitespace-only titles are shown as "NO NAME".
		holder.itemView.tvTitle.text = data.title.takeIf { it.isNotBlank() } ?: "NO NAME"

		holder.itemView.setOnClickListener { itemClick(data) }

		if (currentPlayingIndex == position) {//当前播放的目录
			holder.itemView.tvIndex.setTextColorResource(R.color.colorAccent)
			holder.itemView.tvTitle.setTextColorResource(R.color.colorAccent)
		} else {
			// Both branches set a colour so that a recycled row does not keep the accent colour
			// from its earlier position.
			holder.itemView.tvIndex.setTextColorResource(R.color.t)
			holder.itemView.tvTitle.setTextColorResource(R.color.t)
		}
	}
}
