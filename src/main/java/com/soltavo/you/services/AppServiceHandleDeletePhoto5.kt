package com.soltavo.you.services

import android.content.DialogInterface

internal object AppServiceHandleDeletePhoto5 : DialogInterface.OnClickListener {
    /**
     * Closes via cancel, so any set cancel listener also runs.
     */
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.cancel()
}
