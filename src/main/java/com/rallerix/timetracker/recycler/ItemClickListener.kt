/*
 * Callback that gets the clicked view, its adapter position and whether the press was long.
 */
package com.rallerix.timetracker.recycler

import android.view.View

interface ItemClickListener {
    fun OnClick(view: View,position:Int,isLongClick:Boolean)
}
