/*
 * A plain mutable holder for a schema group, linked down to its fields and up to its look and
 * parent group.
 */
package com.soltavo.you.models

/**
 * A schema field of type "group". Not a data class: groups are compared by identity, and
 * look -> fields -> group -> look is a cycle that a generated hashCode would follow.
 */
class LookGroup {
    var name: String? = null
    var description: String? = null
    // "contact" or "media"
    var groupType: String? = null
    var fields: List<LookField> = listOf()
    var look: Look? = null
    var parentGroup: LookGroup? = null
}
