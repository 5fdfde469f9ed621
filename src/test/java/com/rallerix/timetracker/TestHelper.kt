package com.rallerix.timetracker

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import com.rallerix.timetracker.api.ApiConstant
import java.awt.image.BufferedImage
import java.io.File
import java.net.URLDecoder
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Shared by the tests: a local server behind the app's URL settings, waiting on the main looper,
 * and a camera app that the tests play.
 */
object TestHelper {

    /** A local server; each company's backend is a folder of it. */
    fun startServer(): MockWebServer {
        val server = MockWebServer()
        server.start()
        val url = server.url("/").toString()
        ApiConstant.URL_UPLOAD = url
        ApiConstant.URL_DETECT = url + "API/"
        ApiConstant.URL_IDENTIFY = url + "rallerix/"
        ApiConstant.URL_IDENTIFY_PARKIN = url + "parkin/"
        ApiConstant.URL_IDENTIFY_NICE = url + "nice/"
        ApiConstant.URL_IDENTIFY_SIDS = url + "sids/"
        return server
    }

    fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /** Runs the main looper until the condition holds, as callbacks arrive there. */
    fun waitUntil(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("condition not met in time")
    }

    /** The next screen the activity opened, passing over Dexter's permission screen. */
    fun nextIntent(activity: Activity): Intent? {
        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: return null
            if (!intent.component!!.className.startsWith("com.karumi.dexter")) return intent
        }
    }

    fun nextScreen(activity: Activity): String? = nextIntent(activity)?.component?.className

    /** The multipart fields of a request, by name. */
    fun fields(request: RecordedRequest): Map<String, String> {
        val body = request.body.clone().readUtf8()
        return Regex("name=\"([^\"]+)\"[^\\r]*\\r\\n(?:[^\\r]+\\r\\n)*\\r\\n([^\\r]*)\\r\\n").findAll(body)
            .associate { it.groupValues[1] to it.groupValues[2] }
    }

    /** The fields of a url-encoded form request, by name. */
    fun form(request: RecordedRequest): Map<String, String> =
        request.body.clone().readUtf8().split("&").associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    /** Lets ACTION_IMAGE_CAPTURE resolve to a camera app. */
    fun installCamera() {
        val component = ComponentName("com.example.camera", "com.example.camera.Capture")
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /** Puts a plain file where the app keeps a folder of photos, so that no photo can be saved there. */
    fun blockPhotoFolder(name: String) =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name)
            .apply { deleteRecursively(); parentFile!!.mkdirs(); writeText("") }

    /** Writes a real JPEG photo. */
    fun writePhoto(file: File) {
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        image.graphics.fillRect(8, 8, 32, 24)
        ImageIO.write(image, "jpg", file)
    }

    /** Plays the camera app the activity opened: writes the photo to EXTRA_OUTPUT and answers. */
    fun playCamera(activity: Activity, resultCode: Int = Activity.RESULT_OK) {
        val started = shadowOf(activity).nextStartedActivityForResult
        val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        if (resultCode == Activity.RESULT_OK) writePhoto(File(output.path!!))
        shadowOf(activity).receiveResult(started.intent, resultCode, Intent())
    }
}
