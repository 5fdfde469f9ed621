package com.rallerix.timetracker

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Test
    fun launcherShowsLoginAndLoggedInUserGoesToMain() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        assertNotNull(login.findViewById<EditText>(R.id.et_storeCode))
        assertEquals("Login", login.findViewById<Button>(R.id.btn_login).text.toString())
        assertEquals(null, TestHelper.nextScreen(login))

        Preferences(app).isLogged = true
        val again = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        assertEquals(MainActivity::class.java.name, TestHelper.nextScreen(again))
    }
}
