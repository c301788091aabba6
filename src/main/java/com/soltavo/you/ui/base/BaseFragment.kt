/*
 * Fragment counterpart of BaseActivity: each fragment instance fetches the session from
 * RealmService when it is constructed.
 */
package com.soltavo.you.ui.base

import androidx.fragment.app.Fragment
import com.soltavo.you.models.Session
import com.soltavo.you.services.RealmService

open class BaseFragment : Fragment() {

    /**
     * The managed session, as in BaseActivity.
     */
    @get:JvmName("session")
    @set:JvmName("session")
    var session: Session = RealmService.getSession()

    /**
     * Returns the same object as the property.
     */
    fun getSession(): Session = session
}
