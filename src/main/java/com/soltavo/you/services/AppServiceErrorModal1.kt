package com.soltavo.you.services

import android.content.DialogInterface

internal object AppServiceErrorModal1 : DialogInterface.OnClickListener {
    /**
     * Uses cancel, not dismiss, so any cancel listener also runs.
     */
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.cancel()
}
