/*
 * Implementers write only the Boolean form; the default method turns a RotationEnum into it
 * through isPortrait.
 */
package com.soltavo.you.interfaces

import com.soltavo.you.enums.RotationEnum

interface RotationListener {
    fun handleViewRotation(changedToLandscape: Boolean)

    // Anything but R_0/R_180 counts as landscape.
    fun handleViewRotation(rotation: RotationEnum) {
        handleViewRotation(!rotation.isPortrait())
    }
}
