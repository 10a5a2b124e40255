/*
 * Holds the server addresses and fixed login values. When the valtevik.server system property is
 * set, it replaces the VOD, live and update-manifest bases with one origin.
 */
package com.valtevik.tv.data

/** Central server configuration. */
object ServerConfig {
    /** -Dvaltevik.server=http://host:port points every server below at that one origin (runs, tests). */
    private val server: String? = System.getProperty("valtevik.server")

    /** Emby VOD server. */
    val VOD_BASE: String = server ?: "https://203.0.113.10:8891"

    /** Live TV REST API. */
    val LIVE_BASE: String = server ?: "http://203.0.113.10:8889"

    val UPDATE_JSON_URL: String = (server ?: "http://203.0.113.10") + "/cineplex_apk/valtevik_tv.json"

    /** Shared fallback account for auto-login (empty disables). */
    const val SHARED_USER: String = ""
    const val SHARED_PASS: String = ""

    val HOST: String = server?.substringAfter("://") ?: "203.0.113.10"

    const val EMBY_AUTH: String =
        "MediaBrowser Client=\"ValteVik\", Device=\"AndroidTV\", " +
        "DeviceId=\"valtevik-tv\", Version=\"1.0.0\""

    /** Build token, included in crash reports. */
    const val BUILD_TOKEN: Long = 145980L

}
