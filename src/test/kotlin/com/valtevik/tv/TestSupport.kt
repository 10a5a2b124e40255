/*
 * Polls until a condition holds: each round advances the main looper by 50 ms of fake time, checks
 * done, then sleeps 15 ms of real time so worker threads can progress.
 */
package com.valtevik.tv

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper in small steps of fake time while the app's network calls run on real
 * threads against the stand-in, until [done] holds or [ms] of real time have passed.
 */
fun pump(ms: Long = 5000, done: () -> Boolean = { false }): Boolean {
    val end = System.nanoTime() + ms * 1_000_000
    while (System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return true
        Thread.sleep(15)
    }
    return done()
}
