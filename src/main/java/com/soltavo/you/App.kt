/*
 * Registers itself in appInstance, then starts Branch with logging and Realm once per process;
 * latitude and longitude hold the last values passed to setLatLong, 0.0 until then.
 */
package com.soltavo.you

import android.app.Application
import android.content.Context
import io.branch.referral.Branch
import io.realm.Realm

class App : Application() {

    companion object {
        lateinit var appInstance: App
    }

    var latitude: Double = 0.0
    var longitude: Double = 0.0

    override fun onCreate() {
        super.onCreate()
        appInstance = this
        Branch.enableLogging()
        Branch.getAutoInstance(this)
        Realm.init(this);
    }

    fun setLatLong(lat: Double, lon: Double) {
        this.latitude = lat
        this.longitude = lon
    }
}
