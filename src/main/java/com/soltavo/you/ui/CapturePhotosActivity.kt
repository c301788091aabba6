/*
 * Runs the photo-capture screen: a gallery fragment fills one container, a type-selection fragment
 * sits in an overlay that fades in and out, and a card pager shows an existing photo. The activity
 * registers itself as the listener of all three, so picks from any of them end in imageSelected,
 * which either opens the camera for a photo group or opens the pager on a photo to retake. Results
 * returned from other activities switch the gallery between primary and secondary photos or move
 * on to review. Each tutorial kind is shown at most once, because its seen flag is written to the
 * stored session as soon as it appears.
 */
package com.soltavo.you.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.github.florent37.viewanimator.ViewAnimator
import com.soltavo.you.R
import com.soltavo.you.enums.IntentName
import com.soltavo.you.enums.TutorialType
import com.soltavo.you.interfaces.CardPagerParentListener
import com.soltavo.you.interfaces.GalleryFragmentListener
import com.soltavo.you.interfaces.GalleryParentListener
import com.soltavo.you.interfaces.MenuListener
import com.soltavo.you.interfaces.SelectTypeListener
import com.soltavo.you.models.Look
import com.soltavo.you.models.PhotoGroup
import com.soltavo.you.services.ApiService
import com.soltavo.you.services.AppService
import com.soltavo.you.services.GlobalFunctionService
import com.soltavo.you.services.RealmService
import com.soltavo.you.ui.base.BaseToolbarActivity
import com.soltavo.you.utils.PreferenceUtils

import org.jetbrains.anko.startActivity

/**
 * Acts as the parent for the gallery, card pager and type overlay, so their callbacks all arrive
 * in the overrides below.
 */
class CapturePhotosActivity :
    BaseToolbarActivity(),
    GalleryParentListener,
    CardPagerParentListener,
    SelectTypeListener {

    private val TAG: String = "CAMERA_PHOTOS_ACTIVITY"

    private val galleryFragment: GalleryFragment = GalleryFragment()
    private val selectTypeFragment: SelectTypeFragment = SelectTypeFragment()
    private lateinit var cardPager: CardPagerView

    /**
     * The gallery fragment seen only through GalleryFragmentListener; list refreshes and
     * primary/secondary switches go through this reference.
     */
    internal var galleryListener: GalleryFragmentListener

    private lateinit var typeContainer: FrameLayout
    internal lateinit var tutorialContainer: FrameLayout

    /**
     * galleryFragment is declared above this block, so it is already built when it is assigned here.
     */
    init {
        this.galleryListener = galleryFragment
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture_photos)

        setupToolbarAndMenu(resources.getString(R.string.str_capture_photos))
        System.out.print("Session Data : " + session.toString())

        //Handle intent parameters
        intent?.let {
            // Defaults to true, so an intent without this extra shows the primary photos.
            val showingPrimaryPhotos = it.getBooleanExtra(IntentName.SHOWING_PRIMARY_PHOTOS.toString(), true)
            galleryFragment.showingPrimaryPhotos = showingPrimaryPhotos

            val goToReview = it.getBooleanExtra(IntentName.GO_TO_REVIEW.toString(), false)
            // Review is started while this activity finishes its own setup, so this screen stays
            // beneath the review screen.
            if (goToReview) {
                startActivity<ReviewPhotosActivity>()
            }
        }

        selectTypeFragment.listener = this
        supportFragmentManager.beginTransaction().replace(R.id.type_container, selectTypeFragment).commit()
        typeContainer = findViewById<FrameLayout>(R.id.type_container)

        cardPager = findViewById<CardPagerView>(R.id.card_pager_view)
        cardPager.parentListener = this

        // Listeners and flags are set on the fragment before its transaction is committed, so they
        // are in place when the fragment attaches.
        galleryFragment.parentListener = this
        galleryFragment.withinCapturePhotosActivity = true

        supportFragmentManager.beginTransaction().replace(R.id.capture_container, galleryFragment).commit()

        tutorialContainer = findViewById(R.id.tutorial_container)

        // Returns at once if the standard tutorial was already seen.
        showTutorial(TutorialType.PROPERTY_STANDARD)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that are cancelled or carry no data are ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {

            val showPrimary = data.getBooleanExtra(IntentName.SHOW_PRIMARY.toString(), false)
            val showSecondary = data.getBooleanExtra(IntentName.SHOW_SECONDARY.toString(), false)
            val goToReview = data.getBooleanExtra(IntentName.GO_TO_REVIEW.toString(), false)

            // The flags are checked in order, so only the first true one acts: with showPrimary
            // and goToReview both true, the gallery switches to primary photos and review is not
            // started.
            if (showPrimary) {
                galleryListener.changeRecyclerViewPhotos(true)
            } else if (showSecondary) {
                galleryListener.changeRecyclerViewPhotos(false)
            } else if (goToReview) {
                startActivity<ReviewPhotosActivity>()
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    private fun showTutorial(type: TutorialType) {
        // Any type other than PROPERTY_STANDARD is checked against the interior flag.
        if (type == TutorialType.PROPERTY_STANDARD) {
            if (session.hasSeenPropertyStandardTutorial) {
                return
            }
        } else {
            if (session.hasSeenPropertyInteriorTutorial) {
                return
            }
        }

        val tutorialFragment = TutorialFragment()
        tutorialFragment.type = type
        // Dismissing fades the container out over 300 ms and only then sets it GONE, so it stops
        // taking layout space after the fade has finished.
        tutorialFragment.listener = object : MenuListener {
            override fun dismissMenu() {
                val viewAnimator = ViewAnimator.animate(tutorialContainer)
                    .alpha(1.0f, 0.0f)
                    .duration(300)
                    .onStop {
                        tutorialContainer.visibility = View.GONE
                    }
                viewAnimator.start()
            }
        }
        supportFragmentManager.beginTransaction().replace(R.id.tutorial_container, tutorialFragment).commit()
        // The container is made visible before the fade-in starts, since a hidden view would not
        // show the animation.
        tutorialContainer.visibility = View.VISIBLE

        val viewAnimation = ViewAnimator.animate(tutorialContainer)
            .alpha(0.0f, 1.0f)
            .duration(300)
        viewAnimation.start()

        // The seen flag is saved when the tutorial is shown, not when it is dismissed, so leaving
        // the screen without dismissing still counts as seen.
        val updateSession = RealmService.getSession(false)
        if (type == TutorialType.PROPERTY_STANDARD) {
            updateSession.hasSeenPropertyStandardTutorial = true
        } else {
            updateSession.hasSeenPropertyInteriorTutorial = true
        }
        RealmService.updateSession(updateSession)

    }

    override fun showInteriorTutorial() {
        Log.e("interior_tutorial", "->" + session.interior_tutorial)
        // Shows the interior tutorial only when the session's interior_tutorial text is non-null,
        // non-empty and not the literal "null"; showTutorial then still checks the seen flag.
        if (session.interior_tutorial != null && session.interior_tutorial!!.length > 0 && !session.interior_tutorial!!.equals("null")) {
            showTutorial(TutorialType.PROPERTY_INTERIOR)
        }
    }

    override fun showInteriorOptions(photoGroup: PhotoGroup) {
        // Hands the chosen group to the overlay and rebuilds its type list before fading the
        // overlay in over 300 ms.
        selectTypeFragment.parentPg = photoGroup
        selectTypeFragment.setupTypes()
        typeContainer.visibility = View.VISIBLE
        val viewAnimation = ViewAnimator.animate(typeContainer)
            .alpha(0.0f, 1.0f)
            .duration(300)
        viewAnimation.start()
    }


    override fun interiorPhotoGroupSelected(photoGroup: PhotoGroup) {
        //assign the UniquePhotoGroup
        val uniquePg = RealmService.getUniquePhotoGroup(photoGroup)
        // Passes the stored unique group with no retake id, so imageSelected opens the camera.
        imageSelected(uniquePg, null, uniquePg.key)
    }

    override fun imageSelected(photoGroup: PhotoGroup, retakePhotoId: String?, photoKey: String?) {
        // A null or empty retake id opens the camera for the group; any other id opens the pager
        // on that photo with an empty list and the group's key.
        if (TextUtils.isEmpty(retakePhotoId)) {
            AppService.showCameraForArea(this, photoGroup)
        } else {
            cardPager.openViewPager(retakePhotoId, ArrayList(), photoGroup.key)
        }
    }

    override fun actionBtnPressed(photoGroup: PhotoGroup) {
        AppService.showCameraForArea(this, photoGroup)
    }

    override fun retakePhoto(retakePhotoId: String) {
        // Falls back to a new empty PhotoGroup when the photo is not found or has no group.
        val pg = RealmService.getPhoto(retakePhotoId)?.pg ?: PhotoGroup()
        GlobalFunctionService.retakePhoto(this, retakePhotoId, pg, galleryFragment.recyclerViewAdapter)
    }

    override fun deletePhoto(deletePhotoId: String) {
        // The photo is removed from storage first, so the following refresh no longer lists it.
        RealmService.deletePhoto(deletePhotoId)
        galleryListener.refreshList()
    }

    override fun dismissSelectType() {
        // Fades the overlay out over 300 ms and sets it GONE once the fade stops.
        val viewAnimation = ViewAnimator.animate(typeContainer)
            .alpha(1.0f, 0.0f)
            .duration(300).onStop {
                typeContainer.visibility = View.GONE
            }
        viewAnimation.start()
    }

    override fun selectedType(photoGroup: PhotoGroup) {
        // A type picked in the overlay takes the same path as a new capture: no retake id, so the
        // camera opens.
        imageSelected(photoGroup, null, photoGroup.key)
    }

    override fun onPause() {
        super.onPause()
        // Records this class's name under "LastActivity" on every pause.
        PreferenceUtils(this).saveString("LastActivity", javaClass.name)
    }

    fun playVideo(path: String) {
        // A null or empty path shows a toast and starts nothing.
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(this, "Please enter a valid file path.", Toast.LENGTH_SHORT).show()
            return
        }

        val intent = Intent(this, VideoPlay::class.java)
        intent.putExtra("video_uri", path)
        startActivity(intent)
    }

    /**
     * Check the status of a Look.
     *
     * @param activity The current activty for context.
     * @param lookId   The id of the Look.
     */
    fun checkStatus(activity: Activity, lookId: String?) {

        // The progress bar is shown before the request and hidden in the callback after either
        // branch.
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        ApiService.retrieveLook(activity, lookId) { look: Look? ->

            if (look != null && look.status == "Canceled") {
                // Only the status "Canceled" leads to this dialog, and pressing OK restarts the
                // app; a null look or any other status refreshes the gallery instead.
                AlertDialog.Builder(activity)
                    .setMessage(resources.getString(R.string.look_cancelled))
                    .setPositiveButton(resources.getString(R.string.str_ok)) { dialog, which ->
                        dialog.dismiss()
                        AppService.restart(this@CapturePhotosActivity)
                    }.create().show()
            } else {
                galleryListener.refreshList()
            }
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        }
    }

}
