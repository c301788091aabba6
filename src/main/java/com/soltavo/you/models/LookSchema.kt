/*
 * Plain holder for a look's name, type and field groups, plus optional self-service, badge and
 * category.
 */
package com.soltavo.you.models

class LookSchema {

    lateinit var name: String

    var selfService: LookSelfService? = null

    var badge: LookBadge? = null

    lateinit var type: String

    lateinit var fields: Array<LookGroup>

    var category: LookCategory? = null
}
