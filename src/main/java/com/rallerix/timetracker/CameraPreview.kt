/*
 * Attaches the Camera's preview to this surface through holder callbacks registered in init. Each
 * surface change stops the preview, turns it and starts it again through surfaceCreated.
 */
package com.rallerix.timetracker

import android.app.Activity
import android.content.Context
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.IOException

/**
 * Shows the camera's live preview, turned to match the activity's rotation.
 */
class CameraPreview(context: Context, private val activity: Activity, private val camera: Camera) :
    SurfaceView(context), SurfaceHolder.Callback {

    init {
        holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            camera.setPreviewDisplay(holder)
            camera.startPreview()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // With no surface there is nothing to restart.
        if (holder.surface == null) return
        camera.stopPreview()
        // Display rotation index r gives (90 - 90r + 360) % 360, so 0 → 90, 1 → 0, 2 → 270 and 3 →
        // 180.
        camera.setDisplayOrientation((90 - activity.windowManager.defaultDisplay.rotation * 90 + 360) % 360)
        surfaceCreated(holder)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }
}
