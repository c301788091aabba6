/*
 * Holds three optional arrays of LookPrimary entries: primary, secondary and review.
 */
package com.soltavo.you.models

class LookTutorial {

    var primary: Array<LookPrimary>? = null

    var secondary: Array<LookPrimary>? = null

    var review: Array<LookPrimary>? = null
}
