/*
 * Shows the employees of the stored group in a two-column grid and links to the screens for adding
 * an employee and for clocking. onCreate builds the views and reads the group id from Preferences;
 * onResume then posts that id to the server and hands the parsed list to RecyclerViewAdapter.
 * Because the fetch runs in onResume, the grid is reloaded on first display and each time the user
 * comes back, such as after AddEmployeeActivity finishes. Only a connection timeout is reported to
 * the user; other failures leave the grid as it was.
 */
package com.rallerix.timetracker

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.rallerix.timetracker.adapter.RecyclerViewAdapter
import com.rallerix.timetracker.models.pojo.Employee

import cz.msebera.android.httpclient.Header
import cz.msebera.android.httpclient.conn.ConnectTimeoutException

import org.json.JSONObject

class AdminActivity : AppCompatActivity() {

    internal lateinit var recyclerView: RecyclerView
    internal lateinit var adapter: RecyclerViewAdapter
    internal lateinit var arrayList : ArrayList<Employee>
    internal lateinit var groupId : String

    companion object {
        var URL_EMPLOYEES = "https://www.worklog.example/mobile_app/timetracker/getAllEmployees.php"
    }

    private fun setupActionBar() {
        // Replacing the display options with DISPLAY_SHOW_CUSTOM makes the bar show the
        // layout_logo view, and the calls after it turn the logo and home flags back on.
        supportActionBar!!.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        supportActionBar!!.setCustomView(R.layout.layout_logo)
        supportActionBar!!.title = ""
        supportActionBar!!.setDisplayUseLogoEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    private fun iniViews() {
        val layoutManager = GridLayoutManager(this, 2)
        recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        adapter = RecyclerViewAdapter(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(GridSpacingItemDecoration(2, 20, true))
        recyclerView.adapter = adapter

        val btnAdd = findViewById<Button>(R.id.btn_add)
        // Opens the add form on top of this screen without finishing it, so coming back runs
        // onResume and refetches the list.
        btnAdd.setOnClickListener {
            val addEmployee = Intent(this, AddEmployeeActivity::class.java)
            startActivity(addEmployee)
        }

        val txtEmployee = findViewById<TextView>(R.id.txt_employee)
        val boldTypeface = Typeface.createFromAsset(assets, "fonts/walkway_bold.ttf")
        txtEmployee.typeface = boldTypeface

    }

    private fun fetchAllEmployees(groupId: String) {
        // A fresh list on each call means repeated fetches from onResume never stack entries, and
        // the adapter gets the new list only after the whole array is parsed.
        arrayList = ArrayList()
        arrayList.clear()
        val client = AsyncHttpClient()
        val params = RequestParams()
        params.put("groupId", groupId)

        client.post(URL_EMPLOYEES, params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                super.onSuccess(statusCode, headers, response)
                val data = response!!.getJSONArray("data")
                for (i in 0 until data.length()) {
                    val item = data.getJSONObject(i)
                    // name and profImage are read with getString and must be present; personId and
                    // empId use optString and become an empty string when absent.
                    arrayList.add(Employee(item.getString("name"), item.getString("profImage"), item.optString("personId"), item.optString("empId")))
                }
                adapter.updateData(arrayList)
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable) {
                super.onFailure(statusCode, headers, responseString, throwable)
                // All other failures, server errors included, pass without any message.
                if (throwable is ConnectTimeoutException)
                    Toast.makeText(this@AdminActivity, "Connection Lost", Toast.LENGTH_LONG).show()
            }

            // A failure with no reply, such as a timeout, comes here instead.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONObject?) =
                    onFailure(statusCode, headers, errorResponse?.toString(), throwable)
        })

    }



    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.admin, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_clock ->  {
                startActivity(Intent(this, MainActivity::class.java))
                // Finishing here removes the admin screen, so Back from MainActivity does not
                // return to it.
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // groupId is set in onCreate, which the lifecycle always runs before the first onResume.
        fetchAllEmployees(groupId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin)
        val preferences = Preferences(this)

        setupActionBar()
        iniViews()
        groupId = preferences.listId

    }
}
