package com.soltavo.you.services

import android.app.Activity
import android.content.DialogInterface

internal class AppServiceRestartModal2(private val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Leaves the dialog open. Only AppService.restart is called.
        AppService.restart(activity)
    }
}
