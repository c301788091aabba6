package com.soltavo.you.services

import com.soltavo.you.models.Session

internal class AppServiceClearCurrentNotification1(private val s: Session) :
    Function0<Unit> {
    override fun invoke() {
        // Null is the cleared state. Scheduling sets it to a timestamp.
        s.reminder = null
    }
}
