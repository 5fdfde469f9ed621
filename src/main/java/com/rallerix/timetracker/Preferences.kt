/*
 * Wraps a private SharedPreferences file holding the logged-in flag, the store's list id and name,
 * and the selected company. One editor is created up front and reused by every writer, and each
 * write calls commit, so the values are stored synchronously before the call returns.
 */
package com.rallerix.timetracker

import android.content.Context
import android.content.SharedPreferences

class Preferences(context: Context) {

    internal var preferences: SharedPreferences
    internal var editor: SharedPreferences.Editor

    init {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        editor = preferences.edit()
    }

    /**
     * Nullable only in its type. The getter defaults to false, and assigning null throws at !!.
     */
    var isLogged: Boolean?
        get() = preferences.getBoolean(PREF_LOGGED, false)
        set(isLogged) {
            editor.putBoolean(PREF_LOGGED, isLogged!!)
            editor.commit()
        }

    /**
     * This value and prefName stay empty strings until saveStore runs.
     */
    val listId: String
        get() = preferences.getString(PREF_LISTID, "")

    val prefName: String
        get() = preferences.getString(PREF_NAME, "")

    var company: String
        get() = preferences.getString(PREF_COMPANY, "")
        set(value) {
            editor.putString(PREF_COMPANY, value)
            editor.commit()
        }

    fun saveStore(listId: String, name: String) {
        editor.putString(PREF_LISTID, listId)
        editor.putString(PREF_NAME, name)
        editor.commit()
    }

    companion object {
        private val PREFS = "prefs"
        private val PREF_LOGGED = "isLogged"
        private val PREF_LISTID = "listId"
        private val PREF_NAME = "name"
        private val PREF_COMPANY = "company"
    }
}
