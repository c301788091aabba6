package com.soltavo.you.services

import android.app.Activity
import com.soltavo.you.models.Look
import com.soltavo.you.models.Session

internal class AppServicePopulateSessionWithLook1(
    private val activity: Activity,
    private val lookId: String,
    private val currentSession: Session,
    private val token: String,
    private val validHandler: () -> Unit,
    private val invalidHandler: () -> Unit
    ) : Function0<Unit> {
    override fun invoke() {
        ApiService.retrieveLook(activity, lookId) { look: Look? ->
            if (look != null && look.status == "Servicing") {
                currentSession.populate(token, look)
                validHandler()
            } else {
                invalidHandler()
            }
        }
    }
}
