package com.valtevik.tv.data

/** Central server configuration. */
object ServerConfig {
    /** Emby VOD server. */
    const val VOD_BASE: String = "https://203.0.113.10:8891"

    /** Live TV REST API. */
    const val LIVE_BASE: String = "http://203.0.113.10:8889"

    const val UPDATE_JSON_URL: String = "http://203.0.113.10/cineplex_apk/valtevik_tv.json"

    /** Shared fallback account for auto-login (empty disables). */
    const val SHARED_USER: String = ""
    const val SHARED_PASS: String = ""

    const val HOST: String = "203.0.113.10"

    const val EMBY_AUTH: String =
        "MediaBrowser Client=\"ValteVik\", Device=\"AndroidTV\", " +
        "DeviceId=\"valtevik-tv\", Version=\"1.0.0\""

    /** Build token, included in crash reports. */
    const val BUILD_TOKEN: Long = 145980L

}
