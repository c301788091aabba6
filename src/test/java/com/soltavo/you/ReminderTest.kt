/*
 * Drives the reminder screen under Robolectric against the stub backend. A test signs in, taps a
 * time button on LaterActivity and confirms the dialog, then checks the JobScheduler's pending job
 * and the reminder time stored in the Realm session. The private choose helper carries each tap
 * through the dialog and the screen's finish. The app and jobs getters read the live application
 * on every access, so they see whatever Run.fresh set up. The first test then runs the job by hand
 * through JobSchedulerService to check the notification and where it leads, and finally cancels;
 * the second seeds a past reminder directly.
 */
package com.soltavo.you

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.soltavo.you.extensions.JobSchedulerService
import com.soltavo.you.services.RealmService
import com.soltavo.you.ui.LaterActivity
import com.soltavo.you.ui.OverviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    /**
     * Getters rather than stored values, so each read goes to the application of the running test,
     * not one captured at construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val jobs get() = app.getSystemService(JobScheduler::class.java)

    /** Taps [button] on the screen, then the dialog's [which] button; gives the dialog's message. */
    private fun choose(screen: LaterActivity, button: Int, which: Int): String {
        screen.findViewById<View>(button).performClick()
        // The dialog is the latest one Robolectric recorded; its message is read before the button
        // is tapped, while the dialog is still showing.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(which).performClick()
        // Even idle(0) drains the main looper twice around a 20 ms sleep, so the work posted by
        // the click, such as scheduling, storing and finishing, has run before the check.
        Run.idle(0)
        // Every choice, cancel included, ends the screen.
        assertTrue(screen.isFinishing)
        return message
    }

    @Test
    fun reminderIsScheduledChangedCancelledAndNotifies() {
        Run.fresh()
        Run.enterCode("HOME42")
        // One hour in milliseconds; each latency check accepts a one-minute window just below the
        // exact value, e.g. 3,540,000 to 3,600,000 ms.
        val hour = 3600_000L

        var screen = Run.start(LaterActivity::class.java)
        // A fresh session has no reminder, so the cancel button is hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.cancel_btn).visibility)
        assertTrue(choose(screen, R.id.hour_btn, DialogInterface.BUTTON_POSITIVE).contains(app.getString(R.string.str_a_hour)))
        // single() fails unless exactly one job is pending, which is what makes the later
        // replacement check meaningful.
        var job = jobs.allPendingJobs.single()
        assertEquals(JobSchedulerService::class.java.name, job.service.className)
        assertTrue(job.minLatencyMillis in hour - 60_000..hour)
        // The stored reminder is an absolute time; minus now it must land in the same one-hour
        // window as the job's latency.
        assertTrue(RealmService.getSession().reminder!! - System.currentTimeMillis() in hour - 60_000..hour)

        // A second choice replaces the first: one job, for tomorrow
        screen = Run.start(LaterActivity::class.java)
        // With a reminder already set, the screen's text switches to the change wording.
        assertEquals(app.getString(R.string.str_change_reminder), screen.findViewById<TextView>(R.id.later_text).text.toString())
        choose(screen, R.id.tomorrow_btn, DialogInterface.BUTTON_POSITIVE)
        job = jobs.allPendingJobs.single()
        // Tomorrow is checked as 24 hours ahead, with the same one-minute slack.
        assertTrue(job.minLatencyMillis in 24 * hour - 60_000..24 * hour)

        // The system runs the job: a notification that opens the overview, and the job is done
        val params = JobParameters::class.java.constructors.first { it.parameterCount == 13 }
            .newInstance(null, null, job.id, null, null, null, 0, false, false, false, null, null, null) as JobParameters
        // JobParameters has no public constructor, so it is built reflectively; only the job id
        // matters here, the rest are nulls, zero and false, and onStartJob is called directly on a
        // created service.
        Robolectric.buildService(JobSchedulerService::class.java).create().get().onStartJob(params)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.app_name), shadowOf(posted).contentTitle)
        // Running the job leaves nothing pending.
        assertTrue(jobs.allPendingJobs.isEmpty())
        // Sending the content intent records the started activity on the application's shadow,
        // where it is read back and then opened.
        posted.contentIntent.send()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(OverviewActivity::class.java.name, open.component!!.className)
        Run.start(OverviewActivity::class.java, open)

        // Cancel clears the job and the stored reminder
        choose(Run.start(LaterActivity::class.java), R.id.hour_btn, DialogInterface.BUTTON_POSITIVE)
        screen = Run.start(LaterActivity::class.java)
        // With a future reminder, the cancel button shows.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.cancel_btn).visibility)
        choose(screen, R.id.cancel_btn, DialogInterface.BUTTON_POSITIVE)
        assertTrue(jobs.allPendingJobs.isEmpty())
        assertNull(RealmService.getSession().reminder)
    }

    @Test
    fun pastReminderCountsAsNone() {
        Run.fresh()
        // The session is written directly, before any code entry, with a reminder one second in
        // the past.
        val session = RealmService.getSession(false)
        session.reminder = System.currentTimeMillis() - 1000
        RealmService.updateSession(session)
        val screen = Run.start(LaterActivity::class.java)
        // hasFutureReminder is false for a passed time, so the screen behaves as if no reminder
        // were set and keeps cancel hidden.
        assertFalse(screen.session.hasFutureReminder)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.cancel_btn).visibility)
    }
}
