/*
 * Rows of the review list ask to view a photo, take one for a group, or edit a photo's note.
 */
package com.soltavo.you.interfaces

import com.soltavo.you.models.PhotoGroup
import com.soltavo.you.models.ReviewPhotosItem

interface ReviewPhotosAdapterListener {
    fun viewPhoto(item: ReviewPhotosItem)
    fun takePhoto(photoId: String, photoGroup: PhotoGroup)
    fun editNote(photoId: String)
}
