/*
 * Runs the app from its launcher intent and then follows it screen by screen until no further
 * screen comes.
 */
package com.soltavo.you

import android.content.Intent
import com.soltavo.you.ui.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start command (not part of the test run): the backend stand-in up, then App and the
 * launcher activity as Android starts them, following each screen the app opens, printing what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun launch() {
        // Evaluated only for its side effect, so the backend is up before the splash screen makes
        // its first request.
        Run.backend
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
        var screen: android.app.Activity? = Run.start(SplashActivity::class.java, launcher)
        println()
        while (screen != null) {
            println("[${screen.javaClass.simpleName}] " + Run.texts(screen).joinToString(" | "))
            // A null from Run.await ends the loop, after the last screen's texts were printed.
            screen = Run.await(screen, 5000)
        }
    }
}
