package com.soltavo.you.services

import android.app.Activity

internal class AppServiceSaveAuthentication2(private val activity: Activity) : Function0<Unit> {
    /**
     * Failure callback that hands off to invalid-code handling for this activity.
     */
    override fun invoke() {
        AppService.handleInvalidCode(activity)
    }

}
