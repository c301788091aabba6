/*
 * Holds a minimum and a maximum, both zero until they are set.
 */
package com.soltavo.you.models

// A length validation's bounds, e.g. a video's seconds.
class Length {
    var min: Int = 0
    var max: Int = 0
}
