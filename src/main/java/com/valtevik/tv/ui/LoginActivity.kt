/*
 * Signs in on a button press: the button is disabled and the old error hidden,
 * AuthRepository.login runs in lifecycleScope, and the result either opens HomeActivity or shows
 * the error and enables the button again.
 */
package com.valtevik.tv.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.valtevik.tv.R
import com.valtevik.tv.data.AuthRepository
import kotlinx.coroutines.launch

/** User + password sign-in; success opens HOME, a refused login shows the error. */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val user = findViewById<EditText>(R.id.inUser)
        val pass = findViewById<EditText>(R.id.inPass)
        val error = findViewById<TextView>(R.id.error)
        val btn = findViewById<Button>(R.id.btnLogin)
        btn.setOnClickListener {
            // Disabled while the request runs so a second press cannot start a parallel login.
            btn.isEnabled = false
            error.visibility = View.GONE
            lifecycleScope.launch {
                // The user name is trimmed but the password is sent exactly as typed.
                if (AuthRepository.login(user.text.toString().trim(), pass.text.toString())) {
                    startActivity(Intent(this@LoginActivity, HomeActivity::class.java))
                    // finish removes the login screen so Back from home does not return to it.
                    finish()
                } else {
                    error.setText(R.string.login_error)
                    error.visibility = View.VISIBLE
                    btn.isEnabled = true
                }
            }
        }
        user.requestFocus()
    }
}
