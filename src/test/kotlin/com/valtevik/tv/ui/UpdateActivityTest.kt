/*
 * Tests the update screen's download and hand-off to the installer, the version comparison and the
 * failure path. download() opens UpdateActivity for version 1.1.0 with StandIn's APK URL, presses
 * Download and pumps until the screen starts an intent. It returns the controller so a test can
 * keep driving the lifecycle. Which intent comes out depends on canRequestPackageInstalls, which
 * the first test switches through the package manager's shadow.
 */
package com.valtevik.tv.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView
import com.valtevik.tv.R
import com.valtevik.tv.data.UpdateRepository
import com.valtevik.tv.pump
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() = StandIn.start()

    /** Opens the update screen for the stand-in's APK and presses Download; returns it and what it started. */
    private fun download(): Pair<ActivityController<UpdateActivity>, Intent> {
        val apk = "${StandIn.origin}/cineplex_apk/valtevik_tv.apk"
        val c = Robolectric.buildActivity(UpdateActivity::class.java, UpdateActivity.intent(app, "1.1.0", apk)).setup()
        val screen = c.get()
        screen.findViewById<Button>(R.id.btnDownload).performClick()
        var next: Intent? = null
        assertTrue(pump(10_000) { shadowOf(screen).nextStartedActivity?.also { next = it } != null })
        return c to next!!
    }

    // FileProvider caches its roots per process, and each test has new app dirs: only this test may install.
    @Test fun downloadHandsApkToInstallerOrInstallSettings() {
        val pm = shadowOf(app.packageManager)
        pm.setCanRequestPackageInstalls(true)
        val (first, install) = download()
        val screen = first.get()
        fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
        assertEquals("Version 1.1.0 is available", text(R.id.version))
        // The status stops at the downloading text at 100 %.
        assertEquals(app.getString(R.string.update_downloading, 100), text(R.id.status))
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("com.valtevik.tv.fileprovider", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer must be granted read access to the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The provider's "update" root is the external cache.
        assertEquals("update", install.data!!.pathSegments.first())
        // The last path segment names the file in the external cache, which must hold all 64 KiB.
        val bytes = File(app.externalCacheDir, install.data!!.lastPathSegment!!).readBytes()
        assertEquals(64 * 1024, bytes.size)
        assertArrayEquals(byteArrayOf(0x50, 0x4b, 3, 4), bytes.copyOf(4))
        screen.findViewById<Button>(R.id.btnClose).performClick()
        assertTrue(screen.isFinishing)

        // Installs from unknown sources not allowed: the settings first, the installer on return.
        pm.setCanRequestPackageInstalls(false)
        val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))
        pm.addResolveInfoForIntent(settings, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "UnknownSources" }
        })
        val (c, asked) = download()
        assertEquals(settings.action to settings.data, asked.action to asked.data)
        pm.setCanRequestPackageInstalls(true)
        // Pause and resume play the part of coming back from settings. With installs now allowed,
        // resume starts the installer for the same file.
        val blocked = c.pause().resume().get()
        assertEquals(install.data, shadowOf(blocked).nextStartedActivity.data)
        blocked.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // BACK finishes the screen that was waiting on the settings.
        assertTrue(blocked.isFinishing)
    }

    @Test fun updateRequiredOnlyForNumericallyNewerVersion() {
        fun required(v: String) = UpdateRepository.isUpdateRequired(UpdateRepository.Info(v, "", ""))
        for (v in listOf("1.0.1", "1.0.10", "1.1", "1.0.0.1", "2")) assertTrue(v, required(v))
        // Equal versions are not newer, including 1.0 against 1.0.0, and neither is any version
        // with a lower first part.
        for (v in listOf("1.0.0", "1.0", "0.10.0", "0.9.99")) assertFalse(v, required(v))
    }

    @Test fun failedDownloadGivesFalseAndNoFile() {
        val missing = "${StandIn.origin}/cineplex_apk/missing.apk"
        // One URL names a file StandIn does not have, and the other connects to port 1 on
        // localhost.
        for (url in listOf(missing, "http://127.0.0.1:1/x.apk")) {
            // A stale file is written first, so the check shows that a failed download deletes it.
            val file = File(app.cacheDir, "update.apk").apply { writeText("stale") }
            assertFalse(url, runBlocking { UpdateRepository.download(url, file) {} })
            assertFalse(url, file.exists())
        }
        // The screen says so and offers Download again.
        val screen = Robolectric.buildActivity(UpdateActivity::class.java, UpdateActivity.intent(app, "1.1.0", missing))
            .setup().get()
        val button = screen.findViewById<Button>(R.id.btnDownload).apply { performClick() }
        val status = screen.findViewById<TextView>(R.id.status)
        assertTrue(pump(10_000) { status.text.toString() == app.getString(R.string.update_failed) })
        // The button is enabled again so the user can retry.
        assertTrue(button.isEnabled)
    }
}
