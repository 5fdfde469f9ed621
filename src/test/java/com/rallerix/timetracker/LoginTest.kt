/*
 * Exercises LoginActivity against a fresh local server for each test. It covers launcher routing,
 * the login request and what it saves, the failure toasts, how the store code picks the company,
 * and the password toggle. Login requests are multipart and go to the chosen company's folder, so
 * the typed code decides the request path.
 */
package com.rallerix.timetracker

import android.text.method.PasswordTransformationMethod
import android.widget.Button
import android.widget.EditText
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var server: MockWebServer
    private lateinit var login: LoginActivity

    @Before
    fun setUp() {
        server = TestHelper.startServer()
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun tapLogin(code: String) {
        login.findViewById<EditText>(R.id.et_storeCode).setText(code)
        login.findViewById<Button>(R.id.btn_login).performClick()
    }

    @Test
    fun launcherShowsLoginAndLoggedInUserGoesToMain() {
        val app = RuntimeEnvironment.getApplication()
        // The manifest's launcher intent must open LoginActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val screen = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        assertNotNull(screen.findViewById<EditText>(R.id.et_storeCode))
        assertEquals("Login", screen.findViewById<Button>(R.id.btn_login).text.toString())
        // When the user is not logged in, the screen stays and opens nothing.
        assertNull(TestHelper.nextScreen(screen))

        Preferences(app).isLogged = true
        // With isLogged set, a new LoginActivity forwards straight to MainActivity.
        val again = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        assertEquals(MainActivity::class.java.name, TestHelper.nextScreen(again))
    }

    @Test
    fun loginSavesTheStoreFromTheReplyAndOpensMain() {
        val logged = StringBuilder()
        // Collects every message logged through OkHttp's java.util.logging logger, so the final
        // check can look for the reply's body text.
        Logger.getLogger("okhttp3.OkHttpClient").addHandler(object : Handler() {
            override fun publish(record: LogRecord) { logged.append(record.message) }
            override fun flush() {}
            override fun close() {}
        })
        server.enqueue(TestHelper.json("""{"logged": true, "listId": "store_1", "name": "Store One"}"""))
        // This code selects the parkin company, hence the /parkin/ path below.
        tapLogin("parkin_rallerix")
        val request = server.takeRequest()
        assertEquals("/parkin/timetracker_data/", request.path)
        // listId carries the typed code, while the reply's listId "store_1" is what gets saved.
        assertEquals(mapOf("listId" to "parkin_rallerix", "act" to "login"), TestHelper.fields(request))
        TestHelper.waitUntil { login.isFinishing }
        val preferences = Preferences(login)
        assertEquals(true, preferences.isLogged)
        assertEquals("store_1", preferences.listId)
        // prefName is taken from the reply's name field.
        assertEquals("Store One", preferences.prefName)
        assertEquals(MainActivity::class.java.name, TestHelper.nextScreen(login))
        assertFalse("a release build logs no bodies", logged.contains("Store One"))
    }

    @Test
    fun failedLoginsToastAndStay() {
        tapLogin("")
        assertEquals("Store Code is required.", ShadowToast.getTextOfLatestToast())
        // An empty code is rejected before any request is sent.
        assertEquals(0, server.requestCount)

        // A 500 reply toasts Connection Lost.
        server.enqueue(MockResponse().setResponseCode(500))
        tapLogin("nowhere")
        TestHelper.waitUntil { ShadowToast.getTextOfLatestToast() == "Connection Lost" }

        // A reply with logged false toasts its message and leaves isLogged false.
        server.enqueue(TestHelper.json("""{"logged": false, "message": "Unknown store"}"""))
        tapLogin("nowhere")
        TestHelper.waitUntil { ShadowToast.getTextOfLatestToast() == "Unknown store" }
        assertFalse(Preferences(login).isLogged!!)

        // With the server gone, the network failure gives the same Connection Lost toast and still
        // opens no next screen.
        server.shutdown()
        tapLogin("nowhere")
        TestHelper.waitUntil { ShadowToast.getTextOfLatestToast() == "Connection Lost" }
        assertNull(TestHelper.nextScreen(login))
    }

    @Test
    fun storeCodeChoosesTheCompany() {
        // Each code maps to a company folder, and bwmfg is expected to use rallerix.
        val companies = mapOf("sid_hq" to "sids", "parkin_rallerix" to "parkin", "nice_rallerix" to "nice", "bwmfg" to "rallerix")
        for ((code, company) in companies) {
            login.findViewById<EditText>(R.id.et_storeCode).setText(code)
            // assignURL is called directly, so no request is sent.
            login.assignURL()
            assertEquals(company, Preferences(login).company)
        }
    }

    @Test
    fun showPasswordTogglesMasking() {
        val field = login.findViewById<EditText>(R.id.et_storeCode)
        val button = login.findViewById<Button>(R.id.show_password)
        // The first click must unmask the code and the second must mask it again.
        button.performClick()
        assertFalse(field.transformationMethod is PasswordTransformationMethod)
        button.performClick()
        assertTrue(field.transformationMethod is PasswordTransformationMethod)
    }
}
