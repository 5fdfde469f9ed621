/*
 * Runs the main screen of the time tracker: a pulsing clock with the current day, buttons that
 * record a timestamp and then open the upload screen or log out, and a report dialog that sends a
 * named description with an optional camera photo. onCreate builds the views, picks the branch
 * list for the logged-in account with getBranch, registers this activity as the API listener and
 * asks for permissions. The report flow runs showReport, then optionally useCamera,
 * onActivityResult and addImage, then sendReport. The photo's capture path is shared through
 * filePath and its encoded form through image64, and the answer arrives later in requestSuccess or
 * requestFailed.
 */
package com.rallerix.timetracker

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v7.app.ActionBar
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextClock
import android.widget.TextView

import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import com.squareup.picasso.Picasso
import com.rallerix.timetracker.api.ApiClient
import com.rallerix.timetracker.api.ApiConstant
import com.rallerix.timetracker.api.ApiResponse
import com.rallerix.timetracker.extensions.showToast
import com.rallerix.timetracker.utilities.CameraUtility
import com.rallerix.timetracker.utilities.Constant

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MainActivity : BaseActivity(), ApiClient.ResponseListener, AdapterView.OnItemSelectedListener {

    internal lateinit var txtDay: TextView
    internal lateinit var progressDialog: ProgressDialog

    lateinit var mName: String
    lateinit var mDescription: String
    var mStoreBranch: String? = ""

    lateinit var etName: EditText
    lateinit var etDescription: EditText
    lateinit var image: ImageView
    lateinit var imageClose: ImageView
    lateinit var imageLayout: RelativeLayout

    lateinit var mSpinnerStoreBranch : Spinner

    lateinit var dialogReport: DialogPlus

    lateinit var filePath: String

    var image64 : String = ""
    /**
     * String-array resource used for the spinner; it holds the fallback list until initializeViews
     * replaces it with the result of getBranch.
     */
    var currentBranch: Int = R.array.else_branch
    var hasImage = false

    companion object {
        private const val REQUEST_EXTERNAL_STORAGE: Int = 200
        private val PERMISSIONS_STORAGE = arrayOf("android.permission.READ_EXTERNAL_STORAGE",
                                          "android.permission.WRITE_EXTERNAL_STORAGE",
                                          "android.permission.CAMERA",
                                          "android.permission.READ_PHONE_STATE")

        /**
         * Asks for all four permissions in PERMISSIONS_STORAGE together when any one of them is
         * missing, so the user may be prompted again for ones already granted. The answer comes
         * back through onRequestPermissionsResult with request code 200.
         */
        fun verifyStoragePermissions(activity : Activity) {

            val WRITE_EXTERNAL_STORAGE_PERMISSION = ActivityCompat.checkSelfPermission(activity,
                    "android.permission.WRITE_EXTERNAL_STORAGE")

            val READ_EXTERNAL_STORAGE_PERMISSION = ActivityCompat.checkSelfPermission(activity,
                    "android.permission.READ_EXTERNAL_STORAGE")

            val CAMERA_PERMISSION = ActivityCompat.checkSelfPermission(activity,
                    "android.permission.CAMERA")

            val PHONE_PERMISSION = ActivityCompat.checkSelfPermission(activity,
                    "android.permission.READ_PHONE_STATE")

            if (WRITE_EXTERNAL_STORAGE_PERMISSION != PackageManager.PERMISSION_GRANTED ||
                    READ_EXTERNAL_STORAGE_PERMISSION != PackageManager.PERMISSION_GRANTED ||
                    CAMERA_PERMISSION != PackageManager.PERMISSION_GRANTED ||
                    PHONE_PERMISSION != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(activity,
                        PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Builds the text from two formats in the default locale: the full weekday name, then the full
     * month name, a two-digit day and a four-digit year, joined by a comma.
     */
    private fun getDate(): String {
        val dateFormatDay = SimpleDateFormat("EEEE", Locale.getDefault())
        val dateFormat = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
        val cal = Calendar.getInstance()
        val day: String = dateFormatDay.format(cal.time)
        val date: String = dateFormat.format(cal.time)
        return "$day, $date"
    }

    /**
     * Sets up a custom logo view and then hides the bar. Each !! throws if the theme gives this
     * activity no action bar.
     */
    private fun setupActionBar() {
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setCustomView(R.layout.layout_logo)
        supportActionBar!!.title = ""
        supportActionBar!!.setDisplayUseLogoEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.hide()
    }

    private fun initializeViews() {
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Uploading...")
        progressDialog.setCancelable(false)
        val txtPowered = findViewById<TextView>(R.id.txt_powered)
        val appVersion = findViewById<TextView>(R.id.app_version)
        val storeName = findViewById<TextView>(R.id.store_name)
        val btnCompare = findViewById<Button>(R.id.btn_compare)
        val layoutLogout = findViewById<LinearLayout>(R.id.layout_logout)
        val txtLogout = findViewById<TextView>(R.id.txt_logout)
        val imgInfo = findViewById<ImageView>(R.id.img_info)
        val imgReport = findViewById<ImageView>(R.id.img_report)
        // The timestamp call comes first so the event is sent before the upload screen takes over.
        btnCompare.setOnClickListener {
            sendTimestamp("face detection")
            val intent = Intent(this, UploadActivity::class.java)
            startActivity(intent)
        }
        layoutLogout.setOnClickListener {
            sendTimestamp("logout")
            gotoLogin()
        }
        imgInfo.setOnClickListener {
            showInfo()
        }
        imgReport.setOnClickListener{
            showReport()
        }
        val clock = findViewById<TextClock>(R.id.txtClock)
        txtDay = findViewById<TextView>(R.id.txtDay)
        txtDay.text = getDate()
        val font: Typeface = Typeface.createFromAsset(assets, "fonts/big_noodle_titling.ttf")
        val font_walkway: Typeface = Typeface.createFromAsset(assets, "fonts/walkway.ttf")
        storeName.typeface = font_walkway
        storeName.text = preferences.prefName
        appVersion.text = "v" + currentVersion
        clock.typeface = font
        txtDay.typeface = font_walkway
        appVersion.typeface = font_walkway
        txtLogout.typeface = font_walkway
        btnCompare.typeface = font_walkway
        // Alpha goes from 0.5 to 1.0 over 500 ms and then reverses without end, so the clock dims
        // and brightens once about every second.
        val blink = AlphaAnimation(0.5f, 1.0f)
        blink.duration = 500
        blink.startOffset = 20
        blink.repeatMode = Animation.REVERSE
        blink.repeatCount = Animation.INFINITE
        clock.startAnimation(blink)

        // Read once here, so a change to listId only takes effect when the activity is created
        // again.
        currentBranch = getBranch()
    }

    /**
     * Clears the login flag and the company used as the API base URL in sendReport, then replaces
     * this screen with the login screen.
     */
    private fun gotoLogin() {
        preferences.isLogged = false
        preferences.company = ""
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * super already finishes the activity, and gotoLogin then also logs the user out, so Back
     * always ends the session.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        gotoLogin()
    }

    private fun showInfo() {
        BottomSheetFragment().show(this)
    }

    /**
     * Each call builds a new dialog and rebinds the lateinit view fields. removeImage, addImage
     * and sendReport use those fields, so they throw if they run before this method has run once.
     */
    private fun showReport() {
        dialogReport = DialogPlus.newDialog(this)
            .setContentHolder(ViewHolder(R.layout.dialog_report))
            .setCancelable(true)
            .setGravity(Gravity.CENTER)
            .create()
        // A new dialog starts without a photo.
        image64 = ""

        var holderView = dialogReport.holderView

        etName = holderView.findViewById(R.id.etName)
        etDescription = holderView.findViewById(R.id.etShortDescription)
        image = holderView.findViewById(R.id.image)
        imageClose = holderView.findViewById(R.id.img_close)
        imageLayout = holderView.findViewById(R.id.imageLayout)

        imageClose.setOnClickListener {
            removeImage()
            hasImage = false
        }

        val btnSend = holderView.findViewById<Button>(R.id.btn_send)

        btnSend.setOnClickListener {
            sendReport()
        }

        val btnUpload = holderView.findViewById<Button>(R.id.btn_upload)

        btnUpload.setOnClickListener {
            useCamera()
        }

        val adapter: ArrayAdapter<CharSequence> = ArrayAdapter.createFromResource(this, currentBranch, R.layout.spinner_item)
        mSpinnerStoreBranch = holderView.findViewById(R.id.spinnerStoreBranch)
        mSpinnerStoreBranch.adapter = adapter
        mSpinnerStoreBranch.onItemSelectedListener = this

        dialogReport.show()
    }

    /**
     * Hides the preview and clears the encoded photo, so a later send carries an empty image
     * field.
     */
    fun removeImage() {
        image.setImageBitmap(null)
        imageLayout.visibility = View.INVISIBLE
        image64 = ""
    }

    /**
     * Reads the text fields at send time, so whatever the user last typed is sent. The dialog
     * closes as soon as the request is issued, and the result only shows later as a toast from
     * requestSuccess or requestFailed.
     */
    private fun sendReport() {
        mName = etName.text.toString()
        mDescription = etDescription.text.toString()

        if (hasAllInputs()) {
            var hash = HashMap<String, String>()
            hash["name"] = mName
            // The branch is taken from the spinner's current item here and not from the selection
            // callbacks.
            hash["store"] = mSpinnerStoreBranch.selectedItem.toString()
            hash["store_name"] = preferences.prefName
            hash["short_description"] = mDescription
            hash["version"] = currentVersion
            hash["device_id"] = deviceId
            // This stays "" unless addImage has run since the dialog was shown and its photo kept.
            hash["image"] = image64
            hash["act"] = ApiConstant.ACT_EMAIL_REPORTING
            // The base URL is set again before every send because the company preference can
            // change when the user logs out and back in.
            mApi.setBaseURL(preferences.company)
            mApi.sendRequest(hash)

            closeDialogReport()
        } else { showToast("Kindly fill-up all the forms.") }
    }

    /**
     * An empty pattern matches only an empty input, so this is true when both fields hold at least
     * one character. Text made only of spaces still counts as filled.
     */
    fun hasAllInputs():Boolean{
        if (!"".toRegex().matches(mName))
        {
            if (!"".toRegex().matches(mDescription))
            {
                return true
            }
        }
        return false
    }

    fun closeDialogReport(){
        showToast("Sending . . .")
        dialogReport.dismiss()
    }

    /**
     * Maps the account's list id to the string-array resource that fills the branch spinner. An
     * unknown or missing id falls back to else_branch.
     */
    private fun getBranch(): Int{
        when (preferences.listId) {
            "sid_hq" -> return R.array.sid_malaysia_branch
            "houseofcbuk" -> return R.array.house_of_cb_uk_branch
            "houseofcb_au" -> return R.array.house_of_cb_au_branch
            "topshop_uk" -> return R.array.topshop_uk_branch
            "topshop_au" -> return R.array.topshop_au_branch
            "gravy_baby_my" -> return R.array.gravy_baby_my_branch
            "bwmfg" -> return R.array.bw_branch
            "rallerix" -> return R.array.rallerix_branch
            else -> return R.array.else_branch
        }
    }

    /**
     * If no app can handle the capture intent, nothing happens. If the image file cannot be
     * created, the IOException is logged and the camera is not launched. filePath is set before
     * launch because addImage reads it when the result comes back.
     */
    private fun useCamera(){
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = CameraUtility.createImageFile()
                filePath = photoFile.getAbsolutePath()
                Log.d("ZZZZZ", photoFile.getPath())
            } catch (ex: IOException) {
                Log.d("ERROR", ex.toString())
                return
            }


            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))
            }

            startActivityForResult(takePictureIntent, Constant.REQUEST_IMAGE_CAPTURE)
        }
    }

    /**
     * The photo is encoded from the original capture before filePath is overwritten, so image64
     * holds the uncompressed file's data while the preview shows the file returned by
     * compressAndGetPath.
     */
    fun addImage(){

        image64 = CameraUtility.convertToBase64(filePath, 30)

        filePath = CameraUtility.compressAndGetPath(filePath, 30)

        Picasso.with(this).load(filePath).into(image)
        val imageUri = Uri.fromFile(File(filePath))

        imageLayout.visibility = View.VISIBLE
        image.setImageURI(imageUri)
        hasImage = true
    }

    /**
     * Results with other request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == Constant.REQUEST_IMAGE_CAPTURE) {
            // A cancelled capture leaves the dialog as it was.
            if (resultCode == Activity.RESULT_OK) {
                addImage()
            }
        }
    }

    /**
     * The toast depends on the action carried in the response, not on the action parameter.
     */
    override fun requestSuccess(action: Int, response: ApiResponse) {

        if (response.getAction() == ApiConstant.ACT_EMAIL_REPORTING) {
            showToast("Report Sent!")
        }
    }

    /**
     * Every failure shows the same connectivity message, whatever errorMessage says.
     */
    override fun requestFailed(action: Int, errorMessage: String) {
        showToast("Connection Failed! Kindly check your Internet Connection.")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        when (requestCode) {
            REQUEST_EXTERNAL_STORAGE -> {
                // An interrupted request delivers empty results
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return
            }
            else -> {
            }
        }
    }

    /**
     * The login item logs the user out, and the item is still passed on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_login) {
            gotoLogin()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * The content view must be set before setupActionBar and initializeViews look up their views,
     * and the listener is registered before any request can be sent from the report dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setupActionBar()
        initializeViews()
        mApi.setResponseListener(this)
        verifyStoragePermissions(this)

        // Empty VM policy so file:// URIs can be handed to the camera app
        val builder: StrictMode.VmPolicy.Builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
    }

    /**
     * Refreshes the day text so it is correct when the screen comes back after midnight.
     */
    override fun onResume() {
        super.onResume()
        txtDay.text = getDate()
    }

    /**
     * Nothing is kept here because sendReport reads the spinner's selected item directly.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
