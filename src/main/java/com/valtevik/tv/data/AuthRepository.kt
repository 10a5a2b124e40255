/*
 * Logs in by posting the username and password as JSON to the VOD server's authenticate endpoint.
 * On a 200 reply that carries both an access token and a user id, it writes them together with the
 * credentials into Session in one save. autoLogin tries up to three credential sources in order
 * and stops at the first success. Every failure, including network and JSON errors, comes back as
 * false; only coroutine cancellation escapes.
 */
package com.valtevik.tv.data

import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject

/**
 * Logs in against the Emby VOD server via /Users/AuthenticateByName and
 * stores the resulting access token and user in [Session].
 */
object AuthRepository {

    /** Returns true when the login succeeded and the session was saved. */
    suspend fun login(username: String, password: String): Boolean = try {
        val body = JSONObject().put("Username", username).put("Pw", password).toString()
        val r = Net.postJson(
            "${ServerConfig.VOD_BASE}/Users/AuthenticateByName",
            body,
            mapOf(
                "X-Emby-Authorization" to ServerConfig.EMBY_AUTH,
                "Content-Type" to "application/json",
            ),
        )
        // Any status other than 200, redirects included, counts as a failed login.
        if (r.code != 200) {
            false
        } else {
            val json = JSONObject(r.body)
            val token = json.optString("AccessToken")
            // getJSONObject throws when "User" is absent; the catch below turns that into false.
            val user = json.getJSONObject("User")
            val userId = user.optString("Id")
            if (token.isEmpty() || userId.isEmpty()) {
                false
            } else {
                Session.save(
                    token = token,
                    userId = userId,
                    displayName = user.optString("Name", username),
                    user = username,
                    pass = password,
                )
                true
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that a cancelled coroutine stops instead of being reported as a failed
        // login.
        throw e
    } catch (_: Exception) {
        false
    }

    /** Try saved credentials, then configured shared fallback, then the device account. */
    suspend fun autoLogin(): Boolean {
        if (Session.username.isNotEmpty()) {
            if (login(Session.username, Session.password)) return true
        }
        if (ServerConfig.SHARED_USER.isNotEmpty()) {
            if (login(ServerConfig.SHARED_USER, ServerConfig.SHARED_PASS)) return true
        }
        // The last attempt uses a fixed account with an empty password.
        return login("valtevik-tv", "")
    }
}
