package com.soltavo.you.services

import android.content.Context
import com.soltavo.you.models.Photo
import com.soltavo.you.models.Session

internal class AppServiceUploadPhoto1(
    private val context: Context,
    private val session: Session,
    private val photo: Photo
    ) {
    suspend fun run() {
        // A look id is required. If it is null, this throws before any request.
        val lookId = session.lookId!!
        val signedUrlResponse = ApiService.retrieveFileUploadUrlAsync(context, lookId, photo.getFullSizePhotoFileName()).await()
            ?: return
        val signedUrl = signedUrlResponse.signedUrl!!
        val success = ApiService.uploadPhotoAsync(signedUrl, photo.fullSizePhotoPath).await()

        // On a failed upload nothing is saved, so the photo keeps its previous URLs.
        if (success) {
            photo.url = signedUrlResponse.url
            photo.signedUrl = signedUrlResponse.signedUrl
            println("Temp Object AppService : " + photo.url)
            RealmService.updatePhoto(photo)
        }
    }
}
