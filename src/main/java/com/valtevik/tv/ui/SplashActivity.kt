package com.valtevik.tv.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.valtevik.tv.R
import com.valtevik.tv.ValteVikApp
import com.valtevik.tv.data.AuthRepository
import com.valtevik.tv.data.UpdateRepository
import com.valtevik.tv.databinding.ActivitySplashBinding
import com.valtevik.tv.util.Diag
import com.valtevik.tv.util.brandText
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File

/**
 * Shows the brand and a status text while it checks for a required update and signs in,
 * then routes: update required -> UPDATE, auto-login OK -> HOME (with the downloaded intro
 * video, if any), else -> LOGIN. A crash marker -> crash screen first.
 */
class SplashActivity : AppCompatActivity() {

    /** Bound every network step so a dead connection can never hang the splash —
     * each timeout falls through to LOGIN/HOME. */
    private companion object {
        /**
         * Worst case before HOME is 8 + 15 + 25 = 48 s: update check, then sign-in, then intro
         * download.
         */
        const val AUTH_TIMEOUT_MS = 15_000L
        const val INTRO_TIMEOUT_MS = 25_000L
        const val UPDATE_TIMEOUT_MS = 8_000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.brand.text = brandText(this)

        // Journal the launch immediately, before anything can hang or crash.
        Diag.begin(this)

        // Last crash -> show the crash screen instead of riding into the splash.
        if (File(ValteVikApp.crashFile(application)).exists()) {
            Diag.log(this, "crash-file present -> CrashActivity")
            startActivity(Intent(this, CrashActivity::class.java))
            finish()
            // Returning here means the coroutine is never launched, so no routing races the crash
            // screen.
            return
        }

        lifecycleScope.launch {
            // lifecycleScope runs on the main dispatcher, so the view can be updated directly
            // between suspending calls.
            binding.status.text = getString(R.string.checking_update)
            Diag.log(this@SplashActivity, "checking update")

            // Update gate first: a required release blocks the app until installed.
            // A timeout simply skips the check.
            val update = withTimeoutOrNull(UPDATE_TIMEOUT_MS) { UpdateRepository.fetch() }
            Diag.log(this@SplashActivity, "update done (got=${update != null})")
            if (update != null && UpdateRepository.isUpdateRequired(update)) {
                Diag.log(this@SplashActivity, "update required -> UpdateActivity")
                startActivity(
                    UpdateActivity.intent(this@SplashActivity, update.version, update.apkUrl)
                )
                // Finishing keeps the splash off the back stack.
                finish()
                return@launch
            }

            binding.status.text = getString(R.string.signing_in)
            Diag.log(this@SplashActivity, "signing in")
            // A timed-out sign-in counts as not signed in.
            val loggedIn = withTimeoutOrNull(AUTH_TIMEOUT_MS) { AuthRepository.autoLogin() } ?: false
            Diag.log(this@SplashActivity, "auth done (ok=$loggedIn)")
            if (!loggedIn) {
                startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                finish()
                return@launch
            }

            // Intro video from the update info: on any failure or timeout the cached file
            // is dropped and HOME starts without an intro path.
            val introFile = File(cacheDir, "intro.mp4")
            // No update info (timeout or null fetch) gives an empty URL, so HOME starts without an
            // intro.
            val videoUrl = update?.introVideo.orEmpty()
            val introPath = if (videoUrl.isEmpty()) {
                // Drops any file left from an earlier launch so the cache does not keep a stale
                // intro.
                introFile.delete()
                null
            } else {
                // A timeout yields null and a failed download false; comparing with true treats
                // both as no intro.
                val downloaded = withTimeoutOrNull(INTRO_TIMEOUT_MS) {
                    UpdateRepository.download(videoUrl, introFile) { }
                } == true
                if (downloaded) introFile.absolutePath else {
                    introFile.delete()
                    null
                }
            }

            Diag.log(this@SplashActivity, "-> HomeActivity")
            startActivity(Intent(this@SplashActivity, HomeActivity::class.java).apply {
                // The extra is set only when the download succeeded; otherwise HomeActivity
                // receives no EXTRA_INTRO key.
                if (introPath != null) putExtra(HomeActivity.EXTRA_INTRO, introPath)
            })
            finish()
        }
    }
}
