package com.soltavo.you.services

import android.content.DialogInterface

internal object AppServiceHandleCanceledCode1 : DialogInterface.OnClickListener {
    /**
     * Uses dismiss rather than cancel, so no cancel listener fires.
     */
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}
