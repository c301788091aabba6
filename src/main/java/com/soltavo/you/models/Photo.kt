/*
 * Realm-stored photo record holding a file path, an optional note, URLs and the id of its parent
 * photo group. pg looks that group up through RealmService each time it is read, and the file-name
 * helpers take the last path segment.
 */
package com.soltavo.you.models

import com.soltavo.you.services.RealmService
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.File
import java.util.UUID

open class Photo(
        var path: String = "",
        var note: String? = null,
        var pgId: String = "") : RealmObject() {
    @PrimaryKey var id: String = UUID.randomUUID().toString()
    var signedUrl: String? = null
    var url: String? = null

    val pg: PhotoGroup? get() {
        return RealmService.getPhotoGroupById(pgId)
    }

    // Rebuilds the photo path from its parent directory and file name
    val fullSizePhotoPath: String get() {
        // Returning early keeps an empty path empty instead of building one from a missing parent
        // directory.
        if (path.isEmpty()) return ""

        val file = File(path)
        return file.parent + File.separator + file.name
    }

    fun getPhotoFileName(): String {
        return File(path).name
    }

    fun getFullSizePhotoFileName(): String {
        return File(fullSizePhotoPath).name
    }

}
