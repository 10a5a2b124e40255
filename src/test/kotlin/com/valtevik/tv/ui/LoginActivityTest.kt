/*
 * Checks that a failed sign-in keeps the login screen usable and shows an error, and that a
 * correct one opens home and closes login.
 */
package com.valtevik.tv.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.valtevik.tv.R
import com.valtevik.tv.data.Session
import com.valtevik.tv.pump
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before fun start() = StandIn.start()

    @Test fun wrongPasswordShowsErrorThenRightOneOpensHome() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val error = a.findViewById<TextView>(R.id.error)
        val btn = a.findViewById<View>(R.id.btnLogin)
        a.findViewById<EditText>(R.id.inUser).setText("anna")
        a.findViewById<EditText>(R.id.inPass).setText("wrong")
        btn.performClick()
        // A wrong password shows the login_error text, leaves the button enabled and starts no
        // other screen.
        assertTrue(pump(10_000) { error.visibility == View.VISIBLE })
        assertEquals(a.getString(R.string.login_error), error.text.toString())
        assertTrue(btn.isEnabled)
        assertFalse(a.isFinishing)
        assertEquals(null, shadowOf(a).peekNextStartedActivity())

        // The same screen retries. Success starts home, finishes login and stores the user's
        // display name in Session.
        a.findViewById<EditText>(R.id.inPass).setText("secret")
        btn.performClick()
        assertTrue(pump(10_000) { shadowOf(a).peekNextStartedActivity() != null })
        assertEquals(HomeActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        assertEquals("Anna Lind", Session.displayName)
    }
}
