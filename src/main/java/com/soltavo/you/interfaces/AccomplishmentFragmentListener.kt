/*
 * A callback telling a listener that permissions were granted.
 */
package com.soltavo.you.interfaces

interface AccomplishmentFragmentListener {
    fun permissionsGranted()
}
