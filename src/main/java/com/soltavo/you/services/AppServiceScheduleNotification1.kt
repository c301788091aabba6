package com.soltavo.you.services

import com.soltavo.you.models.Session
import java.util.Calendar

internal class AppServiceScheduleNotification1(
    private val cal: Calendar,
    private val s: Session
    ) : Function0<Unit> {
    override fun invoke() {
        // Stored as epoch milliseconds taken from the calendar.
        s.reminder = cal.time.time
    }
}
