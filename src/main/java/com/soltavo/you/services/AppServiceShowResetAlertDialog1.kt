package com.soltavo.you.services

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.soltavo.you.ui.WelcomeActivity

internal class AppServiceShowResetAlertDialog1(
    private val dialog: AlertDialog,
    private val activity: Activity
    ) : View.OnClickListener {
    override fun onClick(view: View) {
        // Photos are deleted before leaving, so WelcomeActivity starts with none stored.
        RealmService.deleteAllPhotos()
        dialog.dismiss()
        activity.finish()
        activity.startActivity(Intent(activity, WelcomeActivity::class.java))
    }
}
