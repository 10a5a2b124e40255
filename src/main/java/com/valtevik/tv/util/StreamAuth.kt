/*
 * Encodes "userId:millis" as URL-safe Base64 without line breaks or '=' padding, so every call
 * gives a new value.
 */
package com.valtevik.tv.util

import android.util.Base64

/** The X-Stream-Auth value of the live TV API: the user id and the time it was made, encoded. */
object StreamAuth {
    fun token(userId: String): String =
        Base64.encodeToString(
            "$userId:${System.currentTimeMillis()}".toByteArray(),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        )
}
