package com.soltavo.you.models

/**
 * Both flags default to false, so an unset category means neither.
 */
class LookCategory
{
    /// Whether the Look is a property look
    var property: Boolean = false

    /// Whether the Look is an auto look
    var auto: Boolean = false
}
