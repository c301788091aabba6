package com.soltavo.you.services

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.soltavo.you.ui.RequestConfirmMessage

internal class AppServiceShowRequestConfirmAlertDialog1(private val dialog: AlertDialog, private val activity: Activity) : View.OnClickListener {
    override fun onClick(view: View) {
        // Dismiss before finishing so the dialog isn't left attached. Starting after finish still
        // opens RequestConfirmMessage.
        dialog.dismiss()
        activity.finish()
        activity.startActivity(Intent(activity, RequestConfirmMessage::class.java))
    }
}
