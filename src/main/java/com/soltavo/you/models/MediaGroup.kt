package com.soltavo.you.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

// MediaGroup is a collection of PhotoGroup objects, and suggestions.
open class MediaGroup() : RealmObject() {

    @PrimaryKey var id: String = UUID.randomUUID().toString()

    var name: String? = null

    constructor(lookGroup: LookGroup) : this() {
        this.name = lookGroup.name
        this.description = lookGroup.description

        photoGroups.clear()
        // Photo groups keep the order of the schema's fields.
        photoGroups.addAll(lookGroup.fields.toList().map { PhotoGroup(it) })

        // Aggregate all of the suggestions from this group's fields, for easy display later
        photoGroups.forEach {
            // Groups without suggestions are skipped; the same Suggestion objects end up in both
            // this list and their group's list.
            it.suggestions?.forEach {
                suggestions.add(it)
            }
        }
    }

    var photoGroups: RealmList<PhotoGroup> = RealmList()

    var suggestions: RealmList<Suggestion> = RealmList()

    var description: String? = null

}
