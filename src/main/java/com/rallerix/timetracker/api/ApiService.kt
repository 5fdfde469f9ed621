/*
 * Declares Retrofit multipart POST endpoints. Each method sends the given map of named RequestBody
 * parts as form parts and returns a Call that has not run yet. Relative paths resolve against the
 * base URL of the Retrofit instance, and the Call<Void> variants send the same request without
 * reading a response body.
 */
package com.rallerix.timetracker.api

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap
import retrofit2.http.Path
import java.util.HashMap

interface ApiService {

    @Multipart
    @POST("detectLargeFace.php")
    fun sendRequestLargeDetect(@PartMap fields: HashMap<String, RequestBody>): Call<Any>

    @Multipart
    @POST("detectFace.php")
    fun sendRequestDetect(@PartMap fields: HashMap<String, RequestBody>): Call<Any>
    @Multipart
    @POST("detectFace.php")
    fun sendRequestDetectVoid(@PartMap fields: HashMap<String, RequestBody>): Call<Void>

    @Multipart
    @POST("uploadImage.php")
    fun sendRequestToUpload(@PartMap fields: HashMap<String, RequestBody>): Call<Any>

    /**
     * Path values are URL-encoded by default, so a slash inside path or action is encoded rather
     * than adding a segment.
     */
    @Multipart
    @POST("{path}/{action}")
    fun sendRequestTo(@Path("path") path: String, @Path("action") action: String, @PartMap fields: HashMap<String, RequestBody>): Call<Any>

    /**
     * This overload is chosen by having only the field map, and it always posts to the fixed
     * timetracker_data/ endpoint.
     */
    @Multipart
    @POST("timetracker_data/")
    fun sendRequestTo(@PartMap fields: HashMap<String, RequestBody>): Call<Any>

    @Multipart
    @POST("timetracker_data/")
    fun sendRequestVoid(@PartMap fields: HashMap<String, RequestBody>): Call<Void>

}
