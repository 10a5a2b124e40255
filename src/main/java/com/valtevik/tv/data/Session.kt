/*
 * Keeps the login session in a private SharedPreferences file. Each property reads or writes its
 * own key directly and falls back to an empty string. init must run first, because prefs is
 * lateinit.
 */
package com.valtevik.tv.data

import android.content.Context
import android.content.SharedPreferences

/** Persists the login session: access token, user id, credentials and display name. */
object Session {
    private lateinit var prefs: SharedPreferences

    private const val PREF = "valtevik_session"

    fun init(context: Context) {
        prefs = context.applicationContext
            .getSharedPreferences(PREF, Context.MODE_PRIVATE)
    }

    /**
     * Setters use apply, which updates memory at once and writes to disk in the background.
     */
    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(v) = prefs.edit().putString("token", v).apply()

    var userId: String
        get() = prefs.getString("user_id", "") ?: ""
        set(v) = prefs.edit().putString("user_id", v).apply()

    var username: String
        get() = prefs.getString("username", "") ?: ""
        set(v) = prefs.edit().putString("username", v).apply()

    var password: String
        get() = prefs.getString("password", "") ?: ""
        set(v) = prefs.edit().putString("password", v).apply()

    var displayName: String
        get() = prefs.getString("display_name", "") ?: ""
        set(v) = prefs.edit().putString("display_name", v).apply()

    /**
     * The session counts as logged in only when both the token and the user id are non-empty;
     * saved credentials alone are not enough.
     */
    val isLoggedIn: Boolean
        get() = token.isNotEmpty() && userId.isNotEmpty()

    fun save(
        token: String,
        userId: String,
        displayName: String,
        user: String,
        pass: String,
    ) {
        // One editor and one apply, so all five values change together rather than key by key.
        prefs.edit()
            .putString("token", token)
            .putString("user_id", userId)
            .putString("display_name", displayName)
            .putString("username", user)
            .putString("password", pass)
            .apply()
    }

    fun clear() {
        // Removes every key, credentials included, so afterwards autoLogin skips the
        // saved-credentials step and moves on to the later sources.
        prefs.edit().clear().apply()
    }
}
