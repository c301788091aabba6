/*
 * Lets the user set a reminder in one hour, tonight at 20:00 or at the same time tomorrow. Each
 * choice builds a Calendar from the current time and passes it to setupNotification. That method
 * schedules through AppService and then confirms in a dialog that closes the screen. When the
 * session already has a future reminder, the heading changes and a cancel button appears, which
 * clears the current notification after a yes/no dialog. The tonight button is hidden in the
 * evening, and onPause records this screen's class name in preferences.
 */
package com.soltavo.you.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.soltavo.you.R
import com.soltavo.you.services.AppService
import com.soltavo.you.ui.base.BaseToolbarActivity
import com.soltavo.you.utils.PreferenceUtils

import java.util.Calendar

class LaterActivity : BaseToolbarActivity() {

    private val TAG = "LATER_ACTIVITY"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_later)

        setupToolbarAndMenu(resources.getString(R.string.str_set_reminder), true)

        val laterText = findViewById<TextView>(R.id.later_text)
        val hourBtn = findViewById<Button>(R.id.hour_btn)
        val tonightBtn = findViewById<Button>(R.id.tonight_btn)
        val tomorrowBtn = findViewById<Button>(R.id.tomorrow_btn)
        val cancelBtn = findViewById<Button>(R.id.cancel_btn)
        // Runs once at creation, so the tonight button stays hidden or shown even if the clock
        // crosses 19:00 while the screen is open.
        hideTonight(tonightBtn)
        if(session.hasFutureReminder){
            laterText.text = resources.getString(R.string.str_change_reminder)
            cancelBtn.visibility = View.VISIBLE
        }

        hourBtn.setOnClickListener(View.OnClickListener {
            var cal = Calendar.getInstance()
            // Adding one hour rolls over into the next day when needed. For example, 23:30 becomes
            // 00:30 tomorrow.
            cal.add(Calendar.HOUR, 1)
            setupNotification(cal, resources.getString(R.string.str_a_hour))
        })

        tonightBtn.setOnClickListener(View.OnClickListener {
            var cal = Calendar.getInstance()
            // Only the hour changes, and minutes and seconds keep their current values. At 14:37,
            // the reminder is set for 20:37 today.
            cal.set(Calendar.HOUR_OF_DAY, 20)
            setupNotification( cal, resources.getString(R.string.str_tonight))
        })

        tomorrowBtn.setOnClickListener(View.OnClickListener {
            var cal = Calendar.getInstance()
            // Keeps the current time of day. Tuesday 09:15 becomes Wednesday 09:15.
            cal.add(Calendar.DATE, 1)
            setupNotification(cal, resources.getString(R.string.str_tommorow))
        })

        cancelBtn.setOnClickListener(View.OnClickListener {
            // "No" only dismisses the dialog. "Yes" clears the current notification through
            // AppService and then leaves the screen.
            val dialog = AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.str_cancel))
                .setMessage(resources.getString(R.string.str_cancel_reminder))
                .setNegativeButton(resources.getString((R.string.str_no))) { dialog, whichButton -> dialog.cancel() }
                .setPositiveButton(resources.getString((R.string.str_yes))) {dialog, whichButton ->
                    AppService.clearCurrentNotification(this)
                    onBackPressed()
                }.create()
            dialog.show()
        })
    }

    /**
     * Schedules the reminder before showing the dialog, so it is set even if the dialog is
     * dismissed without pressing OK. Only OK calls onBackPressed. alertDelayText fills the gap in
     * the message, for example "You'll be reminded tonight…".
     */
    private fun setupNotification(cal: Calendar, alertDelayText: String){
        AppService.scheduleNotification(this, session, cal)

        val dialog = AlertDialog.Builder(this)
            .setTitle(resources.getString((R.string.str_thank_you)))
            .setMessage("You\u2019ll be reminded $alertDelayText to take and submit your photos.")
            .setPositiveButton("OK") { dialog, which ->
                onBackPressed()
            }.create()
        dialog.show()
    }

    override fun onPause() {
        super.onPause()
        // Overwrites the stored "LastActivity" value with this class's fully qualified name on
        // every pause.
        PreferenceUtils(this).saveString("LastActivity", javaClass.name)
    }


    // Hides the "tonight" option between 19:00 and midnight
    private fun hideTonight(btn : Button){
        var now = Calendar.getInstance()
        var startTime = Calendar.getInstance()
        startTime.set(Calendar.HOUR_OF_DAY, 19)
        startTime.set(Calendar.MINUTE, 0)
        startTime.set(Calendar.SECOND, 0)
        var endTime = Calendar.getInstance()
        // Hour 24 on the default lenient Calendar rolls over to 00:00 the next day, so the window
        // ends at midnight tonight.
        endTime.set(Calendar.HOUR_OF_DAY, 24)
        endTime.set(Calendar.MINUTE, 0)
        endTime.set(Calendar.SECOND, 0)
        // Both comparisons are strict. At 21:10 the time falls inside the window and the button is
        // hidden, while at 18:45 it stays visible.
        if(now.compareTo(startTime) > 0 && now.compareTo(endTime) < 0 ){
            btn.visibility = View.GONE
        }
    }
}
