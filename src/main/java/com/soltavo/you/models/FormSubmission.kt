/*
 * Turns media groups into Gson-ready maps from photo group name to PhotoSubmission lists. Standard
 * groups go under JSON key "secondary_tab" and interior groups under "primary_tab".
 */
package com.soltavo.you.models

import com.google.gson.annotations.SerializedName

class FormSubmission {
    @SerializedName("secondary_tab")
    val standard = mutableMapOf<String, List<PhotoSubmission>>()
    @SerializedName("primary_tab")
    val interior = mutableMapOf<String, List<PhotoSubmission>>()

    constructor()

    /**
     * Standard groups are passed true and interior groups false. Interior placeholder groups are
     * skipped. A repeated group name keeps only the last group's photos.
     */
    constructor(standardMediaGroup: MediaGroup, interiorMediaGroup: MediaGroup?) {
        for (pg in standardMediaGroup.photoGroups) {
            standard[pg.name] = pg.photos.map { PhotoSubmission(pg, it, true) }
        }

        interiorMediaGroup?.let {
            for (pg in it.photoGroups.filter { !it.isPlaceholder }) {
                interior[pg.name] = pg.photos.map { PhotoSubmission(pg, it, false) }
            }
        }
    }
}
