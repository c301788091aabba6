package com.soltavo.you.services

import android.app.Activity
import android.text.TextUtils
import com.soltavo.you.interfaces.AuthenticatingListener
import com.soltavo.you.models.BranchLinkData
import com.soltavo.you.models.Session
import kotlin.jvm.internal.Ref

internal class AppServiceAuthenticate1(
    private val data: Ref.ObjectRef<BranchLinkData?>,
    private val activity: Activity,
    private val isBranchLiveMode: Boolean,
    private val branchKey: String?,
    private val code: String,
    private val listener: AuthenticatingListener,
    private val sessionMutable: Session
    ) {
    suspend fun run() {
        val managedData = ApiService.retrieveBranchLinkData(activity, isBranchLiveMode, branchKey, code).await()
        // The result goes into the shared holder so the caller can read it after this suspends.
        data.element = managedData

        // A null result reports failure with true. A result with neither look id nor token reports
        // false. In both cases nothing is saved.
        if (data.element == null) {
            listener.lookFailed(true)
            listener.authenticationStopped()
            return
        } else if (TextUtils.isEmpty(data.element?.lookId) && TextUtils.isEmpty(data.element?.token)) {
            // Neither a look id nor a token was returned
            listener.lookFailed(false)
            listener.authenticationStopped()
            return
        }

        // Reached only when look id or token is non-empty. Region may still be null.
        AppService.saveAuthentication(activity, listener, data.element?.region, data.element?.lookId, data.element?.token, sessionMutable)
    }
}
