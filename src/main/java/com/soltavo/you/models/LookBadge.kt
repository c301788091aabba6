package com.soltavo.you.models

/**
 * Both fields are lateinit and throw if read while unassigned.
 */
class LookBadge
{
    /// Name of the company
    lateinit var companyName: String

    /// Image URL to use
    lateinit var logoUrl: String
}
