/*
 * List entry for reviewing photos: either a title row or a photo row.
 */
package com.soltavo.you.models

class ReviewPhotosItem() : ImageItem() {
    var photoIndex = 0
    var titleText: String? = null

    constructor(titleText: String) : this() {
        this.titleText = titleText
    }

    /**
     * photoGroup and photo are inherited from ImageItem. titleText stays null, so isTitle is false
     * for this row.
     */
    constructor(photoIndex: Int, photoGroup: PhotoGroup, photo: Photo) : this() {
        this.photoIndex = photoIndex
        this.photoGroup = photoGroup
        this.photo = photo
    }

    // region Accessors
    val isTitle: Boolean
        get() = titleText != null // endregion

}
