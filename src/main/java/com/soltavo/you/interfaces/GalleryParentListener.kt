/*
 * CameraActivity implements these callbacks. A selected image either switches the camera to its
 * group or, when a retake id is given, opens the card pager. Interior options close the camera.
 */
package com.soltavo.you.interfaces

import com.soltavo.you.models.PhotoGroup

interface GalleryParentListener {
    // Callers pass one, two or three arguments, so both defaults live here.
    fun imageSelected(photoGroup: PhotoGroup, retakePhotoId: String? = null, photoKey: String? = null)
    fun interiorPhotoGroupSelected(photoGroup: PhotoGroup)
    fun showInteriorOptions(photoGroup: PhotoGroup)
    fun showInteriorTutorial()
}
