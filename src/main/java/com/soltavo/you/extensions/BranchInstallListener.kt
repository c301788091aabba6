/*
 * Broadcast receiver that reads a "codeValue" string extra and shows it, or a placeholder, as a
 * toast. When the extra is present, it launches CodeActivity with that value under the CODE_VALUE
 * key. The new-task flag is required because the activity is started from a non-activity context.
 */
package com.soltavo.you.extensions

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.soltavo.you.enums.IntentName
import com.soltavo.you.ui.CodeActivity
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.toast

class BranchInstallListener : BroadcastReceiver() {
    val TAG = "BRANCH_INSTALL_LISTENER"

    override fun onReceive(context: Context, intent: Intent) {

        var codeValue = intent.getStringExtra("codeValue")

        context.toast(codeValue ?: "codeValue == null")

        if(codeValue != null) {
            context.startActivity(
                    context.intentFor<CodeActivity>(
                            IntentName.CODE_VALUE.toString() to codeValue
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
     }
}
