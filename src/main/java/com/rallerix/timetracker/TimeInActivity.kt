/*
 * Screen where the employee passed in the launching intent records one attendance action: clock
 * in, break, back to work or clock out. onCreate runs a fixed order: bind views, register this
 * activity as the API listener, pick the profile image URL, read the intent data, fill the break
 * drawables, then set button images from the employee's attendance status. A button click always
 * updates the overlay text and icon, but a request is sent only when the stored status allows that
 * action. The API callbacks then turn the overlay's status text into a tap target that either
 * closes the screen or hides the overlay for another try.
 */
package com.rallerix.timetracker

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextClock
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.rallerix.timetracker.api.ApiClient
import com.rallerix.timetracker.api.ApiConstant
import com.rallerix.timetracker.api.ApiResponse
import com.rallerix.timetracker.models.pojo.Employee
import com.wang.avi.AVLoadingIndicatorView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TimeInActivity : BaseActivity(), View.OnClickListener, ApiClient.ResponseListener {

    internal lateinit var employee: Employee
    internal lateinit var imgProf: ImageView
    internal lateinit var txtName: TextView
    internal lateinit var txtDay: TextView
    internal lateinit var btnTimein: ImageView
    internal lateinit var btnTimeout: ImageView
    internal lateinit var btnBreakin: ImageView
    internal lateinit var btnBreakout: ImageView
    internal lateinit var profileURL: String
    internal lateinit var imgClock: ImageView
    internal lateinit var imageFace: String
    internal lateinit var txtStatusName: TextView
    internal lateinit var avi: AVLoadingIndicatorView
    /**
     * Copied from the employee's attendance status in setButtonEnabled; onClick compares it
     * against the literal status names to decide whether a click may send a request.
     */
    internal lateinit var status: String
    internal lateinit var layoutUser: RelativeLayout
    internal lateinit var txtStatus: TextView
    internal lateinit var layoutLoading: RelativeLayout
    internal lateinit var txtClockType: TextView
    internal lateinit var txtRandomMessage: TextView
    internal lateinit var randomMessages: Array<String>
    internal lateinit var listId: String
    // Break button drawables: disabled, enabled, checked
    var currentBreakOut = ArrayList<Int>()

    /**
     * Rebuilt on each read from the current calendar: the full weekday name, a comma, then month
     * name, two-digit day and four-digit year, all in the default locale's language.
     */
    private val date: String
        get() {
            val day = SimpleDateFormat("EEEE", Locale.getDefault())
            val date = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
            val calendar = Calendar.getInstance()

            val dayOfTheWeek = day.format(calendar.getTime())
            val currentDate = date.format(calendar.getTime())

            return dayOfTheWeek + ", " + currentDate
        }
    /**
     * Starts at the default image URL; setCurrentImageProfURL may replace it according to the
     * company preference.
     */
    internal var currentImageProfURL = ApiConstant.IMAGE_PROF_URL
    internal val ACTION_URL = "http://company.example/accountspckg/en/timetracker_data/"


    private fun setupActionBar() {

        val actionBar = supportActionBar

        // The double-bang throws if the theme supplies no support action bar; the custom layout
        // replaces the title, which is also blanked.
        actionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        actionBar.setCustomView(R.layout.layout_logo)
        actionBar.title = ""
        actionBar.setDisplayUseLogoEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)

    }

    /**
     * Must run before setData and setButtonEnabled, because both write into the views bound here.
     */
    private fun iniViews() {
        val bnw_font = Typeface.createFromAsset(assets, "fonts/big_noodle_titling.ttf")
        val walkway = Typeface.createFromAsset(assets, "fonts/walkway.ttf")

        layoutUser = findViewById(R.id.layout_user)
        imgProf = findViewById(R.id.img_prof)
        txtName = findViewById(R.id.txt_name)
        txtStatusName = findViewById(R.id.txt_status_name)
        txtRandomMessage = findViewById(R.id.txt_random)
        val txtPowered = findViewById<TextView>(R.id.txt_powered)
        txtName.typeface = walkway
        txtRandomMessage.typeface = walkway
        txtStatusName.typeface = walkway
        txtPowered.typeface = walkway

        txtClockType = findViewById(R.id.txt_clock)
        txtClockType.typeface = bnw_font
        avi = findViewById(R.id.avi)
        txtStatus = findViewById(R.id.txt_status)
        layoutLoading = findViewById(R.id.layout_progress)
        txtStatus.typeface = walkway
        // The overlay starts hidden and appears only when sendAction starts a request.
        layoutLoading.visibility = View.INVISIBLE
        txtStatus.text = "Loading..."

        imgClock = findViewById(R.id.imgClock)
        btnTimein = findViewById(R.id.btn_timein)
        btnTimeout = findViewById(R.id.btn_timeout)
        btnBreakin = findViewById(R.id.btn_breakin)
        btnBreakout = findViewById(R.id.btn_breakout)
        btnTimein.setOnClickListener(this)
        btnTimeout.setOnClickListener(this)
        btnBreakin.setOnClickListener(this)
        btnBreakout.setOnClickListener(this)

        val clock = findViewById<TextClock>(R.id.txtClock)
        txtDay = findViewById(R.id.txtDay)
        txtDay.text = date
        clock.typeface = bnw_font
        txtDay.typeface = walkway

    }


    /**
     * Reads the employee, face image and thumbnail URL from the intent extras. The cast fails if
     * the employee extra is missing or of another type. listId is loaded from preferences here
     * because sendAction sends it as store_code.
     */
    private fun setData() {

        randomMessages = resources.getStringArray(R.array.array_messages)

        employee = intent.getSerializableExtra("employee") as Employee
        imageFace = intent.getStringExtra("imageFace")
        profileURL = intent.getStringExtra("employeeThumbnail")

        val name = employee.name
        listId = Preferences(this@TimeInActivity).listId

        Picasso.with(this@TimeInActivity).load(profileURL).placeholder(R.drawable.no_profile_icon).into(imgProf)
        txtName.text = "Name: " + name
    }

    /**
     * The status names the next action the employee may take. For "timeIn" only clock-in shows its
     * active image; "breakIn" makes clock-out and break active with clock-in checked; "breakOut"
     * leaves only back-to-work active; "timeOut" leaves only clock-out active; "finish" shows all
     * four as checked. Any other status leaves the layout's default images. currentBreakOut must
     * already hold three entries, so setPreferenceButton has to run first.
     */
    private fun setButtonEnabled() {
        status = employee.attendance.status

        when (status) {

            "timeIn" -> {
                // Math.random() is in [0, 1), so the index is 0 to max minus 1. For example, with
                // five messages and 0.93 the product is 4.65 and the index is 4. The array needs
                // at least one entry, otherwise index 0 is read from an empty array.
                val max = randomMessages.size
                val num = (Math.random() * max).toInt()
                txtRandomMessage.text = randomMessages[num]
                txtStatusName.text = "Status: Not yet Clock in"
                btnTimein.setImageResource(R.drawable.clock_in)
                btnTimeout.setImageResource(R.drawable.clock_out_disabled)
                btnBreakin.setImageResource(currentBreakOut[0])
                btnBreakout.setImageResource(R.drawable.back_to_work_disabled)
            }

            "breakIn" -> {
                txtStatusName.text = "Status: Already Clocked in"
                btnTimein.setImageResource(R.drawable.clock_in_checked)
                btnTimeout.setImageResource(R.drawable.clock_out)
                btnBreakin.setImageResource(currentBreakOut[1])
                btnBreakout.setImageResource(R.drawable.back_to_work_disabled)
            }
            "breakOut" -> {
                txtStatusName.text = "Status: Done taking a break?"
                btnTimein.setImageResource(R.drawable.clock_in_checked)
                btnTimeout.setImageResource(R.drawable.clock_out_disabled)
                btnBreakin.setImageResource(currentBreakOut[2])
                btnBreakout.setImageResource(R.drawable.back_to_work)
            }
            "timeOut" -> {
                txtStatusName.text = "Status: Ready to Clock Out"
                btnTimein.setImageResource(R.drawable.clock_in_checked)
                btnTimeout.setImageResource(R.drawable.clock_out)
                btnBreakin.setImageResource(currentBreakOut[2])
                btnBreakout.setImageResource(R.drawable.back_to_work_checked)
            }
            "finish" -> {
                txtStatusName.text = "Status: Your shift has ended"
                btnTimein.setImageResource(R.drawable.clock_in_checked)
                btnTimeout.setImageResource(R.drawable.clock_out_checked)
                btnBreakin.setImageResource(currentBreakOut[2])
                btnBreakout.setImageResource(R.drawable.back_to_work_checked)
            }
        }
    }

    /**
     * actionType is one of time_in, time_out, break_in or break_out. The loading overlay stays up
     * until requestSuccess or requestFailed answers.
     */
    private fun sendAction(actionType: String) {
        // Showing the overlay here is undone only through the response callbacks and retryAction.
        layoutLoading.visibility = View.VISIBLE
        // The employee's name is sent as the user id.
        val user_id = employee.name

        val params = HashMap<String, String>()
        params["user_id"] = user_id
        params["store_code"] = listId
        params["actionType"] = actionType
        params["act"] = ApiConstant.ACT_TIMETRACKER_ACTION
        params["image"] = imageFace
        params["device_id"] = deviceId

        Log.d("TIMEINACTIVITYLOG", params.toString())

        // The base URL is reset from the company preference on each send, right before the request
        // goes out.
        mApi.setBaseURL(preferences.company)
        mApi.sendRequest(params)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.admin, menu)
        return true
    }

    /**
     * The clock menu item opens MainActivity and closes this screen. The call still falls through
     * to super for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.action_clock) {
            val backToClock = Intent(this@TimeInActivity, MainActivity::class.java)
            startActivity(backToClock)
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The overlay text, caption and large icon change on every click, even when no request
     * follows. Each regex is a plain literal matched against the whole string, so the check
     * behaves like string equality. Clock-out is allowed from both "timeOut" and "breakIn", which
     * matches the two statuses where setButtonEnabled shows it active.
     */
    override fun onClick(v: View) {

        when (v.id) {
            R.id.btn_timein -> {
                imgClock.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.time_in))
                txtStatus.text = "Clocking in..."
                txtClockType.text = "Clock In"

                if (status.matches("timeIn".toRegex()))
                    sendAction("time_in")


            }
            R.id.btn_timeout -> {
                imgClock.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.time_out))
                txtStatus.text = "Clocking out..."
                txtClockType.text = "Clock Out"

                if (status.matches("timeOut".toRegex()) || status.matches("breakIn".toRegex()))
                    sendAction("time_out")

            }
            R.id.btn_breakin -> {
                // Uses the enabled break drawable, so the icon follows the company-specific set
                // chosen in setPreferenceButton.
                imgClock.setImageDrawable(ContextCompat.getDrawable(this, currentBreakOut[1]))
                txtStatus.text = "Taking Break..."
                txtClockType.text = "Break"

                if (status.matches("breakIn".toRegex()))
                    sendAction("break_in")
            }
            R.id.btn_breakout -> {
                imgClock.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.break_out))
                txtStatus.text = "Back to work..."
                txtClockType.text = "Back to Work"

                if (status.matches("breakOut".toRegex()))
                    sendAction("break_out")

            }
        }
    }

    /**
     * Appends the disabled, enabled and checked drawables in that order, which setButtonEnabled
     * and onClick read by index 0, 1 and 2. The "sids" company gets the out-for-break set and
     * every other company gets the break-in set. Each call appends three more entries, so only the
     * first three are ever read.
     */
    fun setPreferenceButton() {
        if (preferences.company == "sids") {
            currentBreakOut.add(R.drawable.out_for_break_disabled)
            currentBreakOut.add(R.drawable.out_for_break)
            currentBreakOut.add(R.drawable.out_for_break_checked)
        } else {
            currentBreakOut.add(R.drawable.break_in_disabled)
            currentBreakOut.add(R.drawable.break_in)
            currentBreakOut.add(R.drawable.break_in_checked)
        }
    }

    /**
     * Replaces any earlier listener on the status text, so a tap after success closes the screen.
     * The spinner is hidden and the message stays on screen.
     */
    override fun requestSuccess(action: Int, response: ApiResponse) {
        txtStatus.text = "Success! Go Back"
        txtStatus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@TimeInActivity.finish()
            }
        })
        avi.visibility = View.INVISIBLE
    }

    /**
     * After a failure, tapping the status text calls retryAction instead of finishing.
     */
    override fun requestFailed(action: Int, errorMessage: String) {
        txtStatus.text = "FAILED! Please Try Again!"
        txtStatus.setOnClickListener {
            this@TimeInActivity.retryAction()
        }
        avi.visibility = View.INVISIBLE
    }

    /**
     * Nothing is resent here. The overlay is removed, and the spinner is made visible again, so
     * the next button click shows the overlay in its loading state.
     */
    fun retryAction() {
        layoutLoading.visibility = View.GONE
        avi.visibility = View.VISIBLE
    }

    /**
     * "rallerix" and any unrecognised company both resolve to the default image URL.
     */
    fun setCurrentImageProfURL() {

        when (preferences.company) {
            "sids" -> currentImageProfURL = ApiConstant.IMAGE_PROF_URL_SIDS
            "parkin" -> currentImageProfURL = ApiConstant.IMAGE_PROF_URL_PARKIN
            "nice" -> currentImageProfURL = ApiConstant.IMAGE_PROF_URL_NICE
            "rallerix" -> currentImageProfURL = ApiConstant.IMAGE_PROF_URL
            else -> currentImageProfURL = ApiConstant.IMAGE_PROF_URL
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timein)

        setupActionBar()
        iniViews()

        // Registered before any click can trigger sendAction, so every response reaches
        // requestSuccess or requestFailed on this activity.
        mApi.setResponseListener(this)

        setCurrentImageProfURL()

        setData()
        setPreferenceButton()
        setButtonEnabled()
    }


}
