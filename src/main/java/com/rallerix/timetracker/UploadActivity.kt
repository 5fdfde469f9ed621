/*
 * Runs one capture-and-recognise cycle. On creation it opens the camera, which writes a photo to a
 * new file; a successful result is compressed and uploaded. The server is then asked to detect a
 * face in the uploaded image, and then to find a matching face in the configured list. Each step
 * starts from requestSuccess when the previous step's response arrives, all through the shared
 * mApi client, whose listener is this activity. Fields such as localKey, currentImageName,
 * imageFace and currentFaceId carry values between steps and let requestFailed resend the step
 * that failed. A match fills employeeIdentify and shows the user panel, which opens
 * TimeInActivity; every retry path starts a fresh instance of this activity and finishes this one.
 */
package com.rallerix.timetracker

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.github.jlmd.animatedcircleloadingview.AnimatedCircleLoadingView
import com.squareup.picasso.Picasso
import com.rallerix.timetracker.api.ApiClient
import com.rallerix.timetracker.api.ApiConstant
import com.rallerix.timetracker.api.ApiRequest
import com.rallerix.timetracker.api.ApiResponse
import com.rallerix.timetracker.models.pojo.Attendance
import com.rallerix.timetracker.models.pojo.Employee
import com.rallerix.timetracker.utilities.CameraUtility
import com.rallerix.timetracker.utilities.MiscUtility
import com.wang.avi.AVLoadingIndicatorView
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import org.json.JSONException

/**
 * Implements ResponseListener so that the responses to the upload, detect and identify requests
 * sent through mApi come back to requestSuccess or requestFailed, told apart by the action code.
 */
class UploadActivity : BaseActivity(), View.OnClickListener, ApiClient.ResponseListener {

    /**
     * Request code passed to startActivityForResult; onActivityResult ignores results that carry
     * any other code.
     */
    internal val REQUEST_IMAGE_CAPTURE = 1
    internal val TIME_OUT = 10000
    /**
     * Prefix joined to the employee's profImage for thumbnails; setCurrentImageProfURL replaces it
     * in onCreate according to the company preference.
     */
    var currentImageProfURL = "http://timetracker.example"
    /**
     * Filled from the optional "fullpath" field of the identify response and used as the thumbnail
     * for companies not listed in identifySuccess.
     */
    var currentImageURLFullPath: String = ""

    internal lateinit var txtStatus: TextView
    internal lateinit var imgView: ImageView
    internal lateinit var imgProf: ImageView
    internal lateinit var txtName: TextView
    internal var TAG: String = "FACE SDK:"
    internal lateinit var btnReload: Button
    internal lateinit var layoutButtons: LinearLayout
    internal lateinit var layoutUser: RelativeLayout
    internal lateinit var layoutLoading: RelativeLayout

    internal lateinit var circleLoadingView: AnimatedCircleLoadingView
    internal lateinit var avi: AVLoadingIndicatorView
    /**
     * Assigned only after a successful identify response, so as a lateinit it must be set before
     * its name is shown or it is passed to TimeInActivity.
     */
    internal lateinit var employeeIdentify: Employee
    /**
     * Image name last passed to detectFace, kept so a failed detect request can be resent with the
     * same name.
     */
    internal lateinit var imageFace: String
    /**
     * Set to true only when the identify response reports SUCCESS and echoes the current localKey;
     * loadDone and the circle animation listener branch on it.
     */
    internal var isIdentified: Boolean = false
    /**
     * Face id from the last successful detect response, reused when a failed identify request is
     * resent.
     */
    var currentFaceId: String = ""
    /**
     * Failure text that loadDone shows in its failure branch.
     */
    var errorMessage: String = ""

    /**
     * Path of the photo: set in useCamera before the camera opens, then replaced by the compressed
     * file's path in onActivityResult before uploadPicture reads it.
     */
    internal lateinit var filePath: String
    /**
     * Random 10-character key, renewed in useCamera, in onActivityResult and in each identifyFace
     * call. The value last sent as uniqueKey must come back in the identify response for the match
     * to be accepted.
     */
    var localKey: String = ""
    var currentImageName: String = ""
    /**
     * Face list id from preferences; it is sent with identify requests and also selects the large
     * or normal detect request.
     */
    internal lateinit var listId: String
    lateinit var profileURL: String

    private fun setupActionBar() {
        // The !! calls throw if the activity has no action bar; the custom logo layout replaces
        // the title.
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setCustomView(R.layout.layout_logo)
        supportActionBar!!.title = ""
        supportActionBar!!.setDisplayUseLogoEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    private fun initializeViews() {
        val type = Typeface.createFromAsset(assets, "fonts/walkway.ttf")
        layoutUser = findViewById<RelativeLayout>(R.id.layout_user)
        layoutButtons = findViewById<LinearLayout>(R.id.layout_buttons)
        avi = findViewById<AVLoadingIndicatorView>(R.id.avi)
        txtStatus = findViewById<TextView>(R.id.txt_status)
        layoutLoading = findViewById<RelativeLayout>(R.id.layout_progress)
        imgView = findViewById<ImageView>(R.id.imgView)
        imgProf = findViewById<ImageView>(R.id.img_prof)
        txtName = findViewById<TextView>(R.id.txt_name)
        val btnRetake = findViewById<Button>(R.id.btn_retake)
        val btnUpload = findViewById<Button>(R.id.btn_upload)


        // Both panels start hidden: the progress panel appears when an upload starts, the user
        // panel only after a match.
        layoutUser.visibility = View.INVISIBLE
        layoutLoading.visibility = View.INVISIBLE
        txtStatus.typeface = type
        txtName.typeface = type

        txtName.setOnClickListener(this)
        imgProf.setOnClickListener(this)
        btnRetake.setOnClickListener(this)
        btnUpload.setOnClickListener(this)
        btnReload = findViewById<Button>(R.id.btn_reload)
        btnReload.visibility = View.INVISIBLE
        btnReload.setOnClickListener(this)

        circleLoadingView = findViewById<AnimatedCircleLoadingView>(R.id.circle_loading_view)

        // Runs when the circle animation ends. It ignores the success argument and branches on
        // isIdentified, showing the same panels as loadDone, but it also reports a timestamp with
        // a reason before restarting.
        circleLoadingView.setAnimationListener { success ->
            if (isIdentified) {//Is identified
                //Load Layout User
                val scaleShow = ScaleAnimation(0f, 1f, 0f, 1f, layoutUser.pivotX, layoutUser.pivotY)
                scaleShow.duration = 200
                layoutUser.startAnimation(scaleShow)
                layoutUser.visibility = View.VISIBLE
                circleLoadingView.visibility = View.INVISIBLE
                txtStatus.text = "Not " + this.employeeIdentify.name + "? Try Again"

                // setOnClickListener replaces any earlier listener on the status text, so only the
                // latest retry action responds to a tap.
                txtStatus.setOnClickListener {
                    sendTimestamp("Misidentification")
                    tryAgain()
                }

            } else { //Failed
                circleLoadingView.visibility = View.INVISIBLE
                btnReload.visibility = View.VISIBLE

                val currentAlpha = AlphaAnimation(0.0f, 1.0f)
                currentAlpha.duration = 100
                btnReload.animation = currentAlpha

                txtStatus.text = "Face Not Registered! Try Again"

                txtStatus.setOnClickListener {
                    sendTimestamp("Face Not Registered")
                    tryAgain()
                }
            }
        }
    }

    /**
     * Hides the buttons and shows the progress panel, then sends the photo file under the fixed
     * name original.jpg. The UPLOAD response supplies img_name, which starts detection. The upload
     * button and the upload retry also call this.
     */
    private fun uploadPicture() {
        layoutButtons.visibility = View.GONE
        layoutLoading.visibility = View.VISIBLE
        txtStatus.text = "Uploading..."
        avi.show()
        val mFile = File(filePath)
        val params = HashMap<String, Any>()
        params["name"] = "original.jpg"
        try {
            params["file"] = mFile
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        // Each step sets its company-specific URL on mApi just before it sends.
        mApi.setUploadURL(preferences.company)//Dynamic URL
        mApi.sendRequest(params, ApiRequest.UPLOAD)
    }

    /**
     * Stores the name in imageFace first so requestFailed can resend detection for the same
     * uploaded image.
     */
    private fun detectFace(imageName: String) {
        txtStatus.text = "Detecting..."
        imageFace = imageName
        avi.show()
        val params = HashMap<String, String>()
        params["imageUrl"] = ApiConstant.IMAGE_URL
        params["imageName"] = imageName
        mApi.setDetectURL(preferences.company)//Dynamic URL
        // The two listed list ids go through sendLargeRequest and every other id through
        // sendRequest; both pass the DETECT type, so the response takes the same branch either
        // way.
        when(listId) {
            "bwmfg", "bwtrack3r" -> mApi.sendLargeRequest(params, ApiRequest.DETECT)//LARGE REQUEST
            else -> mApi.sendRequest(params, ApiRequest.DETECT)
        }

    }

    /**
     * A new localKey is drawn on every call, including retries, so a response to an earlier
     * identify call echoes an old key and is rejected in requestSuccess with "Invalid Key! Try
     * Again!".
     */
    private fun identifyFace(faceId: String) {
        this.txtStatus.text = "Identifying..."
        avi.show()
        localKey = MiscUtility.getRandomString(10)
        val params = HashMap<String, String>()
        params["faceId"] = faceId
        params["faceListId"] = listId
        params["act"] = ApiConstant.ACT_FIND_SIMILAR_FACE
        params["uniqueKey"] = localKey
        params["img_name"] = currentImageName
        mApi.setBaseURL(preferences.company)//Dynamic URL
        mApi.sendRequest(params)
    }

    /**
     * Colours the progress panel for success and picks the thumbnail. For the three listed
     * companies it is the prefix plus profImage; for example, a prefix ending in "/" plus "a.jpg"
     * gives ".../a.jpg". All other companies use the response's fullpath. The URL is kept in
     * profileURL for openTimeIn, and Picasso shows the placeholder while it loads.
     */
    private fun identifySuccess() {
        layoutLoading.setBackgroundColor(ContextCompat.getColor(this, R.color.successIdentify))
        val thumbnailURL = when (preferences.company) {
            "sids" -> currentImageProfURL + this.employeeIdentify.profImage
            "parkin" -> currentImageProfURL + this.employeeIdentify.profImage
            "nice" -> currentImageProfURL + this.employeeIdentify.profImage
            else -> this.currentImageURLFullPath
        }
        this.profileURL = thumbnailURL
        Picasso.with(this)
                .load(profileURL)
                .placeholder(R.drawable.no_profile_icon)
                .into(this.imgProf)
        txtName.text = this.employeeIdentify.name

    }

    /**
     * Used when the detect status is not Success: fades the reload button in over 100 ms and
     * colours the progress panel for failure.
     */
    private fun showFaceFailed() {
        val currentAlpha = AlphaAnimation(0.0f, 1.0f)
        currentAlpha.duration = 100
        btnReload.animation = currentAlpha
        btnReload.visibility = View.VISIBLE

        layoutLoading.setBackgroundColor(ContextCompat.getColor(this, R.color.failedDetectColor))
    }

    private fun showIdentifyFailed() {
        layoutLoading.setBackgroundColor(ContextCompat.getColor(this, R.color.failedDetectColor))
    }

    /**
     * Passes the matched employee, the uploaded image name and the thumbnail URL to
     * TimeInActivity, then finishes so that Back does not return to this screen.
     */
    private fun openTimeIn() {
        val intent = Intent(this, TimeInActivity::class.java)
        intent.putExtra("employee", employeeIdentify)
        intent.putExtra("imageFace", imageFace)
        intent.putExtra("employeeThumbnail", this.profileURL)
        startActivity(intent)
        finish()
    }

    /**
     * Restarts instead of resetting fields: the new instance's onCreate opens the camera again
     * with every field at its initial value.
     */
    internal fun tryAgain() {

        val intent = Intent(this, UploadActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * If no app can handle image capture, nothing happens and the screen waits with no camera
     * open. EXTRA_OUTPUT makes the camera write the image to filePath, so onActivityResult reads
     * that file and not the returned intent data.
     */
    private fun useCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                localKey = MiscUtility.getRandomString(10)
                photoFile = CameraUtility.createImageFile(localKey)
                filePath = photoFile.absolutePath
                Log.d("ZZZZZ", photoFile.path)
            } catch (ex: IOException) {
                // Error occurred while creating the File: no photo can be taken, as on a cancel
                Log.d("ERROR", ex.toString())
                // With no file to write to, the activity closes, as it does when the capture is
                // cancelled.
                finish()
                return
            }

            // Set the output location only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile))
            }
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
        }
    }

    /**
     * Maps the company preference to a profile-image prefix, with a default for any other company;
     * onCreate calls it before any request is sent.
     */
    fun setCurrentImageProfURL() {
        currentImageProfURL = when (preferences.company) {
            "sids" -> ApiConstant.IMAGE_PROF_URL_SIDS
            "parkin" -> ApiConstant.IMAGE_PROF_URL_PARKIN
            "nice" -> ApiConstant.IMAGE_PROF_URL_NICE
            else -> ApiConstant.IMAGE_PROF_URL
        }
    }

    private fun setImage() {
        //Compress Image
        filePath = CameraUtility.compressAndGetPath(filePath, 30)
        // UPLOAD PICTURE TO SERVER TO GET A PATH AND IMAGE NAME. AND DETECT AND IDENTIFY
        uploadPicture()

        val imgFile = File(filePath)
        val imageUri = Uri.fromFile(imgFile)

        imgView.setImageURI(imageUri)
    }

    /**
     * Ends the identify step. On a match it scales the user panel from 0 to 1 over 200 ms around
     * its pivot; on failure it fades in the reload button and shows errorMessage. A tap on the
     * status text restarts in both cases.
     */
    private fun loadDone() {
        if (isIdentified) {//IDENTIFIED
            val cx = layoutUser.pivotX
            val cy = layoutUser.pivotY
            val scaleShow = ScaleAnimation(0f, 1f, 0f, 1f, cx, cy)
            scaleShow.duration = 200
            layoutUser.startAnimation(scaleShow)
            layoutUser.visibility = View.VISIBLE
            txtStatus.text = "Not " + this.employeeIdentify.name + "? Try Again"

            txtStatus.setOnClickListener {
                tryAgain()
            }

        } else { //Failed
            btnReload.visibility = View.VISIBLE

            val currentAlpha = AlphaAnimation(0.0f, 1.0f)
            currentAlpha.duration = 100
            btnReload.animation = currentAlpha


            txtStatus.text = errorMessage

            txtStatus.setOnClickListener {
                tryAgain()
            }
        }
    }

    /**
     * Dispatches on the action code: UPLOAD reads img_name and calls detectFace, DETECT calls
     * identifyFace when status is Success, and the final branch handles the identification result.
     * A JSONException in any branch is only printed, leaving the spinner and status text
     * unchanged.
     */
    override fun requestSuccess(action: Int, response: ApiResponse) {
        if (action == ApiRequest.UPLOAD.type) {
            try {
                this.currentImageName = response.jsonObject.getString("img_name")
                print(response)
                detectFace(this.currentImageName)

            } catch (e: JSONException) {
                e.printStackTrace()
            }

        } else if (action == ApiRequest.DETECT.type) {
            try {
                val status = response.jsonObject.getString("status")
                // matches needs the whole status to equal "Success", case-sensitively; the
                // identify branch instead expects "SUCCESS".
                if (status.matches(Regex("Success"))) {
                    val faceId = response.jsonObject.getString("faceId")
                    currentFaceId = faceId
                    Log.d(TAG, "FaceID" + faceId)
                    identifyFace(faceId)//CALL FOR IDENTIFY
                } else {
                    val message = response.jsonObject.getString("message")
                    txtStatus.text = message
                    showFaceFailed()
                    avi.hide()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        } else if (action == ApiRequest.IDENTIFY.type) {
            print("Identify")
        } else {//Custom Identify
            println(response)
            avi.hide()
            try {
                val status = response.jsonObject.getString("status")
                // optString lets a response without uniqueKey reach the key check without
                // throwing.
                val uniqueKey = response.jsonObject.optString("uniqueKey", "")
                if (status.matches(Regex("SUCCESS"))) {
                    // Accepts only a response carrying the key from the latest identifyFace call.
                    if (uniqueKey == localKey) {
                        this@UploadActivity.isIdentified = true
                        val userId = response.jsonObject.getString("user_id")
                        val imageFullpath = response.jsonObject.getString("image")
                        val hasData = response.jsonObject.getBoolean("has_data")
                        this.currentImageURLFullPath = response.jsonObject.optString("fullpath")

                        txtStatus.text = "Hi, $userId"
                        this@UploadActivity.employeeIdentify = Employee(userId, imageFullpath)

                        // SET ATTENDANCE IF HAS DATA
                        if (hasData) {
                            val dataObject = response.jsonObject.getJSONObject("data")
                            val timeIn = dataObject.getString("time_in")
                            val timeOut = dataObject.getString("time_out")
                            val breakOut = dataObject.getString("break_out")
                            val backToWork = dataObject.getString("back_to_work")
                            val attendance = Attendance(timeIn, timeOut, breakOut, backToWork)
                            employeeIdentify.attendance = attendance
                        }
                        identifySuccess()
                        loadDone()
                    }
                    else {
                        errorMessage = "Invalid Key! Try Again!"
                        circleLoadingView.stopFailure()
                        showIdentifyFailed()
                        loadDone()
                    }
                } else {
                    val message = response.jsonObject.getString("message")
                    errorMessage = message
                    circleLoadingView.stopFailure()
                    showIdentifyFailed()
                    loadDone()
                }
            }catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Each branch hides the spinner and makes a tap on the status text resend the failed step with
     * saved values: uploadPicture reuses filePath, detectFace reuses imageFace, and identifyFace
     * reuses currentFaceId but draws a new key.
     */
    override fun requestFailed(action: Int, errorMessage: String) {
        if (action == ApiRequest.UPLOAD.type) {
            avi.hide()

            txtStatus.text = "Connection Lost.\n Try Again. (Upload)"
            txtStatus.setOnClickListener {
                uploadPicture()
            }

        } else if (action == ApiRequest.DETECT.type) {
            avi.hide()

            txtStatus.text = "Connection Lost.\n Try Again. (Detect)"
            txtStatus.setOnClickListener {
                detectFace(this.imageFace)
            }

        } else if (action == ApiRequest.IDENTIFY.type) {
            print("Identify")
        } else {
            avi.hide()

            txtStatus.text = "Connection Lost.\n Try Again. (Identify)"
            txtStatus.setOnClickListener {
                identifyFace(this.currentFaceId)
            }
        }

    }

    /**
     * On success, a new localKey names the compressed copy, made at quality 30, which replaces
     * filePath before the upload and the preview. On cancel the activity closes; other result
     * codes leave the screen as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                localKey = MiscUtility.getRandomString(10)
                filePath = CameraUtility.compressAndGetPath(filePath, 30, localKey)
                // UPLOAD PICTURE TO SERVER TO GET A PATH AND IMAGE NAME. AND DETECT AND IDENTIFY
                uploadPicture()

                val imgFile = File(filePath)
                val imageUri = Uri.fromFile(imgFile)

                imgView.setImageURI(imageUri)
            } else if (resultCode == Activity.RESULT_CANCELED) {
                this@UploadActivity.finish()
            }
        }
    }

    /**
     * Order matters: the views are bound before any callback can touch them, the listener is
     * registered and listId and the prefix are set before useCamera starts the flow that ends in
     * requests.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_upload)
        setupActionBar()
        initializeViews()

        mApi.setResponseListener(this)
        this.listId = preferences.listId
        setCurrentImageProfURL()//URL SET TO THE CORRECT ONE
        useCamera()
    }

    /**
     * Reload and retake both restart the activity; upload resends the current filePath; tapping
     * the name or the picture opens TimeInActivity.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_reload -> tryAgain()

            R.id.btn_retake -> tryAgain()

            R.id.btn_upload -> {
                layoutButtons.visibility = View.GONE
                layoutLoading.visibility = View.VISIBLE
                uploadPicture()
            }
            R.id.img_prof -> openTimeIn()
            R.id.txt_name -> openTimeIn()
        }
    }
}
