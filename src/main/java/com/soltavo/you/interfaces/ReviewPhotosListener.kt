package com.soltavo.you.interfaces

/**
 * One callback telling a listener that a scroll happened.
 */
interface ReviewPhotosListener {
    fun hasScrolled()
}
