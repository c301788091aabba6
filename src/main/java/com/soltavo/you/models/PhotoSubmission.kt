/*
 * Builds an upload record from one Photo in its PhotoGroup, sending the URL to either the video or
 * photo field and copying the note and container.
 */
package com.soltavo.you.models

class PhotoSubmission {
    var container: String = ""
    var video: String? = null
    var photo: String? = null
    var title: String? = null
    var note: String? = null

    constructor(photoGroup: PhotoGroup, photo: Photo, isStandard: Boolean) {
        // A URL containing "mp4" anywhere, in any case, counts as video: "clip.MP4" sets video and
        // leaves photo null. A null url throws here.
        if (photo.url!!.contains("mp4", ignoreCase = true)) {
            video = photo.url
        } else {
            this.photo = photo.url
        }

        // The group name becomes the title only for non-standard groups.
        if (!isStandard) {
            title = photoGroup.name
        }

        note = photo.note
        container = photoGroup.container
    }

    constructor()
}
