package com.evnovio.kp686c.adapter

import com.evnovio.kp686c.R
import com.evnovio.kp686c.entity.Profile
import com.evnovio.kutil.widget.SimpleAdapter
import com.evnovio.kutil.widget.SimpleHolder
import kotlinx.android.synthetic.main.item_profile.view.*

/**
 * The profiles with the selected one highlighted; a tap selects it and calls changed.
 */
class ProfileAdapter(profiles: ArrayList<Profile>, private val changed: () -> Unit) :
        SimpleAdapter<Profile>(R.layout.item_profile, profiles) {

    /** The selected position, -1 for none. */
    var selection = -1
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun bindData(holder: SimpleHolder, position: Int, data: Profile) {
        holder.itemView.imgIcon.setImageResource(if (position == selection) data.iconSelected else data.icon)
        holder.itemView.tvName.text = data.name
        holder.itemView.setOnClickListener {
            selection = position
            changed()
        }
    }
}
