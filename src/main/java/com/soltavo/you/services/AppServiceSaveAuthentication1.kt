package com.soltavo.you.services

import android.app.Activity
import com.soltavo.you.interfaces.AuthenticatingListener
import com.soltavo.you.models.Session

internal class AppServiceSaveAuthentication1(
    private val activity: Activity,
    private val sessionMutable: Session,
    private val listener: AuthenticatingListener
    ) : Function0<Unit> {
    override fun invoke() {
        // The session is saved before the listener hears of success, and both run on the UI
        // thread.
        activity.runOnUiThread {
            RealmService.updateSession(sessionMutable)
            listener.lookSucceeded()
        }
    }

}
