/*
 * Holds an optional schema string and an allow flag that defaults to false.
 */
package com.soltavo.you.models

class LookConversion
{
    var schema: String? = null

    var allow: Boolean = false
}
