/*
 * Keeps one shared photoHasSaved callback: retakePhoto opens the camera, then arms the callback to
 * refresh the adapter once and reset itself to a no-op.
 */
package com.soltavo.you.services

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.soltavo.you.models.PhotoGroup

object GlobalFunctionService {
    val TAG = "GLOBAL_FUNCTIONS"

    var photoHasSaved: () -> Unit = {}

    /**
     * Restores the no-op, so the armed refresh runs at most once per retake.
     */
    fun resetPhotoHasSaved() {
        photoHasSaved = {}
    }

    fun retakePhoto(
        activity: Activity,
        retakePhotoId: String,
        photoGroup: PhotoGroup,
        recyclerViewAdapter: RecyclerView.Adapter<*>
    ) {
        AppService.showCameraForArea(activity, photoGroup, retakePhotoId)
        photoHasSaved = {
            recyclerViewAdapter.notifyDataSetChanged()
            resetPhotoHasSaved()
        }
    }
}
