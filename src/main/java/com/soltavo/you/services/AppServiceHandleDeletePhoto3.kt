package com.soltavo.you.services

import android.content.DialogInterface

internal object AppServiceHandleDeletePhoto3 : DialogInterface.OnClickListener {
    /**
     * Cancel closes the dialog and also runs any cancel listener.
     */
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.cancel()
}
