/*
 * Lets the user enter a first and last name and posts them to a server endpoint that creates a
 * person, sending the stored list id as groupId. onCreate reads that id from Preferences, then
 * sets up the action bar and views, and the save button runs addEmployee. A progress dialog that
 * cannot be cancelled covers the screen from the tap until validation fails or the request ends.
 * On a successful reply the activity finishes; on failure it stays open and shows the server text
 * or error message in a toast.
 */
package com.rallerix.timetracker

import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.rallerix.timetracker.utilities.MiscUtility

import cz.msebera.android.httpclient.Header

import org.json.JSONException
import org.json.JSONObject

class AddEmployeeActivity : AppCompatActivity() {

    internal lateinit var etFirst : EditText
    internal lateinit var etLast : EditText
    /**
     * Built in iniViews from dialog_custom with cancelling disabled, so Back cannot close it, and
     * every path out of addEmployee has to dismiss it.
     */
    internal lateinit var dialog : Dialog
    /**
     * Set in onCreate before iniViews runs, so it is ready before the save button can be tapped.
     */
    internal lateinit var groupId : String



    companion object {
        var URL_ADD_EMPLOYEES = "https://www.worklog.example/mobile_app/timetracker/API/createPerson.php"
    }

    private fun setupActionBar() {
        // The title is empty and the home-as-up arrow is shown; a tap on that arrow arrives in
        // onOptionsItemSelected as android.R.id.home.
        supportActionBar!!.title = ""
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun iniViews() {
        val regularTypeface = Typeface.createFromAsset(assets, "fonts/walkway.ttf")
        val boldTypeface = Typeface.createFromAsset(assets, "fonts/walkway_bold.ttf")
        dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_custom)
        dialog.setCancelable(false)

        val btnSave = findViewById<Button>(R.id.btn_save)
        etFirst = findViewById<EditText>(R.id.et_first)
        etLast = findViewById<EditText>(R.id.et_last)
        val txtEmployee = findViewById<TextView>(R.id.txt_employee)

        btnSave.typeface = regularTypeface
        etFirst.typeface= regularTypeface
        etLast.typeface= regularTypeface
        txtEmployee.typeface = boldTypeface

        btnSave.setOnClickListener { addEmployee() }
    }

    private fun addEmployee() {
        // Shown before the fields are read, so the empty-name branch has to dismiss it again
        // before returning.
        dialog.show()
        MiscUtility.hideKeyboard(this)
        val first = etFirst.text.toString()
        val last = etLast.text.toString()
        // Matching the empty pattern is true only for a zero-length string, so a name made only of
        // spaces passes this check.
        // Both names are required
        if (first.matches("".toRegex()) || last.matches("".toRegex())) {
            dialog.dismiss()
            Toast.makeText(this@AddEmployeeActivity, "Complete the Employee's Name", Toast.LENGTH_LONG).show()
            return
        } else {

            val client = AsyncHttpClient()
            val params = RequestParams()
            params.put("groupId", groupId)
            params.put("firstName", first)
            params.put("lastName", last)
            client.post(URL_ADD_EMPLOYEES, params, object : JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                    super.onSuccess(statusCode, headers, response)
                    try {
                        // Only the status field is logged and the reply is not otherwise used; a
                        // missing field is caught below and does not stop the finish.
                        Log.d("STATUS", response!!.getString("status"))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    dialog.dismiss()
                    // Closes the form after any successful JSON reply, whatever its status value
                    // says.
                    finish()
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable)
                    dialog.dismiss()
                    Toast.makeText( this@AddEmployeeActivity, responseString, Toast.LENGTH_LONG).show()
                }

                // A JSON error reply, or no reply at all, comes here instead.
                override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONObject?) =
                        onFailure(statusCode, headers, errorResponse?.toString() ?: throwable.message, throwable)
            })
        }

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow just closes this screen; returning true tells the framework the
                // click was handled.
                finish()
                return true
            }

        }
        return super.onOptionsItemSelected(item)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_employee)
        groupId = Preferences(this).listId
        setupActionBar()
        iniViews()
    }
}
