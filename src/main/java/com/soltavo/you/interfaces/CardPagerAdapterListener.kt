/*
 * Buttons on card pager pages report deletes and retakes by photo id, and note editing with the
 * notes view.
 */
package com.soltavo.you.interfaces

import android.view.View
import com.soltavo.you.models.PhotoGroup

interface CardPagerAdapterListener {
    fun deleteBtnClicked(photoId: String)
    fun retakeBtnClicked(photoId: String, photoGroup: PhotoGroup)
    fun editingNotes(view: View)
    fun editedNotes(view: View)
}
