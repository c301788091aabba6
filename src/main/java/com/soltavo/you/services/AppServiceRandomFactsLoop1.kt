package com.soltavo.you.services

import android.app.Activity
import android.widget.TextView
import java.util.Random
import java.util.TimerTask

class AppServiceRandomFactsLoop1(
    private val activity: Activity,
    private val factTextView: TextView
    ) : TimerTask() {
    override fun run() {
        // The timer thread can't touch views, so the update is posted to the UI thread.
        activity.runOnUiThread {
            // factArray must be non-empty for nextInt.
            factTextView.text = AppService.factArray[Random().nextInt(AppService.factArray.size)]
        }
    }
}
