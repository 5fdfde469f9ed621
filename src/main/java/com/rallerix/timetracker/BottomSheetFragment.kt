/*
 * Shows a bottom-sheet dialog with the steps for face detection. onCreateDialog inflates
 * fragment_info, puts the step text into txt_info and applies the walkway font from assets to both
 * text views. The inflated view then becomes the content of the dialog the superclass created.
 * show(activity) is a shortcut that shows the sheet through the activity's support fragment
 * manager under a fixed tag.
 */
package com.rallerix.timetracker

import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.TextView

class BottomSheetFragment : BottomSheetDialogFragment() {

    private var mainView: View? = null

    /**
     * Each step starts with a bullet character, and the steps are separated by a blank line made
     * by "\n\n".
     */
    private val info =
        "\u2022 Click Face Detection and wait for the Camera to appear \n\n" +
                "\u2022 Make sure that your face shows on the screen \n\n" +
                "\u2022 Don't move just smile :) \n\n" +
                "\u2022 Blurred? Hit retry \n\n" +
                "\u2022 If your photo is clear, click Ok \n\n" +
                "\u2022 Wait until face is identified. \n\n" +
                "\u2022 Tap the photo after recognized."


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast holds because BottomSheetDialogFragment creates a BottomSheetDialog.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        mainView = View.inflate(context, R.layout.fragment_info, null)
        // context!! throws if the fragment is detached. createFromAsset throws if the font file is
        // missing from assets.
        val tf = Typeface.createFromAsset(context!!.getAssets(), "fonts/walkway.ttf")
        val txt_info = mainView!!.findViewById<TextView>(R.id.txt_info)
        val txt_instruction = mainView!!.findViewById<TextView>(R.id.txt_instruction)
        txt_info.text = info
        txt_info.typeface = tf
        txt_instruction.typeface = tf
        dialog.setContentView(mainView)
        return dialog
    }


    /**
     * call this attaching the Bottom sheet dialog to Activity
     * @param fragmentActivity activity whose fragment manager shows the dialog
     */
    fun show(fragmentActivity: FragmentActivity) {
        // The fixed TAG lets the fragment manager find this sheet later with findFragmentByTag.
        show(fragmentActivity.supportFragmentManager, TAG)
    }

    /**
     * tag for the fragment transaction
     */
    companion object {
        private val TAG = "MyBottomSheet"
    }

}
