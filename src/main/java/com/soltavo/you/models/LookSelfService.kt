package com.soltavo.you.models

/**
 * Every section is nullable, so callers must handle any one being absent.
 */
class LookSelfService {

    var milestone: Milestone? = null

    var tutorial: LookTutorial? = null

    var conversion: LookConversion? = null

    var confirmation: LookConfirmation? = null

    var faqUrl: String? = null // maybe shole be an object?

    var tosUrl: String? = null // maybe shole be an object?

    var contactUrl: String? = null // maybe shole be an object?
}
