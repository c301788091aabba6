package com.soltavo.you.services

import android.app.Activity
import android.content.DialogInterface
import com.soltavo.you.ui.CodeActivity

internal class AppServiceHandleInvalidCode1(private val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // Dismissing first keeps the dialog from staying attached while CodeActivity opens.
        AppService.transitionAndClearBackStack(activity, CodeActivity::class.java)
    }
}
