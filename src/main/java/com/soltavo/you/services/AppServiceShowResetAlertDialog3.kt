package com.soltavo.you.services

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class AppServiceShowResetAlertDialog3(private val dialog: AlertDialog) : View.OnClickListener {
    /**
     * This button only closes the dialog and takes no further action.
     */
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
