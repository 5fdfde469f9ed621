/*
 * Binds a row's name text and profile image and sends both taps and long presses to one
 * ItemClickListener. A long press sets isLongClick to true.
 */
package com.rallerix.timetracker.recycler

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.rallerix.timetracker.R

class RecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
    View.OnClickListener,
    View.OnLongClickListener {
    var txtName: TextView = itemView.findViewById(R.id.txt_name)
    var imageView: ImageView = itemView.findViewById(R.id.img_prof)

    /**
     * setClickListener must run before the first tap, or reading this property throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var itemClickListener: ItemClickListener

    init {
        itemView.tag = itemView
        itemView.setOnClickListener(this)
        itemView.setOnLongClickListener(this)
    }

    fun setClickListener(itemClickListener: ItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    override fun onClick(view: View) {
        // adapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being removed or
        // the layout is still pending.
        itemClickListener.OnClick(view, adapterPosition,false)
    }

    override fun onLongClick(view: View): Boolean {
        itemClickListener.OnClick(view, adapterPosition,true)
        // Returning true consumes the long press, so no ordinary click fires after it.
        return true
    }
}
