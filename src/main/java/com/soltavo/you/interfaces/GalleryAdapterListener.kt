/*
 * Gallery items report a tapped photo with an optional retake id, an interior group, or its other
 * option.
 */
package com.soltavo.you.interfaces

import com.soltavo.you.models.PhotoGroup

interface GalleryAdapterListener {
    fun photoClicked(photoGroup: PhotoGroup, retakePhotoId: String?)
    fun interiorPhotoGroupClicked(photoGroup: PhotoGroup)
    fun interiorOtherClicked(photoGroup: PhotoGroup)
}
