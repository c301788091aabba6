// Stand-in for Google Play services location (not its code; the Play services app is absent here): the last
// location comes from Android's LocationManager, GPS first, then network, as a completed Task.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(private val context: Context) {
    val lastLocation: Task<Location>
        get() {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return Tasks.forResult<Location>(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER))
        }
}
