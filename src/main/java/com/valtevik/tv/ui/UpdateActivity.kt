/*
 * Shows an update screen for an APK whose URL and version label arrive as intent extras, built by
 * the companion's intent factory. Pressing download streams the file into the cache with a live
 * progress bar, then hands it to the system package installer. On Android 8 and later, if the app
 * may not install packages yet, the file is parked in pendingInstall while the user visits the
 * settings screen, and onResume picks the install back up. Close and BACK both end the whole task
 * rather than returning.
 */
package com.valtevik.tv.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.valtevik.tv.R
import com.valtevik.tv.data.UpdateRepository
import com.valtevik.tv.databinding.ActivityUpdateBinding
import com.valtevik.tv.util.brandText
import java.io.File
import kotlinx.coroutines.launch

/**
 * Downloads the APK and hands it to the package installer.
 */
class UpdateActivity : AppCompatActivity() {

    private lateinit var b: ActivityUpdateBinding
    private lateinit var apkUrl: String
    /**
     * Set for the whole download so repeated clicks cannot start a second one; the coroutine
     * clears it when the download ends.
     */
    private var downloading = false
    /**
     * Non-null only while waiting for the user to grant install permission in settings; onResume
     * consumes it.
     */
    private var pendingInstall: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityUpdateBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.brand.text = brandText(this)
        // A missing extra becomes an empty string, which startDownload treats as nothing to
        // download.
        apkUrl = intent.getStringExtra(EXTRA_URL).orEmpty()
        val version = intent.getStringExtra(EXTRA_VERSION).orEmpty()
        // With version "2.1" the label is the update_version string formatted with "2.1"; with no
        // version the label stays blank.
        b.version.text = if (version.isNotEmpty()) getString(R.string.update_version, version) else ""

        b.btnDownload.setOnClickListener { startDownload() }
        b.btnClose.setOnClickListener { exitApp() }
        b.btnDownload.requestFocus()
    }

    private fun startDownload() {
        if (downloading || apkUrl.isEmpty()) return
        downloading = true
        b.btnDownload.isEnabled = false
        b.progress.visibility = View.VISIBLE
        b.progress.progress = 0
        b.status.visibility = View.VISIBLE
        b.status.text = getString(R.string.update_downloading, 0)

        // Uses external cache if available, else internal cache; the fixed name means each
        // download replaces the previous file.
        val target = File(externalCacheDir ?: cacheDir, "valtevik_update.apk")
        lifecycleScope.launch {
            // Progress is posted with runOnUiThread, so the views are updated on the main thread
            // even if the callback is called from another thread.
            val ok = UpdateRepository.download(apkUrl, target) { pct ->
                runOnUiThread {
                    b.progress.progress = pct
                    b.status.text = getString(R.string.update_downloading, pct)
                }
            }
            downloading = false
            // The button is re-enabled on both success and failure, so a failed download can be
            // retried.
            b.btnDownload.isEnabled = true
            if (ok) {
                installApk(target)
            } else {
                b.status.text = getString(R.string.update_failed)
                b.progress.visibility = View.GONE
            }
        }
    }

    private fun installApk(file: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            pendingInstall = file
            val settings = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
            )
            // If no settings screen handles the request, try the installer directly instead of
            // leaving the user stuck.
            if (settings.resolveActivity(packageManager) != null) {
                Toast.makeText(this, R.string.update_allow_install, Toast.LENGTH_LONG).show()
                startActivity(settings)
            } else {
                launchInstaller(file)
            }
            return
        }
        launchInstaller(file)
    }

    private fun launchInstaller(file: File) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val uri = FileProvider.getUriForFile(
                    this@UpdateActivity, "$packageName.fileprovider", file
                )
                setDataAndType(uri, APK_MIME)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                setDataAndType(Uri.fromFile(file), APK_MIME)
            }
        }
        // Only a failing startActivity is caught, for example when no app handles the APK type; it
        // shows the failure message instead of crashing.
        runCatching { startActivity(intent) }.onFailure {
            Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning from the "install unknown apps" settings screen.
        pendingInstall?.let { pending ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()) {
                pendingInstall = null
                launchInstaller(pending)
            }
        }
    }

    private fun exitApp() {
        // Finishes this activity and every activity below it in the same task.
        finishAffinity()
    }

    /** BACK exits the app instead of returning to the previous screen. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitApp()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        private const val EXTRA_URL = "apk_url"
        private const val EXTRA_VERSION = "version"
        private const val APK_MIME = "application/vnd.android.package-archive"

        fun intent(context: Context, version: String, apkUrl: String): Intent =
            Intent(context, UpdateActivity::class.java)
                .putExtra(EXTRA_VERSION, version)
                .putExtra(EXTRA_URL, apkUrl)
    }
}
