package com.soltavo.you.models

/**
 * Both values may be null; nothing here checks they are URLs.
 */
class Milestone {

    var primary: String? = null // Should be url for milestone tutorial

    var secondary: String? = null // should be url for milestone tutorial
}
