package com.soltavo.you.services

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AlertDialog

internal class AppServiceShowResetAlertDialog2(
    private val dialog: AlertDialog,
    private val activity: Activity
    ) : View.OnClickListener {
    override fun onClick(view: View) {
        // Closes this dialog before opening the restart modal, so two never show together.
        dialog.dismiss()
        AppService.restartModal(activity)
    }
}
