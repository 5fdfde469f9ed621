/*
 * Tests MainActivity for a user already logged in to store topshop_uk under company nice, so every
 * request lands in the /nice/ folder of the local server. It covers the timestamp sent by face
 * detection and logout, the other logout routes, the info sheet, the report dialog with and
 * without a photo, its validation and failure toasts, and the branch list picked from the store
 * id. Reports are multipart, and their photo travels as base64 JPEG text in the image field.
 */
package com.rallerix.timetracker

import android.app.Activity
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainTest {
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        server = TestHelper.startServer()
        val preferences = Preferences(RuntimeEnvironment.getApplication())
        preferences.saveStore("topshop_uk", "Topshop")
        // Company nice chooses the /nice/ folder for requests.
        preferences.company = "nice"
        preferences.isLogged = true
    }

    @After
    fun tearDown() = server.shutdown()

    private fun openMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun openReport(main: MainActivity): View {
        main.findViewById<View>(R.id.img_report).performClick()
        // The views of the report dialog are found under its holderView.
        return main.dialogReport.holderView
    }

    @Test
    fun clockScreenSendsTimestampsForFaceDetectionAndLogout() {
        val main = openMain()
        assertEquals("Topshop", main.findViewById<TextView>(R.id.store_name).text.toString())
        // The label shows v1.0, while requests send version 1.0.
        assertEquals("v1.0", main.findViewById<TextView>(R.id.app_version).text.toString())
        assertTrue(main.findViewById<TextView>(R.id.txtDay).text.isNotEmpty())

        // Any JSON body will do, since only the request and the next screen are checked.
        server.enqueue(MockResponse().setBody("{}"))
        main.findViewById<View>(R.id.btn_compare).performClick()
        val timestamp = server.takeRequest()
        assertEquals("/nice/timetracker_data/", timestamp.path)
        assertEquals(mapOf("store_name" to "Topshop", "action" to "face detection", "version" to "1.0",
            "device_id" to "", "act" to "timestamp"), TestHelper.fields(timestamp))
        // Face detection sends the timestamp and then opens UploadActivity.
        assertEquals(UploadActivity::class.java.name, TestHelper.nextScreen(main))

        server.enqueue(MockResponse().setBody("{}"))
        main.findViewById<View>(R.id.layout_logout).performClick()
        assertEquals("logout", TestHelper.fields(server.takeRequest())["action"])
        assertEquals(LoginActivity::class.java.name, TestHelper.nextScreen(main))
        assertFalse(Preferences(main).isLogged!!)
        // Logout must clear both isLogged and the saved company.
        assertEquals("", Preferences(main).company)
    }

    @Test
    fun menuAndBackLogOut() {
        val byMenu = openMain()
        shadowOf(byMenu).clickMenuItem(R.id.action_login)
        assertEquals(LoginActivity::class.java.name, TestHelper.nextScreen(byMenu))
        assertFalse(Preferences(byMenu).isLogged!!)

        Preferences(byMenu).isLogged = true
        val byBack = openMain()
        // Back on the main screen logs out just as the menu item does.
        byBack.onBackPressed()
        assertEquals(LoginActivity::class.java.name, TestHelper.nextScreen(byBack))
        assertFalse(Preferences(byBack).isLogged!!)
    }

    @Test
    fun infoIconShowsTheSteps() {
        val main = openMain()
        main.findViewById<View>(R.id.img_info).performClick()
        // Idling the main looper commits the bottom sheet's fragment transaction, so
        // findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = main.supportFragmentManager.findFragmentByTag("MyBottomSheet") as DialogFragment
        assertTrue(sheet.dialog!!.isShowing)
        val steps = sheet.dialog!!.findViewById<TextView>(R.id.txt_info).text.toString()
        assertTrue(steps.startsWith("\u2022 Click Face Detection"))
    }

    @Test
    fun reportIsSentWithThePhoto() {
        TestHelper.installCamera()
        val main = openMain()
        val report = openReport(main)
        report.findViewById<Button>(R.id.btn_upload).performClick()
        // A cancelled capture must neither finish the activity nor block a second try.
        TestHelper.playCamera(main, Activity.RESULT_CANCELED)
        assertFalse(main.isFinishing)
        report.findViewById<Button>(R.id.btn_upload).performClick()
        TestHelper.playCamera(main)
        // playCamera writes the 64×48 photo to the capture's EXTRA_OUTPUT, after which the preview
        // area must be shown.
        assertEquals(View.VISIBLE, report.findViewById<View>(R.id.imageLayout).visibility)

        report.findViewById<EditText>(R.id.etName).setText("Ann")
        report.findViewById<EditText>(R.id.etShortDescription).setText("Printer jammed")
        server.enqueue(TestHelper.json("""{"action": "email_reporting"}"""))
        report.findViewById<Button>(R.id.btn_send).performClick()
        val request = server.takeRequest()
        assertEquals("/nice/timetracker_data/", request.path)
        val fields = TestHelper.fields(request)
        // The image field is left out of this map and checked below by decoding it.
        assertEquals(mapOf("name" to "Ann", "store" to "Topshop London", "store_name" to "Topshop",
            "short_description" to "Printer jammed", "version" to "1.0", "device_id" to "", "act" to "email_reporting"),
            fields - "image")
        val photo = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(fields["image"])))
        assertEquals(64, photo.width)
        // Decoding the base64 back to 64×48 shows that the photo is sent at its captured size.
        assertEquals(48, photo.height)
        // The success toast appears once the reply is handled on the main looper.
        TestHelper.waitUntil { ShadowToast.getTextOfLatestToast() == "Report Sent!" }

        // Neither that photo nor a removed one goes with a later report.
        for (removePhoto in listOf(false, true)) {
            val next = openReport(main)
            if (removePhoto) {
                next.findViewById<Button>(R.id.btn_upload).performClick()
                TestHelper.playCamera(main)
                // img_close removes the photo just taken before the report is sent.
                next.findViewById<View>(R.id.img_close).performClick()
            }
            next.findViewById<EditText>(R.id.etName).setText("Ann")
            next.findViewById<EditText>(R.id.etShortDescription).setText("Printer jammed")
            server.enqueue(MockResponse().setBody("{}"))
            next.findViewById<Button>(R.id.btn_send).performClick()
            // An empty image field means no photo was attached.
            assertEquals("", TestHelper.fields(server.takeRequest())["image"])
        }
    }

    @Test
    fun reportNeedsNameAndDescriptionAndToastsFailures() {
        val main = openMain()
        var report = openReport(main)
        TestHelper.installCamera()
        // A plain file now sits where the TimeTracker photo folder belongs, so no photo file can
        // be created there.
        TestHelper.blockPhotoFolder("TimeTracker")
        report.findViewById<Button>(R.id.btn_upload).performClick()
        // The ?. chain lets this pass both when nothing was started and when something other than
        // a capture was.
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).nextStartedActivityForResult?.intent?.action)
        report.findViewById<EditText>(R.id.etName).setText("Ann")
        // The description is still empty, so send is refused without a request.
        report.findViewById<Button>(R.id.btn_send).performClick()
        assertEquals("Kindly fill-up all the forms.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.requestCount)

        // With the server shut down, a complete report fails with the connection toast.
        server.shutdown()
        report.findViewById<EditText>(R.id.etShortDescription).setText("Door broken")
        report.findViewById<Button>(R.id.btn_send).performClick()
        TestHelper.waitUntil {
            ShadowToast.getTextOfLatestToast() == "Connection Failed! Kindly check your Internet Connection."
        }
    }

    @Test
    fun branchListFollowsTheStore() {
        // Each store id maps to its branch array, and an id not in the list, here other, gets
        // else_branch.
        val branches = mapOf("sid_hq" to R.array.sid_malaysia_branch, "houseofcbuk" to R.array.house_of_cb_uk_branch,
            "houseofcb_au" to R.array.house_of_cb_au_branch, "topshop_uk" to R.array.topshop_uk_branch,
            "topshop_au" to R.array.topshop_au_branch, "gravy_baby_my" to R.array.gravy_baby_my_branch,
            "bwmfg" to R.array.bw_branch, "rallerix" to R.array.rallerix_branch, "other" to R.array.else_branch)
        for ((listId, branch) in branches) {
            // saveStore runs before each new MainActivity so that the fresh activity reads the new
            // id.
            Preferences(RuntimeEnvironment.getApplication()).saveStore(listId, "Store")
            val spinner = openReport(openMain()).findViewById<Spinner>(R.id.spinnerStoreBranch)
            val expected = RuntimeEnvironment.getApplication().resources.getStringArray(branch).toList()
            // The spinner must list the array's entries in the same order.
            assertEquals(expected, (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() })
        }
    }
}
