/*
 * Gives every activity the app's session, fetched from RealmService when the activity object is
 * constructed.
 */
package com.soltavo.you.ui.base

import androidx.appcompat.app.AppCompatActivity
import com.soltavo.you.models.Session
import com.soltavo.you.services.RealmService

open class BaseActivity : AppCompatActivity() {

    /**
     * The managed session, set before any subclass code runs. The JVM names keep the property
     * apart from getSession() below, which callers also use.
     */
    @get:JvmName("session")
    @set:JvmName("session")
    var session: Session = RealmService.getSession()

    /**
     * Returns the same object as the property, so assigning session changes what both of them
     * give.
     */
    fun getSession(): Session = session
}
