package com.rallerix.timetracker

import android.content.Intent
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Shows a front camera preview and a randomly chosen object name. A capture writes a JPEG and
 * passes its path and the object name to UploadActivity.
 */
class CameraActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var cameraPreview: CameraPreview
    private var camera: Camera? = null
    internal lateinit var txtObject: TextView
    private val listObjects = arrayOf("Cup", "Fork", "Spoon", "Plate")
    private var currentObject: String? = null

    /**
     * A safe way to get an instance of the Camera object.
     */
    private val cameraInstance: Camera?
        get() {
            var c: Camera? = null
            try {
                // Camera.open throws when the camera is in use or absent. The exception is only
                // logged, and null is returned.
                c = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT) // attempt to get a Camera instance
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return c // returns null if camera is unavailable
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.camera_preview)
        iniViews()
        camera = cameraInstance
        // Without a front camera there is nothing to show or capture.
        if (camera == null) {
            finish()
            return
        }

        // create Preview view and add it to the preview frame
        cameraPreview = CameraPreview(this, this, camera!!)
        val preview = findViewById<FrameLayout>(R.id.camera_preview)
        preview.addView(cameraPreview)
    }

    private fun iniViews() {
        txtObject = findViewById(R.id.txt_objects)
        findViewById<Button>(R.id.btn_capture).setOnClickListener(this)
        txtObject.setOnClickListener(this)
        // Math.random() is in [0, 1), so i runs from 0 to 3 for four names. For example, 0.8 * 4 =
        // 3.2 becomes 3, which is "Plate".
        val i = (Math.random() * listObjects.size).toInt()
        currentObject = listObjects[i]
        txtObject.text = currentObject
    }

    /**
     * Media Capture call back function
     */
    private val pictureCallback = object : Camera.PictureCallback {
        // Runs once takePicture has the image data. If no file can be made or written, it returns
        // without uploading and keeps the camera open.
        override fun onPictureTaken(data: ByteArray, camera: Camera) {

            val pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE)
            if (pictureFile == null) {
                return
            }

            try {
                FileOutputStream(pictureFile).use { it.write(data) }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                return
            } catch (e: IOException) {
                e.printStackTrace()
                return
            }

            Log.d("FILE", pictureFile.path)
            gotoUpload(pictureFile.path)
            // The camera is released and the activity finished after UploadActivity starts, so
            // Back does not return to this preview.
            releaseCamera()
            finish()
        }
    }

    /**
     * Call Upload Activity from here
     */
    private fun gotoUpload(filePath: String?) {
        val intent = Intent(this, UploadActivity::class.java)
        intent.putExtra("filePath", filePath)
        // Extras are looked up by key, so the receiver must use these exact spellings.
        intent.putExtra("currentObbject", currentObject)
        startActivity(intent)
    }

    /**
     *  remove camera resource once capturing done
     */
    private fun releaseCamera() {
        if (camera != null) {
            camera!!.release()
            camera = null
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btn_capture) {
            camera!!.takePicture(null, null, pictureCallback)
        }

    }

    override fun onResume() {
        super.onResume()
        // Reopens the camera only when it was released. On first start, onCreate has already
        // opened it.
        if (camera == null) {
            camera = cameraInstance
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseCamera()
    }

    companion object {

        /**
         * Media Capture
         */
        val MEDIA_TYPE_IMAGE = 1
        val MEDIA_TYPE_VIDEO = 2

        /**
         *  For saving temporary media file
         */
        private fun getOutputMediaFileUri(type: Int): Uri {
            return Uri.fromFile(getOutputMediaFile(type))
        }

        /** Create a File for saving an image or video  */
        private fun getOutputMediaFile(type: Int): File? {
            var mediaFile: File? = null
            // To be safe, you should check that the SDCard is mounted
            // using Environment.getExternalStorageState() before doing this.
            val mediaStorageDir = File(
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "MyCameraApp")

            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                // A failed mkdirs gives null, which makes onPictureTaken return early.
                if (!mediaStorageDir.mkdirs()) {
                    Log.d("MyCameraApp", "failed to create directory")
                    return null
                }
            }

            // The name has one-second resolution, so two captures within the same second map to
            // the same file.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            // Any type other than MEDIA_TYPE_IMAGE or MEDIA_TYPE_VIDEO gives null.
            if (type == MEDIA_TYPE_IMAGE) {
                mediaFile = File(mediaStorageDir.path + File.separator + "IMG_" + timeStamp + ".jpg")
            } else if (type == MEDIA_TYPE_VIDEO) {
                mediaFile = File(mediaStorageDir.path + File.separator + "VID_" + timeStamp + ".mp4")
            } else {
                return null
            }

            return mediaFile
        }
    }
}
