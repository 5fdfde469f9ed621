/*
 * Extension helpers on Context that show a Toast message and return the current Unix time in
 * seconds.
 */
package com.rallerix.timetracker.extensions

import android.content.Context
import android.widget.Toast

fun Context.showToast(message: String, length: Int) =
    Toast.makeText(this, message, length).show()

fun Context.showToast(message: String) =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

/**
 * Integer division drops milliseconds, so 1700000000999 ms becomes "1700000000".
 */
fun Context.getTimeStamp(): String = (System.currentTimeMillis() / 1000).toString()
