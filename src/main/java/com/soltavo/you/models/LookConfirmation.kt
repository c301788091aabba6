package com.soltavo.you.models

/**
 * Confirmation messages data for Look info
 */
class LookConfirmation
{
    /// messages to show for confirming asset questions
    var asset: Array<String>? = null

    /// messages to show for confirming info questions
    var info: Array<String>? = null
}
