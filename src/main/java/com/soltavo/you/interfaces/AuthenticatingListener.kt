/*
 * AuthenticateCoroutine reports here, passing true to lookFailed when the link lookup returned
 * nothing.
 */
package com.soltavo.you.interfaces

interface AuthenticatingListener {
    fun authenticationStarted()
    fun authenticationStopped()
    fun lookSucceeded()
    fun lookFailed(fromBranchError: Boolean)
}
