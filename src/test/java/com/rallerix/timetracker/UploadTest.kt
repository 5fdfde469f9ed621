/*
 * Exercises UploadActivity's capture-to-identification chain and CameraActivity's capture button
 * under Robolectric. One MockWebServer dispatcher answers three steps picked by request path:
 * upload, face detection and identification. Each reply comes from the replies map, which tests
 * swap before the next capture or retry. Data flows in order: upload returns img_name, detect gets
 * it and returns faceId, and identify sends both with a fresh uniqueKey that must come back in its
 * reply. setUp saves store "store_1", which identify sends as faceListId.
 */
package com.rallerix.timetracker

import android.app.Activity
import android.hardware.Camera
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.rallerix.timetracker.api.ApiConstant
import com.rallerix.timetracker.models.pojo.Employee
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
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
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private lateinit var server: MockWebServer
    /** Replies by step; "{key}" stands for the uniqueKey the request sent, DROP for a lost connection. */
    private val replies = HashMap<String, String>()
    /**
     * A reply equal to this string closes the connection instead of answering.
     */
    private val drop = "DROP"
    /**
     * Echoes the sent key and carries only a time_in, so the employee passed on to TimeInActivity
     * has status "breakIn".
     */
    private val identified = """{"status": "SUCCESS", "uniqueKey": "{key}", "user_id": "Ann", "image": "ann.jpg",
        "has_data": true, "fullpath": "http://images.test/ann.jpg",
        "data": {"time_in": "08:00", "time_out": "none", "break_out": "none", "back_to_work": "none"}}"""

    @Before
    fun setUp() {
        server = TestHelper.startServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                // "detect" matches both detectFace.php and detectLargeFace.php; any path matching
                // neither is treated as identify.
                val step = if (path.endsWith("uploadImage.php")) "upload" else if (path.contains("detect")) "detect" else "identify"
                val reply = replies.getValue(step)
                // DISCONNECT_AFTER_REQUEST reads the request and then closes without a response,
                // so the client sees a lost connection.
                if (reply == drop) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                // Putting the request's own uniqueKey into the reply is what lets identify pass
                // the key check.
                return TestHelper.json(reply.replace("{key}", TestHelper.fields(request)["uniqueKey"] ?: ""))
            }
        }
        // These defaults give the successful path; tests overwrite single steps to force failures.
        replies["upload"] = """{"img_name": "face_1.jpg"}"""
        replies["detect"] = """{"status": "Success", "faceId": "f-1"}"""
        replies["identify"] = identified
        TestHelper.installCamera()
        Preferences(RuntimeEnvironment.getApplication()).saveStore("store_1", "Store")
    }

    @After
    fun tearDown() = server.shutdown()

    private fun capture(): UploadActivity {
        // TestHelper.playCamera hands the activity a camera result, which starts the upload chain.
        val upload = Robolectric.buildActivity(UploadActivity::class.java).setup().get()
        TestHelper.playCamera(upload)
        return upload
    }

    private fun status(upload: Activity) = upload.findViewById<TextView>(R.id.txt_status)

    @Test
    fun photoIsUploadedDetectedIdentifiedAndOpensTimeIn() {
        val upload = capture()
        // This text appears only after identify succeeds, so all three requests are recorded by
        // then, in step order.
        TestHelper.waitUntil { status(upload).text == "Not Ann? Try Again" }

        val sent = server.takeRequest()
        assertEquals("/uploadImage.php", sent.path)
        assertEquals("original.jpg", TestHelper.fields(sent)["name"])
        // clone() lets the body be read without consuming the recorded buffer.
        assertTrue(sent.body.clone().readUtf8().contains("filename=\"JPEG_"))
        val detect = server.takeRequest()
        assertEquals("/API/detectFace.php", detect.path)
        assertEquals(mapOf("imageUrl" to ApiConstant.IMAGE_URL, "imageName" to "face_1.jpg"), TestHelper.fields(detect))
        val identify = TestHelper.fields(server.takeRequest())
        assertEquals(mapOf("faceId" to "f-1", "faceListId" to "store_1", "act" to "find_similar_face",
            "img_name" to "face_1.jpg"), identify - "uniqueKey")
        // The key is random, so it is dropped from the map comparison and only its length of 10 is
        // checked.
        assertEquals(10, identify.getValue("uniqueKey").length)

        val name = upload.findViewById<TextView>(R.id.txt_name)
        assertEquals("Ann", name.text.toString())
        // Clicking the identified name opens TimeInActivity with the employee, face image and
        // thumbnail as extras.
        name.performClick()
        val timeIn = TestHelper.nextIntent(upload)!!
        assertEquals(TimeInActivity::class.java.name, timeIn.component!!.className)
        val employee = timeIn.getSerializableExtra("employee") as Employee
        assertEquals("Ann", employee.name)
        assertEquals("breakIn", employee.attendance.status)
        assertEquals("face_1.jpg", timeIn.getStringExtra("imageFace"))
        assertEquals("http://images.test/ann.jpg", timeIn.getStringExtra("employeeThumbnail"))
    }

    @Test
    fun failedRepliesShowTheirMessage() {
        // With store "bwmfg", detection goes to detectLargeFace.php; the first takeRequest skips
        // the upload.
        Preferences(RuntimeEnvironment.getApplication()).saveStore("bwmfg", "BW")
        replies["detect"] = """{"status": "Failed", "message": "No face found"}"""
        var upload = capture()
        TestHelper.waitUntil { status(upload).text == "No face found" }
        assertEquals(View.VISIBLE, upload.findViewById<View>(R.id.btn_reload).visibility)
        server.takeRequest()
        assertEquals("/API/detectLargeFace.php", server.takeRequest().path)

        replies["detect"] = """{"status": "Success", "faceId": "f-1"}"""
        replies["identify"] = """{"status": "FAILED", "message": "Unknown face"}"""
        upload = capture()
        TestHelper.waitUntil { status(upload).text == "Unknown face" }

        // A reply whose key differs from the one sent, here "stale", yields the invalid-key
        // message.
        replies["identify"] = identified.replace("{key}", "stale")
        upload = capture()
        TestHelper.waitUntil { status(upload).text == "Invalid Key! Try Again!" }

        upload = Robolectric.buildActivity(UploadActivity::class.java).setup().get()
        // A cancelled camera result finishes the activity without sending anything.
        TestHelper.playCamera(upload, Activity.RESULT_CANCELED)
        assertTrue(upload.isFinishing)

        // When the TimeTracker photo folder cannot be used, the activity finishes during setup.
        TestHelper.blockPhotoFolder("TimeTracker")
        upload = Robolectric.buildActivity(UploadActivity::class.java).setup().get()
        assertTrue(upload.isFinishing)
    }

    @Test
    fun lostConnectionRetriesThatStep() {
        replies["upload"] = drop
        val upload = capture()
        TestHelper.waitUntil { status(upload).text == "Connection Lost.\n Try Again. (Upload)" }
        // Each round repairs the step that just failed, drops the next one and taps the status to
        // retry; the label names the failing step, capitalised, e.g. "detect" becomes "Detect".
        for ((step, next) in listOf("upload" to "detect", "detect" to "identify")) {
            replies[step] = if (step == "upload") """{"img_name": "face_1.jpg"}""" else """{"status": "Success", "faceId": "f-1"}"""
            replies[next] = drop
            status(upload).performClick()
            val nextLabel = next.replaceFirstChar { it.uppercase() }
            TestHelper.waitUntil { status(upload).text == "Connection Lost.\n Try Again. ($nextLabel)" }
        }
        replies["identify"] = identified
        status(upload).performClick()
        TestHelper.waitUntil { status(upload).text == "Not Ann? Try Again" }
    }

    @Test
    fun frontCameraCaptureOpensUpload() {
        // The preview view sits first in camera_preview, and the prompt shows one of four object
        // names.
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val preview = camera.findViewById<FrameLayout>(R.id.camera_preview)
        assertTrue(preview.getChildAt(0) is CameraPreview)
        val objectName = camera.findViewById<TextView>(R.id.txt_objects).text.toString()
        assertTrue(objectName in listOf("Cup", "Fork", "Spoon", "Plate"))

        // Capture saves a file, starts UploadActivity with its path and the object name, then
        // finishes.
        camera.findViewById<View>(R.id.btn_capture).performClick()
        val upload = TestHelper.nextIntent(camera)!!
        assertEquals(UploadActivity::class.java.name, upload.component!!.className)
        assertTrue(File(upload.getStringExtra("filePath")!!).exists())
        assertEquals(objectName, upload.getStringExtra("currentObbject"))
        assertTrue(camera.isFinishing)

        // With MyCameraApp blocked, capture starts nothing; the camera field is read before
        // destroy so its release can be checked afterwards.
        TestHelper.blockPhotoFolder("MyCameraApp")
        val unsaved = Robolectric.buildActivity(CameraActivity::class.java).setup()
        unsaved.get().findViewById<View>(R.id.btn_capture).performClick()
        assertNull(TestHelper.nextIntent(unsaved.get()))
        val held = ReflectionHelpers.getField<Camera>(unsaved.get(), "camera")
        unsaved.destroy()
        assertTrue(shadowOf(held).isReleased)
    }
}
