package com.soltavo.you.services

import android.location.Location
import com.google.android.gms.tasks.OnSuccessListener
import com.soltavo.you.App

internal object AppServiceTagLocation1 : OnSuccessListener<Location> {
    override fun onSuccess(location: Location?) {
        // The last known location can be null.
        if (location != null) {
            // With no location, the stored coordinates stay as they were.
            App.appInstance.setlatlong(location.latitude, location.longitude)
        }
    }
}
