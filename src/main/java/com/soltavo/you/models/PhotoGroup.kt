/*
 * Realm-stored photo group, built either by hand from a name and optional parent id, or from a
 * schema LookField. The LookField path copies the field's id into key, its length validations into
 * min and max, and its self-service form settings and suggestions. isCompleted, galleryDisplayName
 * and isPlaceholder derive their values from photos and the private appButtonDisplayName.
 */
package com.soltavo.you.models

import com.soltavo.you.services.RealmService
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class PhotoGroup() : RealmObject() {

    var name: String = ""
    var parentPgId: String? = null
    var multiple: Boolean = false
    var helpText: String? = null
    var helpImageUrl: String? = null
    var key: String = ""
    private var appButtonDisplayName: String? = null

    var isRequired: Boolean = false
        get() = field
        set(value) {field = value}

    var min = 0
    var max = 0
    var isFromSchema: Boolean = false
    var container: String = ""
    @PrimaryKey var id: String = UUID.randomUUID().toString()
    var photos = RealmList<Photo>()
    var suggestions: RealmList<Suggestion>? = null

    constructor(name: String, parentPgId: String?, multiple: Boolean, helpText: String) : this() {
        this.name = name
        this.parentPgId = parentPgId
        // Falls back to the group's own name when no parent group is found.
        this.container = this.getParentPg()?.name ?: name
        this.multiple = multiple
        this.helpText = helpText
    }

    constructor(lookField: LookField) : this() {
        key = lookField.id
        name = lookField.name
        container = lookField.name
        appButtonDisplayName = lookField.appButtonDisplayName
        isFromSchema = true

        val forms = lookField.forms
        // min and max are set only when a length validation exists; otherwise both stay 0.
        if (forms?.selfService?.validations?.length != null) {
            min = forms?.selfService?.validations?.length!!.min
            max = forms?.selfService?.validations?.length!!.max
        }

        lookField.selfServiceForm?.run {
            this@PhotoGroup.multiple = this.multiple
            this@PhotoGroup.helpText = this.helpText
            this@PhotoGroup.helpImageUrl = this.helpImageUrl
            this@PhotoGroup.isRequired = this.validations?.required ?: false
            // Copy the form's suggestions, if any
            this.suggestions?.run {
                // suggestions stays null unless the form supplies a list, and an empty list still
                // yields an empty RealmList.
                this@PhotoGroup.suggestions = RealmList()
                // Convert them to regular realm objects
                this.forEach {
                    this@PhotoGroup.suggestions!!.add(Suggestion(it))
                }
            }
        }
    }

    fun getParentPg(): PhotoGroup? {
        return if (parentPgId != null) RealmService.getPhotoGroupById(parentPgId!!) else null
    }

    /**
     * An optional group always counts as complete, while a required group needs at least one
     * photo, so required with 0 photos gives false.
     */
    val isCompleted: Boolean
        get() = !this.isRequired || this.photos.size > 0

    val galleryDisplayName: String get() {
        return this.appButtonDisplayName ?: this.name
    }

    /**
     * In this class, appButtonDisplayName is set only by the LookField constructor.
     */
    val isPlaceholder: Boolean
        get() = this.appButtonDisplayName != null

}
