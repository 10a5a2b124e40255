/*
 * Checks where the splash sends the user: home after sign-in, the update screen when StandIn
 * offers a newer version, and the crash screen when a crash report file exists. It also checks the
 * order in which AuthRepository.autoLogin tries credentials. route() opens a fresh splash, pumps
 * until it starts a screen and requires that it finished itself. restore resets the offered
 * version so the update gate stays shut for later tests.
 */
package com.valtevik.tv.ui

import android.content.Intent
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import com.valtevik.tv.R
import com.valtevik.tv.ValteVikApp
import com.valtevik.tv.data.AuthRepository
import com.valtevik.tv.data.Session
import com.valtevik.tv.pump
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() = StandIn.start()

    @After fun restore() { StandIn.offeredVersion = "1.0.0" }

    /** Starts a splash and waits for the screen it opens; the splash leaves the back stack. */
    private fun route(): Pair<SplashActivity, Intent> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        // nextStartedActivity consumes the intent, so it is kept in next the moment it appears.
        assertTrue(pump(10_000) { shadowOf(splash).nextStartedActivity?.also { next = it } != null })
        assertTrue(splash.isFinishing)
        return splash to next!!
    }

    @Test fun splashSignsInOrStopsAtUpdateOrCrash() {
        val (splash, home) = route()
        assertEquals("ValteVik TV", splash.getString(R.string.app_name))
        val brand = splash.findViewById<TextView>(R.id.brand).text as Spanned
        assertEquals("ValteVik", brand.toString())
        // Exactly one colour span, covering the first five characters in brand_red.
        val red = brand.getSpans(0, brand.length, ForegroundColorSpan::class.java).single()
        assertEquals(listOf(0, 5, app.getColor(R.color.brand_red)),
            listOf(brand.getSpanStart(red), brand.getSpanEnd(red), red.foregroundColor))
        assertEquals(app.getString(R.string.signing_in), splash.findViewById<TextView>(R.id.status).text.toString())
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertEquals("ValteVik TV", Session.displayName)

        StandIn.offeredVersion = "1.1.0"
        val update = route().second
        // The download URL is StandIn's origin followed by the fixed APK path.
        val want = UpdateActivity.intent(app, "1.1.0", "${StandIn.origin}/cineplex_apk/valtevik_tv.apk")
        assertEquals(want.component, update.component)
        // Compares every extra of the expected intent, read as a string.
        for (k in want.extras!!.keySet()) assertEquals(want.getStringExtra(k), update.getStringExtra(k))

        // A crash report comes before everything, the update gate included.
        val crash = File(ValteVikApp.crashFile(app)).apply { writeText("trace") }
        assertEquals(CrashActivity::class.java.name, route().second.component!!.className)
        // Deleted so that later splashes in the run are not sent to the crash screen.
        crash.delete()
    }

    @Test fun autoLoginTriesSavedCredentialsBeforeDeviceAccount() {
        fun logins() = StandIn.requests.count { "/Users/AuthenticateByName" in it }
        // A successful login saves the credentials in Session, and autoLogin uses them next.
        assertTrue(runBlocking { AuthRepository.login("anna", "secret") })
        StandIn.clearLog()
        assertTrue(runBlocking { AuthRepository.autoLogin() })
        // The saved credentials work on the first try: one authentication request.
        assertEquals(listOf("Anna Lind", 1), listOf(Session.displayName, logins()))

        // With the saved password broken, autoLogin falls back to the device account after a
        // failed attempt. That makes two authentication requests, and Session now holds the device
        // account.
        Session.password = "wrong"
        StandIn.clearLog()
        assertTrue(runBlocking { AuthRepository.autoLogin() })
        assertEquals(listOf("ValteVik TV", "valtevik-tv", 2), listOf(Session.displayName, Session.username, logins()))
    }
}
