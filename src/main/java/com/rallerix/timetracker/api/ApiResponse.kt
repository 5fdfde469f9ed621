/*
 * Wraps a server JSON reply and reads status, action, message and data with fallbacks instead of
 * exceptions. A missing or mistyped key gives false, an empty string or an empty JSON container.
 * getObj maps the whole reply onto loginResponse.
 */
package com.rallerix.timetracker.api

import com.google.gson.Gson
import com.rallerix.timetracker.modules.loginResponse
import org.json.JSONArray
import org.json.JSONObject

class ApiResponse(val jsonObject: JSONObject) {
    fun isSuccess(): Boolean {
        // An absent or non-boolean status reads as false, the same as a reported failure.
        return jsonObject.optBoolean("status", false)
    }

    fun getAction(): String {
        return jsonObject.optString("action", "")
    }

    fun getMessage(): String {
        return jsonObject.optString("message", "")
    }

    fun getDataArray(): JSONArray {
        // If data holds an object, this returns an empty array, so callers must know which shape
        // they expect.
        return if (jsonObject.optJSONArray("data") != null) {
            jsonObject.optJSONArray("data")
        } else {
            JSONArray()
        }
    }

    fun getDataObject(): JSONObject {
        return if (jsonObject.optJSONObject("data") != null) {
            jsonObject.optJSONObject("data")
        } else {
            JSONObject()
        }
    }

    fun getBaseObj(): JSONObject {
        return if (jsonObject.optJSONObject("") != null) {
            jsonObject.optJSONObject("")
        } else {
            JSONObject()
        }
    }

    fun getObj(): loginResponse {
        // Gson parses the reply's string form again, and reply fields with no matching property
        // are ignored.
        return Gson().fromJson(jsonObject.toString(), loginResponse::class.java)
    }
}
