/*
 * Acts as the system and the user for Robolectric tests: it starts activities from intents, idles
 * the main looper while background work posts back, and reads dialogs and screen text. The stub
 * backend is started once, on first use, and kept for every later access; fresh resets it and
 * wipes the Realm store before each test. The waiting helpers all poll the same way, idling in 100
 * ms slices until something appears or ten seconds pass, then return null or throw.
 */
package com.soltavo.you

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.soltavo.you.services.RealmService
import com.soltavo.you.ui.CodeActivity
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendServer

/** What a run does as the Android system and the user: follows started activities, idles, reads the screen. */
object Run {
    /**
     * lazy: the server starts on first access and the same instance serves every later one.
     */
    val backend: BackendServer by lazy { BackendServer.start() }

    /** Idles the main looper while background work (network, Branch) posts back, for up to [millis]. */
    fun idle(millis: Long = 300) {
        // The loop runs at least once, so idle(0) still drains the looper twice around a 20 ms
        // sleep; the sleep gives background threads time to post back.
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        // A last drain catches work posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * setup() takes the activity through create, start and resume to visible; the default intent
     * names only the class.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Opens [intent] as Android does: its activity created and resumed. */
    fun open(intent: Intent): Activity {
        // Only the component's class name chooses the activity; the intent itself is passed on so
        // its extras reach the screen.
        @Suppress("UNCHECKED_CAST")
        return start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** The next activity that [from] (or the application) started, created and resumed; null if none. */
    fun next(from: Activity): Activity? = startedIntent(from)?.let { open(it) }

    /**
     * The activity's shadow is checked first, then the application's. Reading nextStartedActivity
     * removes the intent, so each one is returned only once.
     */
    private fun startedIntent(from: Activity): Intent? =
        shadowOf(from).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Waits up to [millis] for [from] (or the application) to start another activity; its intent, not opened. */
    fun started(from: Activity, millis: Long = 10000): Intent? {
        val end = System.currentTimeMillis() + millis
        // Checks after each 100 ms idle; with the default wait that is at most about a hundred
        // rounds.
        while (System.currentTimeMillis() < end) {
            idle(100)
            startedIntent(from)?.let { return it }
        }
        return null
    }

    /** Waits up to [millis] for [from] to start another activity, and opens it. */
    fun await(from: Activity, millis: Long = 10000): Activity? = started(from, millis)?.let { open(it) }

    /** Waits for the AlertDialog the app shows. */
    fun dialog(): AlertDialog {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            idle(100)
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { return it }
        }
        throw AssertionError("no dialog shown")
    }

    /**
     * A fresh app with no stored data: the backend back to its data file, the store wiped, the
     * permissions given or not. Call first in each test.
     */
    fun fresh(grant: Boolean = true) {
        // The backend goes back to its data file and the store is emptied; fresh(false) grants no
        // permissions.
        backend.reset()
        RealmService.deleteAllData()
        // Android creates the manifest's providers; Robolectric leaves it to the run
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** Types [code] into code entry and submits it, as a user does; returns the screen reached (Terms on success). */
    fun enterCode(code: String = "HOME42"): Activity? {
        val screen = start(CodeActivity::class.java)
        // The code is typed and submitted like a user would; await opens the next screen, or gives
        // null if none starts within ten seconds.
        screen.findViewById<EditText>(R.id.code_edit_text).setText(code)
        screen.findViewById<View>(R.id.submit_btn).performClick()
        return await(screen)
    }

    /** The texts the screen shows, in layout order. */
    fun texts(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            // Invisible views are skipped together with their children; an empty EditText
            // contributes its hint, and blank texts are dropped.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) (if (v is EditText && v.text.isEmpty()) v.hint else v.text)?.toString()
                ?.takeIf { it.isNotBlank() }?.let { out.add(it) }
            // Children are walked depth first, which yields the texts in layout order.
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }
}
