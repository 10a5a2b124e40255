/*
 * Shows the text of the file at ValteVikApp.crashFile, or a placeholder when it can't be read,
 * together with its absolute path; the Continue button deletes that file and starts SplashActivity
 * as the root of a new task.
 */
package com.valtevik.tv.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valtevik.tv.R
import com.valtevik.tv.ValteVikApp
import java.io.File

/**
 * Shown after a crash: displays the saved stack trace and the path of the
 * crash file. Continue deletes the file and restarts at the splash screen.
 */
class CrashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crash)

        val file = File(ValteVikApp.crashFile(application))
        // runCatching turns any read failure, such as a missing file, into the placeholder text
        // instead of an exception.
        val trace = runCatching { file.readText() }.getOrDefault("(crash file unreadable)")
        findViewById<TextView>(R.id.trace).text = trace
        findViewById<TextView>(R.id.path).text = file.absolutePath

        val ok = findViewById<Button>(R.id.btnContinue)
        // Focus starts on Continue so a single D-pad press acts on it.
        ok.requestFocus()
        ok.setOnClickListener {
            // The result of delete is ignored, so the restart happens even if the file stays.
            file.delete()
            // CLEAR_TASK with NEW_TASK removes every activity in the task, including this one, so
            // Back from the splash screen can't return here.
            startActivity(
                Intent(this, SplashActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            finish()
        }
    }
}
