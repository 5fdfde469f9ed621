/*
 * Drives the login screen. The typed store code first picks the backend through assignURL, and is
 * then sent as a login request through mApi, with this activity registered as the response
 * listener. A non-cancelable dialog covers the pending request and is dismissed in both
 * requestSuccess and requestFailed. A successful login saves the logged flag and the store details
 * to preferences and opens MainActivity. If the user is already logged in, onCreate skips straight
 * to MainActivity unless the intent carries the isFromMain extra.
 */
package com.rallerix.timetracker

import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.ActionBar
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.rallerix.timetracker.api.ApiClient
import com.rallerix.timetracker.api.ApiResponse
import com.rallerix.timetracker.utilities.MiscUtility

import org.json.JSONException

class LoginActivity : BaseActivity(), ApiClient.ResponseListener {

    /**
     * Built in initViews. setCancelable(false) means only the response callbacks close it.
     */
    internal lateinit var dialog: Dialog
    internal lateinit var etStore: EditText
    lateinit var btnShowPassword: Button
    /**
     * Tracks whether the store code field currently shows plain text, and is toggled by
     * showPassword.
     */
    public var isShowPassword: Boolean = false
    /**
     * Set in onCreate when the intent has the isFromMain extra, so that onBackPressed reopens
     * MainActivity.
     */
    internal var isFromMain: Boolean = false

    private fun setupActionBar() {
        // The custom logo view is configured, but the bar is hidden right after setup.
        supportActionBar!!.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM;
        supportActionBar!!.setCustomView(R.layout.layout_logo);
        supportActionBar!!.title = "";
        supportActionBar!!.setDisplayUseLogoEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.hide()
    }

    private fun initViews() {
        val btnLogin = findViewById<Button>(R.id.btn_login)
        etStore = findViewById<EditText>(R.id.et_storeCode)
        btnShowPassword = findViewById<Button>(R.id.show_password)

        dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_custom)
        dialog.setCancelable(false)
        // assignURL must run first so that the request in tryLogin goes to the backend chosen by
        // the code just typed.
        btnLogin.setOnClickListener {
            assignURL();
            tryLogin();
        }
        btnShowPassword.setOnClickListener {
            showPassword(isShowPassword)
        }

        val typeFace = Typeface.createFromAsset(getAssets(), "fonts/walkway.ttf");
        btnLogin.setTypeface(typeFace)
        etStore.setTypeface(typeFace)

        // Pre-fills the last saved store code, which is an empty string before any login has been
        // saved.
        etStore.setText(preferences.listId)
    }

    // The store code decides which company backend is used.
    fun assignURL(){
        // Any code not listed, including an empty one, falls back to "rallerix".
        var loc = etStore.getText().toString();
        var company: String
        when (loc) {
            "sid_hq"             -> company = "sids"
            "parkin_rallerix" -> company = "parkin"
            "nice_rallerix"   -> company = "nice"

            else -> company = "rallerix"
        }

        // Stored before use and then read back as the base URL key, so "parkin_rallerix" saves
        // "parkin" and points mApi at it.
        preferences.company = company;
        mApi.setBaseURL(preferences.company);
    }

    /**
     * isShown is the current state. True masks the field again, false reveals it, and the flag is
     * flipped so the next tap does the opposite.
     */
    public fun showPassword(isShown: Boolean) {
        if (isShown) {
            etStore.transformationMethod = PasswordTransformationMethod.getInstance()
            btnShowPassword.setBackgroundResource(R.drawable.btn_password_able)
            isShowPassword = false
        } else {
            etStore.transformationMethod = HideReturnsTransformationMethod.getInstance()
            btnShowPassword.setBackgroundResource(R.drawable.btn_password_disable)
            isShowPassword = true
        }
    }

    private fun tryLogin() {
        MiscUtility.hideKeyboard(this);

        // Matching the empty regex rejects only an exactly empty string, so a code of spaces is
        // still sent.
        val listId = etStore.text.toString()
        if (!listId.matches("".toRegex())) {
            dialog.show();
            val params = HashMap<String, String>();
            params.put("listId", listId);
            params.put("act", "login");
            mApi.sendRequest(params);
        } else {
            Toast.makeText(this, "Store Code is required.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun gotoMain() {
        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
        // finish removes the login screen from the back stack, so back from MainActivity does not
        // return here.
        finish()
    }

    private fun goToAdmin() {
        startActivity(Intent(this@LoginActivity, AdminActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        setupActionBar()
        initViews()
        mApi.setResponseListener(this);

        // The getter falls back to false and never yields null, so !! cannot throw here.
        val isLogged = preferences.isLogged!!
        if (isLogged) {
            if (!intent.hasExtra("isFromMain")) {
                gotoMain()
            } else {
                isFromMain = true
            }
        }
    }

    override fun requestSuccess(action: Int, response: ApiResponse) {
        print("SUccess")
        dialog.dismiss();
        try {
            // The dialog is dismissed before the response is read. The action code is ignored
            // because this screen sends only the login request.
            val logged = response.getObj().logged;
            if (logged) {
                val listId = response.getObj().listId;
                val name = response.getObj().name;
                // The flag and store details are committed before navigating, so MainActivity and
                // later launches see them.
                preferences.isLogged = true;
                preferences.saveStore(listId, name)
                gotoMain()
            } else {
                val msg = response.getObj().message;
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }

        } catch (e: JSONException) {
            e.printStackTrace();
        }
    }

    override fun requestFailed(action: Int, errorMessage: String) {
        print("Failed");
        dialog.dismiss()
        Toast.makeText(this, "Connection Lost", Toast.LENGTH_LONG).show()
    }

    override fun onBackPressed() {
        // super finishes this activity, and with isFromMain set, MainActivity is started again
        // instead of the app closing.
        super.onBackPressed()
        if (isFromMain) gotoMain()
    }
}
