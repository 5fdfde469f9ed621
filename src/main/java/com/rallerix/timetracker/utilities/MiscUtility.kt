package com.rallerix.timetracker.utilities

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object MiscUtility {
    private const val CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    /**
     * Hides the soft keyboard of the focused view, if any.
     */
    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Random letters and digits, e.g. a fresh key for each identify request.
     */
    fun getRandomString(length: Int): String =
        (1..length).map { CHARACTERS.random() }.joinToString("")
}
