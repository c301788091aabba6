/*
 * Shows a grid of the session's photo groups, either primary or secondary, with two toggle buttons
 * to switch between them and a button that opens the review screen. setupList asks listPhotos,
 * which uses cameraGalleryItemsFromPhotoGroups, to load the groups from RealmService. It then
 * refills previewImagesItems in place, and the adapter is notified after each reload. Taps inside
 * the adapter are forwarded to parentListener. showingPrimaryPhotos records which group is shown,
 * and initializeFragment can set it before onViewCreated reads it to pick the first list.
 * handleViewRotation rotates the content wrapper and changes the grid's column count.
 */
package com.soltavo.you.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltavo.you.R
import com.soltavo.you.adapters.GalleryAdapter
import com.soltavo.you.enums.RotationEnum
import com.soltavo.you.interfaces.GalleryAdapterListener
import com.soltavo.you.interfaces.GalleryFragmentListener
import com.soltavo.you.interfaces.GalleryParentListener
import com.soltavo.you.interfaces.RotationListener
import com.soltavo.you.models.ImageItem
import com.soltavo.you.models.PhotoGroup
import com.soltavo.you.services.AppService
import com.soltavo.you.services.RealmService
import com.soltavo.you.ui.base.BaseFragment

class GalleryFragment : BaseFragment(), RotationListener, GalleryFragmentListener {
    val TAG = "CAMERA_GALLERY_FRAGMENT"

    lateinit var contentWrapper: RelativeLayout
    private lateinit var primaryPhotosBtn: Button
    private lateinit var secondaryPhotosBtn: Button
    private lateinit var requiredText: TextView
    private lateinit var reviewButton: Button
    private lateinit var recyclerView: RecyclerView

    private var height = 0
    private var width = 0
    /**
     * Tells which group is in the grid; onViewCreated reads it to pick the first list, refreshList
     * reloads that group, and the toggle buttons ignore a tap on the group already shown.
     */
    var showingPrimaryPhotos = true
    var withinCapturePhotosActivity = false

    var wrapperFragment: GalleryWrapperFragment? = null
    var parentListener: GalleryParentListener? = null

    lateinit var recyclerViewAdapter: GalleryAdapter
    /**
     * This same list instance is passed to the adapter constructor, and setupList clears and
     * refills it instead of assigning a new list.
     */
    var previewImagesItems = arrayListOf<ImageItem>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with a null root, so the layout_* attributes on the XML root are not applied.
        return inflater.inflate(R.layout.fragment_gallery, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        contentWrapper = view.findViewById<RelativeLayout>(R.id.content_wrapper)!!

        primaryPhotosBtn = view.findViewById<Button>(R.id.primary_btn)!!
        secondaryPhotosBtn = view.findViewById<Button>(R.id.secondary_btn)!!
        requiredText = view.findViewById<TextView>(R.id.required_text)!!
        reviewButton = view.findViewById<Button>(R.id.review_btn)!!

        // setup camera gallery view
        if (session.secondaryMediaGroup != null) {
            // The secondary button and its spacer are only made visible when the session has a
            // secondary media group.
            view.findViewById<View>(R.id.btn_space).visibility = View.VISIBLE
            secondaryPhotosBtn.visibility = View.VISIBLE
        }
        primaryPhotosBtn.text = session.primaryMediaGroup?.name
        secondaryPhotosBtn.text = session.secondaryMediaGroup?.name

        width = resources.displayMetrics.widthPixels
        height = resources.displayMetrics.heightPixels

        if (!session.isProperty) {
            val vto = contentWrapper.viewTreeObserver
            // Removes itself on the first layout pass, so its body runs at most once.
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    contentWrapper.viewTreeObserver
                        .removeOnGlobalLayoutListener(this)
                }
            })
        }

        primaryPhotosBtn.setOnClickListener {
            if (!showingPrimaryPhotos)
                changeRecyclerViewPhotos(true)
        }
        secondaryPhotosBtn.setOnClickListener {
            if (showingPrimaryPhotos)
                changeRecyclerViewPhotos(false)
        }
        reviewButton.setOnClickListener {
            // Uses activity!!, so a tap while the fragment is detached throws.
            activity!!.startActivity(Intent(activity, ReviewPhotosActivity::class.java))
        }

        // setup recyclerView
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)!!
        // Three columns in portrait; handleViewRotation replaces this manager with a four-column
        // one in landscape.
        val gridLayoutManager = GridLayoutManager(context, 3)
        gridLayoutManager.spanSizeLookup = CustomSpanSizeLookup()
        recyclerView.layoutManager = gridLayoutManager

        // A null parentListener drops every tap; photoClicked also passes the group's key as a
        // third argument.
        recyclerViewAdapter = GalleryAdapter(previewImagesItems, activity!!, object : GalleryAdapterListener {
            override fun photoClicked(photoGroup: PhotoGroup, retakePhotoId: String?) {
                parentListener?.imageSelected(photoGroup, retakePhotoId, photoGroup.key)
            }

            override fun interiorPhotoGroupClicked(photoGroup: PhotoGroup) {
                parentListener?.interiorPhotoGroupSelected(photoGroup)
            }

            override fun interiorOtherClicked(photoGroup: PhotoGroup) {
                parentListener?.showInteriorOptions(photoGroup)
            }
        })

        recyclerView.adapter = recyclerViewAdapter
        // Primary only loads the list, leaving button styling as in the layout. Secondary goes
        // through changeRecyclerViewPhotos, which also styles the buttons, asks for the interior
        // tutorial and notifies the adapter.
        if (showingPrimaryPhotos)
            setupList(true)
        else
            changeRecyclerViewPhotos(false)
    }

    override fun onResume() {
        super.onResume()
        // Recomputed on every resume, so the button appears once AppService reports all photos
        // complete.
        reviewButton.visibility = if (AppService.hasCompletedAllPhotos()) View.VISIBLE else View.GONE
    }

    private fun cameraGalleryItemsFromPhotoGroups(isPrimary: Boolean): ArrayList<ImageItem> {
        val items = ArrayList<ImageItem>()
        // Yields one ImageItem per group, in the order RealmService returns them.
        val pgs = if (isPrimary) RealmService.listPrimaryPhotoGroups() else RealmService.listSecondaryPhotoGroups()
        pgs.forEach { pg ->
            if (!isPrimary) {
                Log.e(TAG, "pg.galleryDisplayName == ${pg.galleryDisplayName}")
                Log.e(TAG, "pg.photos.size == ${pg.photos.size}")
            }
            // photo is the group's first photo, or null when the group has no photos.
            items.add(ImageItem(photoGroup = pg, photo = pg.photos.firstOrNull()))
        }
        return items
    }

    private fun listPhotos(isPrimary: Boolean): Array<ImageItem> {
        val galleryItems = ArrayList<ImageItem>()

        galleryItems.addAll(cameraGalleryItemsFromPhotoGroups(isPrimary))

        // The returned array holds the same items, in the same order, as
        // cameraGalleryItemsFromPhotoGroups produced.
        val itemsCopy = ArrayList<ImageItem>()
        itemsCopy.addAll(galleryItems)

        return itemsCopy.toTypedArray()
    }

    private fun setButtonAttributes(isPrimary: Boolean) {
        // The button for the group being shown gets the filled white background
        // and the other one gets the outline.
        var otherBtn = if (isPrimary) secondaryPhotosBtn else primaryPhotosBtn
        var shownBtn = if (isPrimary) primaryPhotosBtn else secondaryPhotosBtn

        otherBtn.setBackgroundResource(R.drawable.bg_button_default_white_outline)
        otherBtn.setTextColor(ContextCompat.getColor(context!!, R.color.white))

        shownBtn.setBackgroundResource(R.drawable.bg_button_white)
        shownBtn.setTextColor(ContextCompat.getColor(context!!, R.color.colorPrimary))
    }

    private fun setupList(isPrimary: Boolean) {
        val description = if (isPrimary) session.primaryMediaGroup?.description else session.secondaryMediaGroup?.description
        // The description is null when the chosen media group is absent.
        requiredText.setText(description)

        previewImagesItems.clear()

        // Callers must notify the adapter afterwards, as changeRecyclerViewPhotos and refreshList
        // do.
        listPhotos(isPrimary).forEach { item ->
            previewImagesItems.add(item)
        }
    }

    ///  Rotation Functions  ///
    override fun handleViewRotation(changedToLandscape: Boolean) {
        // The sizes are read before any change, so they are the current pre-rotation measurements.
        val w = contentWrapper.measuredWidth
        val h = contentWrapper.measuredHeight

        var rotation = if (changedToLandscape) RotationEnum.R_90 else RotationEnum.R_0

        contentWrapper.setRotation(rotation.toFloat())

        // If moving to landscape, we need to offset when the parent will be scrolling vertically
        // so we don't get cut off at the edges
        if (changedToLandscape) {
            // Integer math; for example w=1080 and h=1920 give translationX -420 and translationY
            // 420, which recentres the rotated box. The layout params then become height 1080 and
            // width 1920.
            contentWrapper.translationX = (((w - h) / 2)).toFloat()
            contentWrapper.translationY = (((h - w) / 2)).toFloat()

            val params = contentWrapper.layoutParams
            params.height = w
            params.width = h
            contentWrapper.requestLayout()
        }
        // If moving to portrait, we need to reset the translations/dimensions
        else {
            contentWrapper.translationX = 0f
            contentWrapper.translationY = 0f

            val params = contentWrapper.layoutParams
            // Also swaps the measured sizes. Coming back from the example above (w=1920, h=1080),
            // this gives height 1920 and width 1080.
            params.height = w
            params.width = h
            contentWrapper.requestLayout()
        }

        val spanCount = if (changedToLandscape) 4 else 3
        // A new manager is built on each rotation, so the span lookup must be attached again.
        val gridLayoutManager = GridLayoutManager(context, spanCount)
        gridLayoutManager.spanSizeLookup = CustomSpanSizeLookup()
        recyclerView.layoutManager = gridLayoutManager
    }

    override fun initializeFragment(showingPrimaryPhotos: Boolean) {
        // Only stores the flag; onViewCreated uses it to choose the first list shown.
        this.showingPrimaryPhotos = showingPrimaryPhotos
    }

    override fun changeRecyclerViewPhotos(isPrimary: Boolean) {
        // The interior tutorial is requested each time the secondary group is shown.
        if (!isPrimary) {
            parentListener?.showInteriorTutorial()
        }

        showingPrimaryPhotos = isPrimary

        setButtonAttributes(isPrimary)
        setupList(isPrimary)
        recyclerViewAdapter.notifyDataSetChanged()
    }

    override fun refreshList() {
        // Reloads whichever group is currently shown. When hosted in CameraActivity, it also has
        // that activity update its photo counts.
        setupList(showingPrimaryPhotos)
        recyclerViewAdapter.notifyDataSetChanged()
        if (activity is CameraActivity) {
            (activity as CameraActivity).updatePhotoGroupPhotosCount()
        }
    }

    fun openPage(photoGroup: PhotoGroup, retakePhotoId: String?) {
        // Unlike photoClicked, this passes no group key to imageSelected.
        parentListener?.let { listener ->
            listener.imageSelected(photoGroup, retakePhotoId)
        }
    }

    // Every cell takes up a single column
    private class CustomSpanSizeLookup() : GridLayoutManager.SpanSizeLookup() {

        override fun getSpanSize(position: Int): Int {
            // Each position spans one column, so each row holds as many cells as the current span
            // count (three or four).
            return 1
        }
    }
}
