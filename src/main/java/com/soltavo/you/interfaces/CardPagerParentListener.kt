/*
 * CameraActivity implements these to switch the current group, retake a photo, or delete one by
 * id.
 */
package com.soltavo.you.interfaces

import com.soltavo.you.models.PhotoGroup

interface CardPagerParentListener {
    fun actionBtnPressed(photoGroup: PhotoGroup)
    fun retakePhoto(retakePhotoId: String)
    fun deletePhoto(deletePhotoId: String)
}
