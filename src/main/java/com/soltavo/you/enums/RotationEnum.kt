/*
 * Fixed rotation steps, each mapped by toFloat to its angle in degrees; isPortrait is true only
 * for R_0 and R_180.
 */
package com.soltavo.you.enums

enum class RotationEnum {
    R_0,
    R_90,
    R_180,
    R_270,
    R_360,
    R_NEG_90;

    fun toFloat(): Float {
        return when(this) {
            R_0 -> 0f
            R_90 -> 90f
            R_180 -> 180f
            R_270 -> 270f
            R_360 -> 360f
            R_NEG_90 -> -90f
        }
    }

    fun isPortrait(): Boolean {
        return this == R_0 || this == R_180
    }
}
