/*
 * Lets a menu ask its owner to close it.
 */
package com.soltavo.you.interfaces

interface MenuListener {
    fun dismissMenu()
}
