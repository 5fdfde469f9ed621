/*
 * Shows one employee passed in through the launching intent and lets the user set that employee's
 * profile face from a new camera photo or a gallery image. onCreate sets up the action bar and
 * views, and tapping the camera layout opens a chooser that starts either the camera or the
 * gallery. onActivityResult compresses the chosen image, stores its path in filePath and calls
 * uploadPicture. When the upload succeeds, uploadPicture passes the returned image name to
 * assignFace, which shows the server copy if the server reports success. The shared blocking
 * dialog stays open across this two-request chain.
 */
package com.rallerix.timetracker

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.squareup.picasso.Picasso
import com.rallerix.timetracker.models.pojo.Employee
import com.rallerix.timetracker.utilities.CameraUtility

import cz.msebera.android.httpclient.Header

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

class ViewEmployeeActivity : AppCompatActivity() {

    /**
     * Request codes that onActivityResult uses to tell the camera result from the gallery result,
     * so the two values must stay different.
     */
    internal val REQUEST_IMAGE_CAPTURE = 1
    internal val PICK_IMAGE_REQUEST = 2
    /**
     * Base address for profile images: it prefixes the stored profile name in iniViews and the
     * newly assigned name in assignFace, and assignFace also sends it as imageUrl.
     */
    internal var IMAGE_URL = "https://app.example/mobile_app/timetracker/API/uploads/profile/"
    internal var IMAGE_UPLOAD = "https://app.example/mobile_app/timetracker/uploadPersistedFace.php"
    internal var ASSIGN_URL = "https://app.example/mobile_app/timetracker/API/createPersonFace.php"
    internal lateinit var imgProf: ImageView
    /**
     * Set by useCamera before the capture starts, then replaced in onActivityResult by the
     * compressed copy's path; uploadPicture reads it, so it must be assigned before any upload.
     */
    internal lateinit var filePath: String
    /**
     * Built once in iniViews and shown only while an upload and face assignment are in progress.
     */
    internal lateinit var dialog: Dialog
    internal lateinit var groupId: String
    internal var personId: String? = null
    internal var empId: String? = null
    internal lateinit var employee: Employee


    private fun setupActionBar() {
        // An empty title plus the up arrow; a tap on the arrow reaches onOptionsItemSelected as
        // android.R.id.home.
        supportActionBar!!.setTitle("")
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun iniViews() {

        Typeface.createFromAsset(assets, "fonts/walkway.ttf")
        val walkwayBold = Typeface.createFromAsset(assets, "fonts/walkway_bold.ttf")

        // The group id comes from stored preferences and is only sent later, in assignFace.
        groupId = Preferences(this).listId
        // The launching intent must carry an Employee under "employee", or this cast throws before
        // any view is set up.
        employee = intent.getSerializableExtra("employee") as Employee
        personId = employee.personId
        empId = employee.empId
        val profImage = employee.profImage
        val name = employee.name

        imgProf = findViewById<ImageView>(R.id.img_prof)

        // An empty profile name skips loading, so the view keeps whatever the layout gives it;
        // otherwise the placeholder shows until Picasso finishes.
        if (profImage != "") {
            Picasso.with(this).load(IMAGE_URL + profImage).placeholder(R.drawable.no_profile_icon).into(imgProf)
        }

        dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_custom)
        dialog.setCancelable(false)

        val layoutCamera = findViewById<LinearLayout>(R.id.layoutCamera)
        layoutCamera.setOnClickListener {
            openCameraDialog()
        }

        val txtEmployee = findViewById<TextView>(R.id.txt_employee)
        txtEmployee.text = name
        txtEmployee.typeface = walkwayBold

    }

    private fun useGallery() {

        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST)

    }

    private fun useCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // If no app can handle image capture, nothing is launched and the tap has no effect.
        if (cameraIntent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                // The path is saved before the camera starts so onActivityResult can find the
                // photo the camera writes through EXTRA_OUTPUT; on IOException the camera is not
                // launched.
                photoFile = CameraUtility.createImageFile()

                filePath = photoFile.absolutePath
            } catch (ex: IOException) {
                Log.d("ERROR", ex.toString())
                return
            }

            if (photoFile != null) {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))

            }

            startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE)
        }

    }

    private fun openCameraDialog() {

        val options = arrayOf<CharSequence>("Camera", "Gallery", "Cancel")

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Select")
        // The item index follows the options array, so 0 starts the camera, 1 the gallery, and 2
        // ("Cancel") matches no branch and only closes the list.
        builder.setItems(options, DialogInterface.OnClickListener { dialog, item ->
            when (item) {
                0 -> useCamera()
                1 -> useGallery()
            }

        })
        builder.show()

    }

    private fun uploadPicture() {

        // The dialog is not cancelable and is dismissed once the upload or the assignment fails,
        // or once assignFace's success handler has read a status.
        dialog.show()

        val file = File(filePath)
        val params = RequestParams()

        params.put("name", "original.jpg")
        try {
            // If the file is missing, the exception is only printed and the request is still
            // posted without a file part.
            params.put("file", file)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        val client = AsyncHttpClient()
        client.post(IMAGE_UPLOAD, params, object : JsonHttpResponseHandler() {

            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                super.onSuccess(statusCode, headers, response)
                try {
                    // The reply must hold "img_name"; a missing key raises JSONException, which
                    // closes the dialog and skips assignFace.
                    val imgName = response!!.getString("img_name")
                    assignFace(imgName)

                } catch (e: JSONException) {
                    e.printStackTrace()
                    dialog.dismiss()
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable) {
                super.onFailure(statusCode, headers, responseString, throwable)
                dialog.dismiss()
                // The JSON-error overload below also ends up here, passing the error JSON text or,
                // with no reply, the exception message.
                Toast.makeText(this@ViewEmployeeActivity, responseString, Toast.LENGTH_LONG).show()
            }

            // A JSON error reply, or no reply at all, comes here instead.
            override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable, errorResponse: JSONObject?) =
                    onFailure(statusCode, headers, errorResponse?.toString() ?: throwable.message, throwable)
        })

    }

    /**
     * Second request of the chain: it links the uploaded image name to the employee's person and
     * group ids on the server.
     */
    private fun assignFace(imageName: String) {

        val client = AsyncHttpClient()
        val params = RequestParams()

        params.put("imageName", imageName)
        params.put("groupId", groupId)
        params.put("personId", personId)
        params.put("imageUrl", IMAGE_URL)
        params.put("empId", empId)


        client.post(ASSIGN_URL, params, object : JsonHttpResponseHandler() {

            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                super.onSuccess(statusCode, headers, response)
                try {

                    val status = response!!.getString("status")
                    // matches() needs the whole status to equal "Success", so "success" or
                    // "Success." falls through to the "Face Not Detected" toast.
                    if (Regex("Success").matches(status)) {

                        Picasso.with(this@ViewEmployeeActivity).load(IMAGE_URL + imageName).into(imgProf)

                    } else {
                        Toast.makeText(this@ViewEmployeeActivity, "Face Not Detected", Toast.LENGTH_LONG).show()
                    }

                    // Runs for both status outcomes, so a readable status always closes the
                    // blocking dialog.
                    dialog.dismiss()

                } catch (e: JSONException) {
                    e.printStackTrace()
                    dialog.dismiss()
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable) {
                super.onFailure(statusCode, headers, responseString, throwable)
                dialog.dismiss()
                Toast.makeText(this@ViewEmployeeActivity, responseString, Toast.LENGTH_LONG).show()
            }

            // A JSON error reply, or no reply at all, comes here instead.
            override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable, errorResponse: JSONObject?) =
                    onFailure(statusCode, headers, errorResponse?.toString() ?: throwable.message, throwable)
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == REQUEST_IMAGE_CAPTURE) {

            if (resultCode == RESULT_OK) {

                // Quality 50 writes a compressed copy, and its path replaces filePath before
                // uploadPicture reads it.
                filePath = CameraUtility.compressAndGetPath(filePath, 50)
                uploadPicture()

                // The upload is asynchronous, so the local photo is shown at once while the upload
                // runs; the gallery branch shows nothing until assignFace succeeds.
                val uri = Uri.fromFile(File(filePath))
                imgProf.setImageURI(uri)

            }

        } else if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK) {

            // A gallery result carries the chosen content URI in data, which getPath turns into a
            // file path for compression.
            val uri = data!!.data
            val path: String = CameraUtility.getPath(this, uri)
            filePath = CameraUtility.compressAndGetPath(path, 50)
            uploadPicture()

        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {

                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first, because iniViews looks up its views with findViewById.
        setContentView(R.layout.activity_view_employee)

        setupActionBar()

        iniViews()
    }

}
