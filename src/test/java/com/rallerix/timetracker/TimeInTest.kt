/*
 * Drives TimeInActivity under Robolectric against a MockWebServer. Each test opens the screen with
 * an Employee whose Attendance sets the current state, then presses image buttons. It checks the
 * form fields posted, the drawables shown and the status text. setUp stores the store and company
 * in Preferences before any activity is built, and the request path and store_code asserted later
 * come from those values. Replies are handled asynchronously, so tests poll the status text with
 * TestHelper.waitUntil before acting on it.
 */
package com.rallerix.timetracker

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.rallerix.timetracker.models.pojo.Attendance
import com.rallerix.timetracker.models.pojo.Employee
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimeInTest {
    private lateinit var server: MockWebServer
    /**
     * Marks an attendance time not yet recorded; the four Attendance slots line up with the
     * time-in, time-out, break-in and back-to-work buttons, as the table in
     * buttonImagesFollowTheStatus shows.
     */
    private val none = "none"

    @Before
    fun setUp() {
        server = TestHelper.startServer()
        // "rallerix" reappears as the first path segment of the action request and "store_1" as
        // its store_code, so changing these values changes the expectations in
        // clockedInEmployeeTakesABreak.
        val preferences = Preferences(RuntimeEnvironment.getApplication())
        preferences.saveStore("store_1", "Store")
        preferences.company = "rallerix"
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * setup() runs create, start and resume, so the returned activity already shows the name and
     * button images derived from the employee extra.
     */
    private fun open(attendance: Attendance): TimeInActivity {
        val employee = Employee("Ann", "ann.jpg")
        employee.attendance = attendance
        val intent = Intent(RuntimeEnvironment.getApplication(), TimeInActivity::class.java)
            .putExtra("employee", employee).putExtra("imageFace", "face_1.jpg")
            .putExtra("employeeThumbnail", "http://images.test/ann.jpg")
        return Robolectric.buildActivity(TimeInActivity::class.java, intent).setup().get()
    }

    /**
     * Only time-in recorded; by the table below, time-out and break-in are the enabled buttons in
     * this state.
     */
    private fun clockedIn() = open(Attendance("08:00", none, none, none))

    private fun press(timeIn: TimeInActivity, button: Int) = timeIn.findViewById<View>(button).performClick()

    private fun status(timeIn: TimeInActivity) = timeIn.findViewById<TextView>(R.id.txt_status)

    @Test
    fun clockedInEmployeeTakesABreak() {
        val timeIn = clockedIn()
        assertEquals("Name: Ann", timeIn.findViewById<TextView>(R.id.txt_name).text.toString())
        // Queued before the press so the action request has a reply; takeRequest then blocks until
        // the activity sends it.
        server.enqueue(TestHelper.json("""{"status": "success"}"""))
        press(timeIn, R.id.btn_breakin)
        val request = server.takeRequest()
        assertEquals("/rallerix/timetracker_data/", request.path)
        assertEquals(mapOf("user_id" to "Ann", "store_code" to "store_1", "actionType" to "break_in",
            "act" to "timetracker_action", "image" to "face_1.jpg", "device_id" to ""), TestHelper.fields(request))
        // Clicking the status in its success state finishes the activity, which isFinishing
        // confirms.
        TestHelper.waitUntil { status(timeIn).text == "Success! Go Back" }
        status(timeIn).performClick()
        assertTrue(timeIn.isFinishing)
    }

    @Test
    fun buttonImagesFollowTheStatus() {
        // Expected once time-out is recorded: every button shows its checked image, whatever the
        // break slots hold.
        val checked = listOf(R.drawable.clock_in_checked, R.drawable.clock_out_checked, R.drawable.break_in_checked, R.drawable.back_to_work_checked)
        val cases = listOf(
            Attendance(none, none, none, none) to listOf(R.drawable.clock_in, R.drawable.clock_out_disabled, R.drawable.break_in_disabled, R.drawable.back_to_work_disabled),
            Attendance("08:00", none, none, none) to listOf(R.drawable.clock_in_checked, R.drawable.clock_out, R.drawable.break_in, R.drawable.back_to_work_disabled),
            Attendance("08:00", none, "12:00", none) to listOf(R.drawable.clock_in_checked, R.drawable.clock_out_disabled, R.drawable.break_in_checked, R.drawable.back_to_work),
            Attendance("08:00", none, "12:00", "13:00") to listOf(R.drawable.clock_in_checked, R.drawable.clock_out, R.drawable.break_in_checked, R.drawable.back_to_work_checked),
            Attendance("08:00", "17:00", none, none) to checked)
        for ((attendance, images) in cases) {
            val timeIn = open(attendance)
            val shown = listOf(R.id.btn_timein, R.id.btn_timeout, R.id.btn_breakin, R.id.btn_breakout)
                .map { shadowOf(timeIn.findViewById<ImageView>(it).drawable).createdFromResId }
            // The attendance status is the assertion message, so a failing row names its own case.
            assertEquals(attendance.status, images, shown)
        }
        // Set before opening, so the company read at creation swaps the break-in image to
        // out_for_break for the same clocked-in attendance.
        Preferences(RuntimeEnvironment.getApplication()).company = "sids"
        val breakButton = clockedIn().findViewById<ImageView>(R.id.btn_breakin)
        assertEquals(R.drawable.out_for_break, shadowOf(breakButton.drawable).createdFromResId)
    }

    @Test
    fun onlyTheAllowedButtonsSend() {
        val timeIn = clockedIn()
        // Time-in is already checked and back-to-work disabled here, so neither press sends; the
        // null from the 300 ms poll proves it.
        press(timeIn, R.id.btn_timein)
        press(timeIn, R.id.btn_breakout)
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))

        // An empty 200 reply with no body is enough to reach the success text.
        server.enqueue(MockResponse())
        press(timeIn, R.id.btn_timeout)
        assertEquals("time_out", TestHelper.fields(server.takeRequest())["actionType"])
        TestHelper.waitUntil { status(timeIn).text == "Success! Go Back" }
    }

    @Test
    fun failureOffersARetryAndMenuGoesToTheClock() {
        val timeIn = clockedIn()
        // With the server gone the request fails; tapping the failure text resets the screen and
        // hides layout_progress.
        server.shutdown()
        press(timeIn, R.id.btn_breakin)
        TestHelper.waitUntil { status(timeIn).text == "FAILED! Please Try Again!" }
        status(timeIn).performClick()
        assertEquals(View.GONE, timeIn.findViewById<View>(R.id.layout_progress).visibility)

        shadowOf(timeIn).clickMenuItem(R.id.action_clock)
        assertEquals(MainActivity::class.java.name, TestHelper.nextScreen(timeIn))
    }
}
