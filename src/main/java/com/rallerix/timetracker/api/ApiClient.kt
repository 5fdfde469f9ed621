/*
 * Wraps a Retrofit service over one shared OkHttp client to send multipart form requests and pass
 * parsed results to a listener. Callers first pick an endpoint with one of the URL setters, which
 * rebuilds the Retrofit instance and service in place. They then call a send method, which turns a
 * map of strings, ints and files into RequestBody parts and enqueues the call asynchronously.
 * Non-void sends report back through the ResponseListener with an action code, so
 * setResponseListener must run before such a call completes. Response bodies are re-serialised to
 * JSON and wrapped in ApiResponse.
 */
package com.rallerix.timetracker.api

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.rallerix.timetracker.extensions.NullOnEmptyConverterFactory
import java.io.File
import java.util.HashMap
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The context is only read to decide the logging level; passing null turns HTTP logging off.
 */
class ApiClient(val context: Context?) {

    val base_url = "https://timeapp.example/accountspckg/en/"
    val sid_url = "https://ids.timeapp.example/en/"


    var currentBaseURL = "https://timeapp.example/en/"
    var currentUploadURL = "https://timeapp.example/en/"


    private lateinit var mResponseListener: ResponseListener
    private val mConverter = Gson()
    private val mGson = GsonBuilder()
            .setLenient()
            .create()
    private var showRaw: Boolean = true
    private var showURL: Boolean = true

    /**
     * Every Retrofit instance this class builds reuses this client, so its timeouts and logging
     * level survive URL changes.
     */
    private val mClient: OkHttpClient

    init {
        // BODY level logs complete request and response bodies, including file parts, so only a
        // debuggable build uses it.
        val loggingIntercepter = HttpLoggingInterceptor()
        // Kotlin binds the infix and tighter than !=, so this reads as (flags and FLAG_DEBUGGABLE)
        // != 0.
        val debuggable = context != null && context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        loggingIntercepter.level = if (debuggable) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        mClient = OkHttpClient.Builder()
                .writeTimeout(5, TimeUnit.MINUTES)
                .readTimeout(5, TimeUnit.MINUTES)
                .addInterceptor(loggingIntercepter)
                .build()
    }

    private lateinit var mRetrofit: Retrofit
    private lateinit var mService: ApiService

    /**
     * Init blocks run in declaration order, so mClient is already assigned here; moving this block
     * above the first one would hand Retrofit an uninitialised client.
     */
    init {
        mRetrofit = Retrofit.Builder()
                .baseUrl(currentBaseURL)
                .addConverterFactory(NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .client(mClient)
                .build()
        mService = mRetrofit.create(ApiService::class.java)
    }

    /**
     * Retrofit fixes its base URL at build time, so changing endpoints means building a new
     * instance and service; calls already enqueued keep their old URL.
     */
    private fun setupApi(baseURL: String) {
        mRetrofit = Retrofit.Builder()
                .baseUrl(baseURL)
                .addConverterFactory(NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .client(mClient)
                .build()
        mService = mRetrofit.create(ApiService::class.java)
    }

    fun setResponseListener(listener: ResponseListener) {
        mResponseListener = listener
    }

    /**
     * Any key other than the three listed falls back to URL_IDENTIFY, and the new base also
     * becomes currentBaseURL.
     */
    fun setBaseURL(company: String) {
        currentBaseURL = when (company) {
            "parkin" -> ApiConstant.URL_IDENTIFY_PARKIN
            "nice" -> ApiConstant.URL_IDENTIFY_NICE
            "sids" -> ApiConstant.URL_IDENTIFY_SIDS
            else -> ApiConstant.URL_IDENTIFY
        }
        setupApi(currentBaseURL)
    }

    /**
     * The when has only an else branch, so every company value yields URL_UPLOAD.
     */
    fun setUploadURL(company: String) {
        currentBaseURL = when (company) {
            else -> ApiConstant.URL_UPLOAD
        }
        setupApi(currentBaseURL)
    }

    /**
     * As with the upload setter, the company argument never changes the result; it is always
     * URL_DETECT.
     */
    fun setDetectURL(company: String) {
        currentBaseURL = when (company) {
            else -> ApiConstant.URL_DETECT
        }
        setupApi(currentBaseURL)
    }

    /**
     * Unlike the setters above, this leaves currentBaseURL untouched; Retrofit rejects a base URL
     * that does not end in a slash.
     */
    fun setURL(url: String) {
        mRetrofit = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .client(mClient)
                .build()
        mService = mRetrofit.create(ApiService::class.java)
    }

    /**
     * Fire-and-forget: the outcome is not passed to the listener.
     */
    fun sendRequestVoid(dataMap: Map<String, Any>) {
        val map = mapObjectsToMapRequestBody(dataMap)
        val call = mService.sendRequestVoid(map)
        if (showURL) Log.d(TAG, "REQUEST URL: ${call.request().url()}")
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>?, response: Response<Void>?) {
                response?.body().toString()
            }

            override fun onFailure(call: Call<Void>?, t: Throwable?) {
                print(t?.message)
            }

        })

    }

    /**
     * Results reach the listener with action code 0, which callers must tell apart from the
     * requestType.type codes used below.
     */
    fun sendRequest(dataMap: Map<String, Any>) {
        val map = mapObjectsToMapRequestBody(dataMap)
        val call = mService.sendRequestTo(map)
        if (showURL) Log.d(TAG, "REQUEST URL: ${call.request().url()}")
        call.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                print(response?.body().toString())
                if (response.isSuccessful) mResponseListener.requestSuccess(0, convertResponse(response))
                else mResponseListener.requestFailed(0, response.message())
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                mResponseListener.requestFailed(0, t.message ?: t.toString())
            }
        })
    }

    fun sendRequest(dataMap: Map<String, Any>, requestType: ApiRequest) {
        val map = mapObjectsToMapRequestBody(dataMap)
        // The when is exhaustive over ApiRequest, so adding an enum value will not compile until
        // it is mapped here.
        val call = when (requestType) {
            ApiRequest.UPLOAD -> mService.sendRequestToUpload(map)
            ApiRequest.DETECT -> mService.sendRequestDetect(map)
            ApiRequest.IDENTIFY -> mService.sendRequestDetect(map)
        }
        if (showURL) Log.d(TAG, "REQUEST URL: ${call.request().url()}")
        call.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                print(response?.body().toString())
                if (response.isSuccessful) mResponseListener.requestSuccess(requestType.type, convertResponse(response))
                else mResponseListener.requestFailed(requestType.type, response.message())

            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                mResponseListener.requestFailed(requestType.type, t.message ?: t.toString())
            }

        })

    }

    /**
     * The only difference from sendRequest is that DETECT goes through sendRequestLargeDetect.
     */
    fun sendLargeRequest(dataMap: Map<String, Any>, requestType: ApiRequest) {
        val map = mapObjectsToMapRequestBody(dataMap)
        val call = when (requestType) {
            ApiRequest.UPLOAD -> mService.sendRequestToUpload(map)
            ApiRequest.DETECT -> mService.sendRequestLargeDetect(map)
            ApiRequest.IDENTIFY -> mService.sendRequestDetect(map)
        }
        if (showURL) Log.d(TAG, "REQUEST URL: ${call.request().url()}")
        call.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                print(response?.body().toString())
                if (response.isSuccessful) mResponseListener.requestSuccess(requestType.type, convertResponse(response))
                else mResponseListener.requestFailed(requestType.type, response.message())

            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                mResponseListener.requestFailed(requestType.type, t.message ?: t.toString())
            }
        })
    }

    /**
     * Always uses sendRequestDetectVoid, whatever requestType is, and reports nothing to the
     * listener.
     */
    fun sendRequestVoid(dataMap: Map<String, Any>, requestType: ApiRequest) {
        val map = mapObjectsToMapRequestBody(dataMap)
        val call = mService.sendRequestDetectVoid(map)
        if (showURL) Log.d(TAG, "REQUEST URL: ${call.request().url()}")
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                print(response?.body().toString())
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                print(t.message)
            }

        })
    }

    private fun stringToRequestBody(value: String?): RequestBody {
        return RequestBody.create(MediaType.parse("text/plain"), value)
    }

    private fun objToRequestBody(value: Any): RequestBody {
        // Every file part is labelled image/png whatever its real type; a non-File value would
        // fail the cast, but the only caller passes Files.
        return RequestBody.create(MediaType.parse("image/png"), value as File)
    }

    // Multipart part name that also carries the file name
    private fun getFileNameFormat(key: String, value: Any): String {
        // For key "photo" and file a.png this yields photo"; filename="a.png" with a trailing
        // space.
        return key + "\"; filename=\"" + (value as File).name + "\" "
    }

    fun jsonObjectToRequestBody(obj: JSONObject): RequestBody {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                obj.toString())
    }

    /**
     * Values that are not String, Int or File, such as Long or Boolean, are dropped without error;
     * Int 42 is sent as the text "42".
     */
    private fun mapObjectsToMapRequestBody(dataMap: Map<String, Any>): HashMap<String, RequestBody> {
        val map = HashMap<String, RequestBody>()
        for ((key, value) in dataMap) {
            when {
                value is String -> map[key] = stringToRequestBody(value)
                value is Int -> map[key] = stringToRequestBody("" + value)
                // File entries are stored under the rewritten key, not the plain key.
                value is File -> map[getFileNameFormat(key, value)] = objToRequestBody(value)
            }
        }
        return map
    }

    /**
     * Returns an empty ApiResponse rather than throwing when the body cannot be read as a JSON
     * object.
     */
    fun convertResponse(response: Response<Any>): ApiResponse {
        return try {
            // Gson turns the generically parsed body back into text for org.json; a null body
            // becomes "null" and a top-level array is not an object, so both throw JSONException
            // and reach the fallback.
            val json = JSONObject(mConverter.toJson(response.body()))
            ApiResponse(json)
        } catch (ex: JSONException) {
            ex.printStackTrace()
            ApiResponse(JSONObject())
        }
    }

    /**
     * Read only by LogJsonInterceptor.
     */
    fun showRawResponse(show: Boolean) {
        showRaw = show
    }

    /**
     * Checked by each send method just before it enqueues its call.
     */
    fun showRequestUrl(show: Boolean) {
        showURL = show
    }

    // Reads the body for logging and rebuilds the response, since a body can only be consumed once
    inner class LogJsonInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain?): okhttp3.Response {
            val request = chain?.request()
            val response = chain?.proceed(request)
            // string() reads the whole body into memory, and the rebuilt response below carries
            // that copy with the original content type.
            val rawJson: String = response?.body()!!.string()
            if (showRaw) Log.d(TAG, String.format("Raw Response: %s", rawJson))
            return response.newBuilder()
                    .body(ResponseBody.create(response.body()!!.contentType(), rawJson))
                    .build()
        }
    }

    /**
     * action is 0 from sendRequest(Map) and requestType.type from the overloads that take an
     * ApiRequest.
     */
    interface ResponseListener {
        fun requestSuccess(action: Int, response: ApiResponse)
        fun requestFailed(action: Int, errorMessage: String)
    }

    interface ResponseListenerVoid {
        fun requestSuccess(action: Int, response: ApiResponse)
        fun requestFailed(action: Int, errorMessage: String)
    }

    companion object {
        /**
         * Tag used by every Log.d call in this class.
         */
        private const val TAG = "ApiClient"
    }
}
