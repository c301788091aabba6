/*
 * Holds a required flag, false by default, and an optional length.
 */
package com.soltavo.you.models

class LookFormValidation
{
    var required: Boolean = false
    var length: Length? = null
}
