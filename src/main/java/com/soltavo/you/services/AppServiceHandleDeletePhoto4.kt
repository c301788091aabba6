package com.soltavo.you.services

import android.content.DialogInterface

internal class AppServiceHandleDeletePhoto4(private val deleteSuccess: () -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The callback runs first, then cancel closes the dialog.
        deleteSuccess()
        dialog.cancel()
    }
}
