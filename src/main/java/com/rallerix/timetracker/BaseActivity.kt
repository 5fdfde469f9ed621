/*
 * Serves as the base for activities. onCreate runs initConfig, which builds the API client, then
 * the preferences helper, asks Dexter for camera, phone-state and storage permissions, and finally
 * reads the app version name. sendTimestamp reads the lateinit mApi and preferences, so it only
 * works once onCreate has finished. The companion gives a second way to get the same four
 * permissions through ActivityCompat, using request code 200.
 */
package com.rallerix.timetracker

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity

import com.blankj.utilcode.util.AppUtils
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.rallerix.timetracker.api.ApiClient
import com.rallerix.timetracker.api.ApiConstant

abstract class BaseActivity : AppCompatActivity() {


    /**
     * Set in initHelpers. Reading it before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var preferences: Preferences
    protected lateinit var mApi: ApiClient
    protected var tag = ""
    protected var currentVersion = ""
    protected var deviceId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // By the time super.onCreate returns to a subclass, mApi, preferences and currentVersion
        // are all filled in.
        initConfig()
    }

    fun initPermissions() {
        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ).withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    report.areAllPermissionsGranted()
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                }
            }).check()
    }

    fun logUser() {
    }


    /**
     * The order matters. initApi and initHelpers must run before anything that reads mApi or
     * preferences, and initData comes last.
     */
    fun initConfig() {
        initApi()
        initHelpers()
        logUser()

        initPermissions()

        initData()
    }

    fun initData() {
        // Sent later as the "version" field of each timestamp request.
        currentVersion = AppUtils.getAppVersionName()
        deviceId = ""

    }

    fun initApi() {

        mApi = ApiClient(this)
        mApi.showRequestUrl(true)
        mApi.showRawResponse(true)

    }

    fun initHelpers() {
        preferences = Preferences(this)
    }

    /**
     * Builds a new map on each call, with action passed through unchanged and the "act" key fixed
     * to ApiConstant.ACT_TIMESTAMP.
     */
    fun sendTimestamp(action: String) {
        val data = hashMapOf<String, Any>(
            Pair("store_name", preferences.prefName),
            Pair("action", action),
            Pair("version", currentVersion),
            Pair("device_id", deviceId),
            Pair("act", ApiConstant.ACT_TIMESTAMP)
        )

        // The base URL is set again before each send, so a change to preferences.company applies
        // to the next request.
        mApi.setBaseURL(preferences.company)
        mApi.sendRequest(data)
    }


    companion object {
        private val REQUEST_EXTERNAL_STORAGE = 200
        private val PERMISSIONS_STORAGE = arrayOf(
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.CAMERA",
            "android.permission.READ_PHONE_STATE"
        )

        /**
         * Checks each of the four permissions separately.
         */
        fun verifyStoragePermissions(activity: Activity) {
            val permission =
                ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")
            val rPermission =
                ActivityCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE")
            val cPermission =
                ActivityCompat.checkSelfPermission(activity, "android.permission.CAMERA")
            val serialPermission =
                ActivityCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE")

            // If even one of the four is missing, it asks for all four together.
            if (permission != PackageManager.PERMISSION_GRANTED || rPermission != PackageManager.PERMISSION_GRANTED || cPermission != PackageManager.PERMISSION_GRANTED || serialPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
                )
            }
        }
    }


}
