package com.soltavo.you.services

import com.soltavo.you.models.Photo

internal class AppServiceHandleDeletePhoto2(private val photo: Photo?) :
    Function0<String?> {
    override fun invoke(): String? {
        // Null when either the photo or its pg is null.
        return photo?.pg?.name
    }
}
