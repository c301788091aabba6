/*
 * Holds an optional page string, null until assigned.
 */
package com.soltavo.you.models

class LookPrimary
{
    var page: String? = null
}
