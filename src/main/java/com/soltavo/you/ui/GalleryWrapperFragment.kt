/*
 * Hosts an embedded GalleryFragment in a panel that normally sits mostly off-screen, with only a
 * 65dp corner showing. Tapping the photos button either opens the current group's first photo or
 * slides the panel fully into view. The panel slides back on close or after an image is selected.
 * The offsets for the hidden position are measured once, after the first layout. Gallery calls
 * (refresh, initialize, photo swaps) are forwarded to the embedded fragment, while selection and
 * interior calls go to parentListener.
 */
package com.soltavo.you.ui

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.github.florent37.viewanimator.ViewAnimator
import com.soltavo.you.R
import com.soltavo.you.enums.RotationEnum
import com.soltavo.you.interfaces.CardPagerParentListener
import com.soltavo.you.interfaces.GalleryFragmentListener
import com.soltavo.you.interfaces.GalleryParentListener
import com.soltavo.you.interfaces.RotationListener
import com.soltavo.you.models.Photo
import com.soltavo.you.models.PhotoGroup
import com.soltavo.you.services.AppService
import com.soltavo.you.services.GlobalFunctionService
import com.soltavo.you.services.RealmService
import com.soltavo.you.ui.base.BaseFragment

class GalleryWrapperFragment : BaseFragment(), RotationListener, GalleryFragmentListener, GalleryParentListener, CardPagerParentListener {

    private lateinit var cameraGalleryWrapper: RelativeLayout
    private lateinit var photosBtn: RelativeLayout
    private lateinit var photosBtnIcon: ImageView
    private var photoGroupPhotosCount: TextView? = null
    private lateinit var closeBtn: ImageView
    private lateinit var pageTitle: TextView

    /**
     * Copied into galleryFragment only in onViewCreated, so it must be set before the view is
     * created for the gallery to see it; this class's own forwarding always reads the current
     * value.
     */
    var parentListener: GalleryParentListener? = null
    lateinit var cardPager: CardPagerView
    /**
     * Both offsets are in pixels and stay 0 until the first layout pass, so a close before then
     * animates to the layout position.
     */
    private var widthOffset = 0f
    private var heightOffset = 0f;

    private val TAG = "CAMERA_GALLERY_WRAPPER"
    private val duration = 300L

    /**
     * Attached to the activity's content_container by replace in onViewCreated, and kept for the
     * lifetime of this wrapper.
     */
    private var galleryFragment: GalleryFragment = GalleryFragment()
    /**
     * This is the same instance as galleryFragment, so the forwarding overrides below all act on that
     * fragment.
     */
    private var galleryListener: GalleryFragmentListener = galleryFragment
    private var pg: PhotoGroup? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gallery_wrapper, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Get child views
        cameraGalleryWrapper = view.findViewById<RelativeLayout>(R.id.camera_gallery_wrapper)
        photosBtn = view.findViewById<RelativeLayout>(R.id.photos_btn)
        photosBtnIcon = view.findViewById<ImageView>(R.id.photos_btn_icon)
        photoGroupPhotosCount = view.findViewById<TextView>(R.id.photo_group_photos_count)
        closeBtn = view.findViewById<ImageView>(R.id.close_btn)
        pageTitle = view.findViewById<TextView>(R.id.page_title)
        pageTitle.visibility = View.VISIBLE
        cardPager = view.findViewById<CardPagerView>(R.id.card_pager_view)
        cardPager.parentListener = this

        // Configure GalleryFragment
        galleryFragment.parentListener = parentListener
        galleryFragment.wrapperFragment = this

        // Attach GalleryFragment to Wrapper
        activity!!.supportFragmentManager.beginTransaction().replace(R.id.content_container, galleryFragment).commit()

        // Set up initial view position
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first means the offsets are computed only once, so later
                // layout passes don't jump the panel back to its hidden position while it is open.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val height = view.height

                // For a 360dp-wide screen, widthOffset is 295dp in pixels, so x = -widthOffset
                // leaves only the panel's rightmost 65dp visible at the left edge.
                widthOffset = AppService.dpToPx(AppService.pxToDp(resources.displayMetrics.widthPixels) - (50 + 15))
                // This is negative: for a 640dp-tall view it is -575dp, so y = -heightOffset
                // pushes the panel down by 575dp and leaves its top 65dp showing at the bottom.
                heightOffset = AppService.dpToPx(-AppService.pxToDp(height) + (50 + 15))

                cameraGalleryWrapper.x = -widthOffset
                cameraGalleryWrapper.y = -heightOffset
            }
        })

        // Rotate the controls for non-property sessions
        if (!RealmService.getSession().isProperty) {
            // The icon and badge start turned to 90 and the title is hidden, the same state rotate
            // produces for landscape.
            rotate(true)
        }

        // Open the gallery
        photosBtn.setOnClickListener {
            // Turns the icon and badge back to 0 and shows the title before either branch runs.
            rotate(false)
            galleryFragment.refreshList()
            // pg stays null until updatePhotoGroupPhotosCount has run. If the group has photos,
            // the first one is opened directly and the gallery slide is skipped.
            val pg = pg
            if (pg != null && pg.photos.size > 0) {
                val listener = galleryFragment.parentListener
                if (listener != null) {
                    // The first photo's id goes in the retake slot, and the panel stays hidden.
                    listener.imageSelected(pg, pg.photos.get(0)?.id, null)
                }
            } else {
                // Setting x and y earlier only changed the translation, so animating translation
                // to 0 returns the panel to its laid-out, fully visible position.
                ViewAnimator
                        .animate(cameraGalleryWrapper)
                        .translationX(.0f)
                        .duration(duration)
                        .andAnimate(cameraGalleryWrapper)
                        .translationY(.0f)
                        .duration(duration)
                        .start()
                Handler().postDelayed(Runnable {
                    photosBtn.visibility = View.GONE
                    closeBtn.visibility = View.VISIBLE
                }, (duration / 2)) // Swaps the photos and close buttons at the midway point of the animation

            }
        }

        // Close the gallery
        closeBtn.setOnClickListener { closeGallery() }
    }

    /**
     * Reverses the open animation back to the hidden offsets; it is used by the close button and
     * after any image selection.
     */
    fun closeGallery() {
        ViewAnimator
                .animate(cameraGalleryWrapper)
                .translationX(-widthOffset)
                .duration(duration)
                .andAnimate(cameraGalleryWrapper)
                .translationY(-heightOffset)
                .duration(duration)
                .start()
        Handler().postDelayed(Runnable {
            closeBtn.visibility = View.GONE
            photosBtn.visibility = View.VISIBLE
        }, (duration / 2)) // Swaps the close and photos buttons at the midway point of the animation
    }

    fun updatePhotoGroupPhotosCount(photoGroup: PhotoGroup) {
        val count = photoGroup.photos.size
        // The photos button reads this stored group, and it is replaced on every call.
        pg = photoGroup
        // The count view may not exist yet, so retry once after a delay
        if (photoGroupPhotosCount == null) {
            // The count is captured now, so the delayed retry shows the value from this call; if
            // the view is still missing then, updateCount returns and nothing further is tried.
            Handler().postDelayed(Runnable { updateCount(count) }, 1000)
        } else {
            updateCount(count);
        }

    }

    private fun updateCount(count: Int) {
        // The count view may not have been created
        if (photoGroupPhotosCount == null) {
            return;
        }

        // A count of zero hides the badge and resets its alpha to 0, which arms the fade-in for
        // the next nonzero count.
        if (count == 0) {
            photoGroupPhotosCount!!.alpha = .0f
            photoGroupPhotosCount!!.visibility = View.GONE
        } else {
            photoGroupPhotosCount!!.text = count.toString()
            // The badge fades in only when it is fully transparent: going from 0 to 3 fades it in,
            // while going from 3 to 5 changes only the text.
            if (photoGroupPhotosCount!!.alpha == .0f) {
                photoGroupPhotosCount!!.alpha = .0f
                photoGroupPhotosCount!!.visibility = View.VISIBLE
                ViewAnimator.animate(photoGroupPhotosCount!!).alpha(0f, 1f).duration(400).start()
            }
        }
    }

    // Used to adjust rotation of elements when the device is rotated
    internal fun rotate(changedToLandscape: Boolean) {
        // For landscape the icon and badge animate from R_0 to R_90, and for portrait from R_90
        // back to R_0, with an overshoot.
        val prevRotationEnum = if (changedToLandscape) RotationEnum.R_0 else RotationEnum.R_90
        val newRotationEnum = if (changedToLandscape) RotationEnum.R_90 else RotationEnum.R_0
        ViewAnimator
                .animate(photosBtnIcon)
                .rotation(prevRotationEnum.toFloat(), newRotationEnum.toFloat())
                .andAnimate(photoGroupPhotosCount)
                .rotation(prevRotationEnum.toFloat(), newRotationEnum.toFloat())
                .duration(500)
                .interpolator(OvershootInterpolator())
                .start()

        pageTitle.visibility = if (changedToLandscape) View.GONE else View.VISIBLE
    }

    override fun handleViewRotation(changedToLandscape: Boolean) {
        rotate(changedToLandscape)
    }

    override fun initializeFragment(showingPrimaryPhotos: Boolean) {
        // galleryListener is galleryFragment, so this call and the next two act directly on the
        // embedded gallery.
        galleryListener.initializeFragment(showingPrimaryPhotos)
    }

    override fun changeRecyclerViewPhotos(isPrimary: Boolean) {
        galleryListener.changeRecyclerViewPhotos(isPrimary)
    }

    override fun refreshList() {
        galleryListener.refreshList()
    }

    override fun imageSelected(photoGroup: PhotoGroup, retakePhotoId: String?, photoKey: String?) {
        // photoKey is dropped, and the panel is closed after the parent is notified.
        parentListener?.imageSelected(photoGroup, retakePhotoId)
        closeGallery()
    }

    override fun interiorPhotoGroupSelected(photoGroup: PhotoGroup) {
        parentListener?.interiorPhotoGroupSelected(photoGroup)
    }

    override fun actionBtnPressed(photoGroup: PhotoGroup) {
        // Calls the one-argument form, which compiles only because GalleryFragmentListener
        // declares defaults for the remaining parameters.
        imageSelected(photoGroup)
    }

    override fun retakePhoto(retakePhotoId: String) {
        // Locks on this fragment so concurrent retake calls run one at a time; nothing happens if
        // the photo or its group cannot be found.
        synchronized(this) {
            val photo: Photo? = RealmService.getPhoto(retakePhotoId)
            if (photo?.pg != null) {
                GlobalFunctionService.retakePhoto(activity!!, retakePhotoId, photo.pg!!, galleryFragment.recyclerViewAdapter)
            }
        }
    }

    override fun deletePhoto(deletePhotoId: String) {
        RealmService.deletePhoto(deletePhotoId);
        // The list is refreshed after the delete so the removed photo disappears from the adapter.
        galleryFragment.refreshList()
    }

    override fun showInteriorOptions(photoGroup: PhotoGroup) {
        parentListener?.showInteriorOptions(photoGroup);
    }

    override fun showInteriorTutorial() {
        parentListener?.showInteriorTutorial()
    }
}
