/*
 * Drives the employee grid, the add-employee form and the employee photo flow against a local
 * MockWebServer under Robolectric. setUp points ApiConstant and the activities' static URLs at the
 * server and saves store_1, which then appears as groupId in every asserted form. The grid and
 * form tests queue one reply before the action that sends the request. The photo tests replace the
 * queue with a Dispatcher that routes by path and records each path in arrival order, so they can
 * assert the sequence upload, assign, image load.
 */
package com.rallerix.timetracker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.rallerix.timetracker.models.pojo.Employee
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        server = TestHelper.startServer()
        Preferences(RuntimeEnvironment.getApplication()).saveStore("store_1", "Store")
        // The static URLs must be set before an activity is built, because AdminActivity sends its
        // request during setup.
        AdminActivity.URL_EMPLOYEES = server.url("/getAllEmployees.php").toString()
        AddEmployeeActivity.URL_ADD_EMPLOYEES = server.url("/API/createPerson.php").toString()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun employeeGridShowsTheGroupAndOpensAnEmployee() {
        // The first employee has no personId or empId, yet the grid must still show both entries.
        server.enqueue(TestHelper.json("""{"data": [{"name": "Ann Lee", "profImage": "ann.jpg"}, {"name": "Bob Ray", "profImage": "bob.jpg", "personId": "p-2", "empId": "12"}]}"""))
        val admin = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        val request = server.takeRequest()
        assertEquals("/getAllEmployees.php", request.path)
        assertEquals(mapOf("groupId" to "store_1"), TestHelper.form(request))
        val grid = admin.findViewById<RecyclerView>(R.id.recycler_view)
        // The reply is handled on the main looper, so waitUntil idles it until the adapter holds
        // both employees.
        TestHelper.waitUntil { grid.adapter!!.itemCount == 2 }
        // Measuring and laying out at 1000×2000 makes the grid attach its cards, so getChildAt(1)
        // is Bob's card.
        grid.measure(0, 0)
        grid.layout(0, 0, 1000, 2000)
        val card = grid.getChildAt(1)
        assertEquals("Bob Ray", card.findViewById<TextView>(R.id.txt_name).text.toString())
        card.performClick()
        val view = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ViewEmployeeActivity::class.java.name, view.component!!.className)
        // The clicked Employee travels as the serializable "employee" extra and keeps its
        // personId.
        assertEquals("Bob Ray", (view.getSerializableExtra("employee") as Employee).name)
        assertEquals("p-2", (view.getSerializableExtra("employee") as Employee).personId)

        admin.findViewById<Button>(R.id.btn_add).performClick()
        // nextScreen skips intents into Dexter's package.
        assertEquals(AddEmployeeActivity::class.java.name, TestHelper.nextScreen(admin))
        shadowOf(admin).clickMenuItem(R.id.action_clock)
        assertEquals(MainActivity::class.java.name, TestHelper.nextScreen(admin))
    }

    private fun fillIn(add: Activity, first: String, last: String) {
        add.findViewById<EditText>(R.id.et_first).setText(first)
        add.findViewById<EditText>(R.id.et_last).setText(last)
        // Save triggers validation and, when that passes, the request, so callers enqueue any
        // reply first.
        add.findViewById<Button>(R.id.btn_save).performClick()
    }

    @Test
    fun addEmployeePostsTheNamesAndFinishes() {
        val add = Robolectric.buildActivity(AddEmployeeActivity::class.java).setup().get()
        server.enqueue(TestHelper.json("""{"status": "Success"}"""))
        fillIn(add, "Ann", "Lee")
        val request = server.takeRequest()
        assertEquals("/API/createPerson.php", request.path)
        assertEquals(mapOf("groupId" to "store_1", "firstName" to "Ann", "lastName" to "Lee"), TestHelper.form(request))
        TestHelper.waitUntil { add.isFinishing }
    }

    @Test
    fun addEmployeeNeedsBothNamesAndToastsFailures() {
        val add = Robolectric.buildActivity(AddEmployeeActivity::class.java).setup().get()
        fillIn(add, "Ann", "")
        assertEquals("Complete the Employee's Name", ShadowToast.getTextOfLatestToast())
        // A takeRequest with a 300 ms timeout returns null, which proves the empty last name
        // blocked the request.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))

        // A plain-text 500 body is toasted as it is, and the screen stays open.
        server.enqueue(MockResponse().setResponseCode(500).setBody("Name already taken"))
        fillIn(add, "Ann", "Lee")
        TestHelper.waitUntil { ShadowToast.getTextOfLatestToast() == "Name already taken" }
        assertFalse(add.isFinishing)

        server.enqueue(TestHelper.json("""{"error": "Server down"}""").setResponseCode(500))
        fillIn(add, "Ann", "Lee")
        // The expected toast lacks the space after the colon, so the JSON error body is shown
        // re-serialized, not raw.
        TestHelper.waitUntil { ShadowToast.getTextOfLatestToast() == """{"error":"Server down"}""" }
        assertFalse(add.dialog.isShowing)
    }

    private val paths = ArrayList<String>()
    /**
     * Replies are vars so that a test can swap them before openEmployee installs the dispatcher.
     */
    private var uploadReply = TestHelper.json("""{"img_name": "p1.jpg"}""")
    private var assignReply = TestHelper.json("""{"status": "Success"}""")

    private fun openEmployee(): ViewEmployeeActivity {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Dispatch runs on server threads while the test reads paths on the main thread,
                // hence the lock on paths.
                synchronized(paths) { paths.add(request.path!!) }
                if (request.path!!.endsWith("uploadPersistedFace.php")) return uploadReply
                if (request.path!!.endsWith("createPersonFace.php")) {
                    // imageName comes from the upload reply's img_name. personId, empId and the
                    // profile folder URL come from the opened employee and from the URL fields set
                    // below.
                    assertEquals(mapOf("imageName" to "p1.jpg", "groupId" to "store_1", "personId" to "p-1",
                        "imageUrl" to server.url("/profile/").toString(), "empId" to "11"), TestHelper.form(request))
                    return assignReply
                }
                // Every other path, such as /profile/p1.jpg, is served the bytes of the test
                // photo.
                return MockResponse().setBody(okio.Buffer().write(File(photo).readBytes()))
            }
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), ViewEmployeeActivity::class.java)
            .putExtra("employee", Employee("Ann Lee", "", "p-1", "11"))
        val view = Robolectric.buildActivity(ViewEmployeeActivity::class.java, intent).setup().get()
        // These are per-instance fields, so they are set on the built activity before any photo is
        // chosen.
        view.IMAGE_URL = server.url("/profile/").toString()
        view.IMAGE_UPLOAD = server.url("/uploadPersistedFace.php").toString()
        view.ASSIGN_URL = server.url("/API/createPersonFace.php").toString()
        assertEquals("Ann Lee", view.findViewById<TextView>(R.id.txt_employee).text.toString())
        // Opens the photo-source dialog, where item 0 takes a photo and item 1 picks one from the
        // gallery.
        view.findViewById<View>(R.id.layoutCamera).performClick()
        return view
    }

    /**
     * Created once per test instance, on first use, as a real 64×48 JPEG.
     */
    private val photo by lazy { File.createTempFile("gallery", ".jpg").also { TestHelper.writePhoto(it) }.path }

    @Test
    fun cameraPhotoIsUploadedAssignedAndShown() {
        TestHelper.installCamera()
        val view = openEmployee()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        TestHelper.playCamera(view)
        TestHelper.waitUntil { synchronized(paths) { "/profile/p1.jpg" in paths } }
        // Order matters: upload first, then face assignment, then loading the stored image.
        assertEquals(listOf("/uploadPersistedFace.php", "/API/createPersonFace.php", "/profile/p1.jpg"), paths)
        val upload = server.takeRequest()
        // The upload is multipart, with a name field "original.jpg" and a file part that carries a
        // filename.
        assertEquals("original.jpg", TestHelper.fields(upload)["name"])
        assertTrue(upload.body.clone().readUtf8().contains("filename="))
    }

    private fun pickFromGallery(view: Activity) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val chooser = shadowOf(view).nextStartedActivityForResult
        // The gallery answer is a file Uri that points straight at the test photo.
        shadowOf(view).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(photo))))
    }

    @Test
    fun galleryPhotoWithoutAFaceToasts() {
        // A "No face" status must toast and skip loading the image.
        assignReply = TestHelper.json("""{"status": "No face"}""")
        pickFromGallery(openEmployee())
        TestHelper.waitUntil { ShadowToast.getTextOfLatestToast() == "Face Not Detected" }
        assertEquals(listOf("/uploadPersistedFace.php", "/API/createPersonFace.php"), paths)
    }

    @Test
    fun failedUploadOrAssignmentClosesTheDialog() {
        val failed = TestHelper.json("""{"error": "Server down"}""").setResponseCode(500)
        // Keeps the good upload reply before the loop overwrites uploadReply.
        val uploaded = uploadReply
        // Four cases: the upload fails, the upload reply lacks img_name, the assignment fails, or
        // the assignment reply lacks status. Each must close the dialog.
        for ((upload, assign) in listOf(failed to assignReply, TestHelper.json("{}") to assignReply,
                uploaded to failed, uploaded to TestHelper.json("{}"))) {
            uploadReply = upload
            assignReply = assign
            val view = openEmployee()
            pickFromGallery(view)
            TestHelper.waitUntil { !view.dialog.isShowing }
        }
    }
}
