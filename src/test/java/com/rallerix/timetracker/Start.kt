/*
 * Resolves the launcher intent's activity class by name and builds it. It then walks the window's
 * visible views and prints one text line for each field, label or clickable control.
 */
package com.rallerix.timetracker

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: does what tapping the app icon does, then prints the screen. Not in the default test
 * run; README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        println("${app.javaClass.simpleName} started ${activity.javaClass.simpleName}")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        // A hidden view hides its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // EditTexts print as <hint: text>, clickable labels in parentheses and plain labels bare.
        // Empty TextViews and other views print only when clickable, by class and id name.
        when (view) {
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
            is EditText -> println("<${view.hint}: ${view.text}>")
            is TextView -> if (view.text.isEmpty()) control(view) else if (view.isClickable) println("(${view.text})") else println(view.text)
            else -> control(view)
        }
    }

    private fun control(view: View) {
        if (view.isClickable) println("(${view.javaClass.simpleName} ${view.resources.getResourceEntryName(view.id)})")
    }
}
