/*
 * Captures into one photo group at a time. onCreate reads the group id, retake id and caller tag
 * from the intent and notes which milestones were already complete. It also hosts the gallery
 * wrapper fragment. After each stored capture, displayFlash checks the completion state against
 * those notes, so each milestone's AccomplishmentFragment shows once, and its proceed finishes
 * with a result naming the next step. Gallery and card pager callbacks all lead to
 * switchPhotoGroup, which sets the group the next capture uses.
 */
package com.soltavo.you.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.OrientationEventListener
import android.view.View
import android.widget.FrameLayout

import com.github.florent37.viewanimator.ViewAnimator
import com.soltavo.you.R
import com.soltavo.you.enums.IntentName
import com.soltavo.you.enums.RotationEnum
import com.soltavo.you.interfaces.AccomplishmentFragmentParentListener
import com.soltavo.you.interfaces.CardPagerParentListener
import com.soltavo.you.interfaces.GalleryParentListener
import com.soltavo.you.models.PhotoGroup
import com.soltavo.you.services.AppService
import com.soltavo.you.services.RealmService
import com.soltavo.you.ui.base.BaseActivity

/**
 * Takes photos or videos for one photo group at a time, with the gallery parked in a corner. Opened
 * by AppService.showCameraForArea.
 */
class CameraActivity :
    BaseActivity(),
    GalleryParentListener,
    CardPagerParentListener,
    AccomplishmentFragmentParentListener {

    // Read by ui.CameraView for every capture.
    var photoGroup: PhotoGroup? = null
    /**
     * When non-null, the next capture replaces that photo. switchPhotoGroup clears it.
     */
    var retakePhotoId: String? = null
    var bytes: ByteArray? = null
    /**
     * Holds the caller tag as the enum's string form, exactly as AppService put it in the intent.
     */
    var previousActivity: String? = null

    private lateinit var cameraView: CameraView
    private lateinit var flashView: View
    private lateinit var accomplishmentContainer: FrameLayout
    /**
     * Created together with the activity, so its parentListener can be set before the transaction
     * runs.
     */
    private val galleryWrapper = GalleryWrapperFragment()
    private var accomplishmentFrag: AccomplishmentFragment? = null
    private lateinit var orientationListener: OrientationEventListener
    /**
     * Starts at R_0, so the first reading in another sector updates the camera view.
     */
    private var rotation = RotationEnum.R_0

    // Milestones are shown only when a capture changes these from false to true.
    private var wasPrimaryComplete = false
    private var wasAllComplete = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without the extra, photoGroup stays null, and setPhotoVideo and the count update below
        // are skipped.
        intent.getStringExtra(IntentName.PHOTO_GROUP_ID.toString())?.let {
            photoGroup = RealmService.getPhotoGroupById(it)
        }
        retakePhotoId = intent.getStringExtra(IntentName.RETAKE_PHOTO_ID.toString())
        previousActivity = intent.getStringExtra(IntentName.PREVIOUS_ACTIVITY.toString())
        // Recorded before any capture, so a milestone that was already reached on entry isn't
        // shown again.
        wasPrimaryComplete = AppService.hasCompletedPrimaryPhotos()
        wasAllComplete = AppService.hasCompletedAllPhotos()

        setContentView(R.layout.activity_camera)
        cameraView = findViewById(R.id.camera_view)
        flashView = findViewById(R.id.flash_view)
        accomplishmentContainer = findViewById(R.id.accomplishment_container)

        // The listener must be set before the wrapper's view is created.
        galleryWrapper.parentListener = this
        supportFragmentManager.beginTransaction().replace(R.id.gallery_container, galleryWrapper).commit()

        photoGroup?.let { cameraView.setPhotoVideo(it.key, it) }
        updatePhotoGroupPhotosCount()

        orientationListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                // The unknown value arrives while the device lies flat; it leaves the current
                // rotation unchanged.
                if (orientation == ORIENTATION_UNKNOWN) return
                // Readings fall into 90-degree sectors centred on each rotation: 350 gives R_0,
                // 100 gives R_90, 200 gives R_180 and 300 gives R_270.
                val newRotation = when {
                    orientation >= 315 || orientation < 45 -> RotationEnum.R_0
                    orientation < 135 -> RotationEnum.R_90
                    orientation < 225 -> RotationEnum.R_180
                    else -> RotationEnum.R_270
                }
                if (newRotation == rotation) return
                // The camera keeps the exact rotation for captures; the wrapper only turns between
                // portrait and landscape.
                if (newRotation.isPortrait() != rotation.isPortrait()) galleryWrapper.handleViewRotation(newRotation)
                cameraView.handleViewRotation(newRotation)
                rotation = newRotation
            }
        }

        // Refreshes the stored position so that tagPhoto has a recent one.
        AppService.tagLocation(this)
    }

    override fun onResume() {
        super.onResume()
        // The camera starts before orientation updates resume. onPause undoes this in the reverse
        // order.
        cameraView.startCamera()
        orientationListener.enable()
    }

    override fun onPause() {
        super.onPause()
        orientationListener.disable()
        cameraView.stopCamera()
    }

    // Back closes a milestone first, so its "more areas" button returns to the camera.
    override fun onBackPressed() {
        if (accomplishmentFrag != null) dismiss() else super.onBackPressed()
    }

    /**
     * Called by ui.CameraView once a capture is stored, so the count and milestones are checked here.
     */
    fun displayFlash() {
        // Alpha is reset to 1 each time, because the previous flash ended at 0.
        flashView.alpha = 1f
        flashView.visibility = View.VISIBLE
        ViewAnimator.animate(flashView)
            .alpha(1f, 0f)
            .duration(300)
            .onStop { flashView.visibility = View.GONE }
            .start()

        updatePhotoGroupPhotosCount()
        showMilestoneIfCompleted()
    }

    fun updatePhotoGroupPhotosCount() {
        photoGroup?.let { galleryWrapper.updatePhotoGroupPhotosCount(it) }
    }

    private fun showMilestoneIfCompleted() {
        val primaryComplete = AppService.hasCompletedPrimaryPhotos()
        val allComplete = AppService.hasCompletedAllPhotos()
        // Each flag is true only on the capture that flips completion. The capture that finishes
        // the primary groups sets primaryNow; the next capture sees both values equal and shows
        // nothing.
        val primaryNow = primaryComplete && !wasPrimaryComplete
        val allNow = allComplete && !wasAllComplete
        wasPrimaryComplete = primaryComplete
        wasAllComplete = allComplete
        if (!primaryNow && !allNow) return

        val frag = AccomplishmentFragment()
        // When one capture completes the primary groups and all groups at once, the basic
        // milestone wins. The interior flag is set only when everything finishes while the primary
        // groups were already done.
        frag.isPropertyBasicComplete = primaryNow
        frag.isPropertyInteriorComplete = !primaryNow
        frag.afpListener = this
        accomplishmentFrag = frag
        // replace drops any milestone that is already showing in the container.
        supportFragmentManager.beginTransaction().replace(R.id.accomplishment_container, frag).commit()
        accomplishmentContainer.visibility = View.VISIBLE
    }

    // Makes the group the one the next capture goes to.
    private fun switchPhotoGroup(pg: PhotoGroup) {
        photoGroup = pg
        // Clearing the id keeps a pending retake from replacing a photo in the new group.
        // retakePhoto sets the id again after this call.
        retakePhotoId = null
        cameraView.setPhotoVideo(pg.key, pg)
        updatePhotoGroupPhotosCount()
        galleryWrapper.closeGallery()
    }

    /// --- AccomplishmentFragmentParentListener
    override fun dismiss() {
        // Both the fragment and the container go, so Back falls through to the default behaviour
        // afterwards.
        accomplishmentFrag?.let { supportFragmentManager.beginTransaction().remove(it).commit() }
        accomplishmentFrag = null
        accomplishmentContainer.visibility = View.GONE
    }

    override fun proceed() {
        // CapturePhotosActivity shows the secondary groups, or opens the review once all are done.
        val next = if (AppService.hasCompletedAllPhotos()) IntentName.GO_TO_REVIEW else IntentName.SHOW_SECONDARY
        // Only the extra's key carries the next step; its value is always true.
        setResult(Activity.RESULT_OK, Intent().putExtra(next.toString(), true))
        finish()
    }

    /// --- GalleryParentListener
    override fun imageSelected(photoGroup: PhotoGroup, retakePhotoId: String?, photoKey: String?) {
        // With a photo id the group's photos open in the wrapper's card pager, otherwise the camera
        // switches to the group.
        if (TextUtils.isEmpty(retakePhotoId)) {
            switchPhotoGroup(photoGroup)
        } else {
            // Opens the pager at retakePhotoId with an empty list and the group's key.
            galleryWrapper.cardPager.openViewPager(retakePhotoId, ArrayList(), photoGroup.key)
        }
    }

    override fun interiorPhotoGroupSelected(photoGroup: PhotoGroup) {
        // The group returned by getUniquePhotoGroup becomes the current one, not the tapped group.
        switchPhotoGroup(RealmService.getUniquePhotoGroup(photoGroup))
    }

    // The type picker lives on the capture screen, so the camera closes to it.
    override fun showInteriorOptions(photoGroup: PhotoGroup) {
        finish()
    }

    // The camera has no tutorial container.
    override fun showInteriorTutorial() {
    }

    /// --- CardPagerParentListener
    override fun actionBtnPressed(photoGroup: PhotoGroup) {
        switchPhotoGroup(photoGroup)
    }

    // The next capture replaces this photo.
    override fun retakePhoto(retakePhotoId: String) {
        // Ids with no photo, and photos with no group, are ignored. The id is set after
        // switchPhotoGroup because that call clears it.
        val pg = RealmService.getPhoto(retakePhotoId)?.pg ?: return
        switchPhotoGroup(pg)
        this.retakePhotoId = retakePhotoId
    }

    override fun deletePhoto(deletePhotoId: String) {
        // Deletes at once, with no confirmation dialog, and then reloads the gallery list so the
        // photo disappears.
        RealmService.deletePhoto(deletePhotoId)
        galleryWrapper.refreshList()
    }
}
