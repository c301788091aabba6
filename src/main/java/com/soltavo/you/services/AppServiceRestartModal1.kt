package com.soltavo.you.services

import android.content.DialogInterface

internal object AppServiceRestartModal1 : DialogInterface.OnClickListener {
    /**
     * Cancel closes the dialog and runs any cancel listener.
     */
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.cancel()
}
