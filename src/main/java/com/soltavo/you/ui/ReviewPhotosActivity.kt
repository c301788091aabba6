/*
 * Shows the session's photos in a two-column grid with section headers, and lets the user open any
 * photo in a full-screen card pager, flip a card to edit its note, retake or delete it, or edit a
 * note in a separate overlay. setReviewPhotos rebuilds the shared reviewPhotosItems list from
 * RealmService on create, on resume and after a delete. The pager adapter is rebuilt from the
 * non-title items each time a photo is opened and detached again when the pager closes. The flags
 * viewPagerIsOpen, singleNoteIsOpen and isFlippingCard decide what the back button, the submit
 * button and the card flips may do at any moment.
 */
package com.soltavo.you.ui

import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.github.florent37.viewanimator.ViewAnimator
import com.soltavo.you.R
import com.soltavo.you.adapters.CardPagerAdapter
import com.soltavo.you.adapters.ReviewPhotosAdapter
import com.soltavo.you.enums.TutorialType
import com.soltavo.you.extensions.ShadowTransformer
import com.soltavo.you.interfaces.CardPagerAdapterListener
import com.soltavo.you.interfaces.MenuListener
import com.soltavo.you.interfaces.ReviewPhotosAdapterListener
import com.soltavo.you.interfaces.ReviewPhotosListener
import com.soltavo.you.models.PhotoGroup
import com.soltavo.you.models.ReviewPhotosItem
import com.soltavo.you.services.AppService
import com.soltavo.you.services.GlobalFunctionService
import com.soltavo.you.services.RealmService
import com.soltavo.you.ui.base.BaseToolbarActivity
import com.soltavo.you.utils.PreferenceUtils

import org.jetbrains.anko.internals.AnkoInternals

class ReviewPhotosActivity : BaseToolbarActivity() {

    private val TAG = "REVIEW_PHOTOS_ACTIVITY"
    /**
     * Blocks a second flip from starting while one is running: the pager callbacks set it to true
     * before calling cardFlipToNotes or cardFlipToFront, and it goes back to false when the second
     * half of the animation ends or when the flip returns early.
     */
    var isFlippingCard: Boolean = false
    private lateinit var recyclerViewAdapter : ReviewPhotosAdapter
    private var rpListener: ReviewPhotosListener? = null
    /**
     * Filled in place by setReviewPhotos and never reassigned, so the span lookup, which holds
     * this same list, always sees the current rows.
     */
    private val reviewPhotosItems : ArrayList<ReviewPhotosItem> = ArrayList()
    private  lateinit var cardPagerAdapter: CardPagerAdapter

    /**
     * Running counter that numbers every photo row across both sections. It is reset to 0 after
     * each rebuild, so the next rebuild starts again at 0.
     */
    private var photoIndex = 0
    private var viewPagerIsOpen : Boolean = false
    private var singleNoteIsOpen : Boolean = false
    private var retakePhotoId : String? = null
    private var notePhotoId : String? = null

    // views
    private lateinit var submitBtn : Button
    private lateinit var viewPagerActionBtn : Button
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewPagerWrapper: RelativeLayout
    private lateinit var closeViewPager : ImageButton
    private lateinit var viewPager : ViewPager
    private lateinit var singleNoteWrapper : RelativeLayout
    private lateinit var noteCancelBtn : Button
    private lateinit var noteSaveBtn : Button
    private lateinit var notesEditText : EditText
    private lateinit var tutorialContainer: FrameLayout


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review_photos)

        // TOOLBAR
        val toolbarTitle = resources.getString(R.string.str_review_photo)
        setupToolbarAndMenu(toolbarTitle)

        // VIEW FIELDS
        submitBtn = findViewById(R.id.submit_btn)
        viewPagerActionBtn = findViewById(R.id.view_pager_action_btn)
        recyclerView = findViewById(R.id.recycler_view)
        viewPagerWrapper = findViewById(R.id.view_pager_wrapper)
        closeViewPager = findViewById(R.id.close_view_pager_btn)
        viewPager = findViewById(R.id.view_pager)
        singleNoteWrapper = findViewById(R.id.single_note_wrapper)
        noteCancelBtn = findViewById(R.id.notes_cancel_btn)
        noteSaveBtn = findViewById(R.id.notes_save_btn)
        notesEditText = findViewById(R.id.notes_edit_text)
        tutorialContainer = findViewById(R.id.tutorial_container)

        // SESSION DATA
        print("Session Data : ${getSession()}")

        // LISTENERS
        submitBtn.setOnClickListener {if (!viewPagerIsOpen) { submit() }}
        viewPagerActionBtn.setOnClickListener {
            // Acts on whichever card the pager currently shows. The camera opens only when that
            // card has a photo group, and the pager then closes behind it.
            val card = cardPagerAdapter.dataList[viewPager.currentItem]
            if (card.photoGroup != null) {
                AppService.showCameraForArea(this, card.photoGroup!!)
                if (viewPagerIsOpen) {closeViewPager()}
            }
        }
        closeViewPager.setOnClickListener { closeViewPager() }
        noteCancelBtn.setOnClickListener { closeSingleNote() }
        noteSaveBtn.setOnClickListener {
            // notePhotoId is set only by openSingleNote, so a save without an open note writes
            // nothing; closeSingleNote clears the id either way.
            if (notePhotoId != null) { RealmService.updatePhotoNote(notePhotoId!!, notesEditText.text.toString()) }
            closeSingleNote()
        }
        showTutorial()



        // SETUP RECYCLERVIEW
        setReviewPhotos()
        val gridLayoutManager = GridLayoutManager(this,2)
        val spanSizeLookup = CustomSpanSizeLookup()
        spanSizeLookup.sourceArray = reviewPhotosItems
        // Header rows take both grid columns and photo rows take one.
        gridLayoutManager.spanSizeLookup = spanSizeLookup
        recyclerView.layoutManager = gridLayoutManager
        recyclerViewAdapter = ReviewPhotosAdapter(reviewPhotosItems, this, object : ReviewPhotosAdapterListener {
            override fun viewPhoto(item: ReviewPhotosItem) {
                imageSelected(item)
            }
            override fun takePhoto(photoId: String, photoGroup: PhotoGroup) { AppService.showCameraForArea(this@ReviewPhotosActivity, photoGroup) }
            override fun editNote(photoId: String) { openSingleNote(photoId) }
        })
        recyclerView.adapter = recyclerViewAdapter
        // The grid adapter also serves as the scroll listener, so every scroll of the grid is
        // passed on to it through hasScrolled.
        rpListener = recyclerViewAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                this@ReviewPhotosActivity.rpListener?.hasScrolled()
            }
        })


        // SETUP VIEW PAGER
        cardPagerAdapter = setupCardPagerAdapter()
        viewPager.adapter = cardPagerAdapter
        viewPager.setPageTransformer(false, ShadowTransformer(viewPager, cardPagerAdapter))
        viewPager.offscreenPageLimit = 3
        viewPager.pageMargin = 70

        // UPDATE PHOTO STATUS
        val session = RealmService.getSession()
        // Opening this screen marks the session's photos as completed; the change is made inside
        // RealmService.updateObject's block.
        RealmService.updateObject(session, {
            session.completedPhotos = true
        })

    }

    override fun onBackPressed() {
        // Back closes the pager first, then the note overlay, and leaves the screen only when
        // neither is open.
        if (viewPagerIsOpen) { closeViewPager() } else if (singleNoteIsOpen) { closeSingleNote() } else { super.onBackPressed() }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume makes photos taken in the camera appear when the user
        // returns. On first launch this runs right after the build in onCreate, so the list is
        // built twice.
        setReviewPhotos()
        recyclerViewAdapter.notifyDataSetChanged()
    }

    /**
     * Runs only until the session records that the tutorial was seen; the flag is saved straight
     * away, so the tutorial is not shown again.
     */
    private fun showTutorial() {
        var session = getSession()
        if (!session.hasSeenReviewPhotosTutorial) {
            var tutorialFragment = TutorialFragment()
            tutorialFragment.type = TutorialType.REVIEW_PHOTOS
            tutorialFragment.listener = object : MenuListener {
                override fun dismissMenu() {
                    // Fades the container out and hides it only when the fade ends, so it keeps
                    // its space until it is invisible.
                    ViewAnimator.animate(tutorialContainer).alpha(1f,0f).duration(300).onStop { tutorialContainer.visibility = View.GONE }.start()
                }
            }
            supportFragmentManager.beginTransaction().replace(R.id.tutorial_container, tutorialFragment)
                .commit()
            tutorialContainer.visibility = View.VISIBLE
            ViewAnimator.animate(tutorialContainer).alpha(0f,1f).duration(300).start()

            session = RealmService.getSession(false)
            session.hasSeenReviewPhotosTutorial = true
            RealmService.updateSession(session)
        }
    }

    private  fun submit() {
        // Asks for confirmation first. OK starts SubmitPhotosActivity with no extras, and Cancel
        // just closes the dialog.
        val ad = AlertDialog.Builder(this)
            .setTitle(resources.getString(R.string.str_sure_to_submit))
            .setPositiveButton(resources.getString(R.string.str_ok)) { dialog, which ->
                startActivity(AnkoInternals.createIntent(this, SubmitPhotosActivity::class.java, emptyArray()))
                dialog.cancel()
            }
            .setNegativeButton(resources.getString(R.string.str_cancel)) { dialog, which -> dialog.cancel() }.create()
        ad.show()
    }

    internal fun closeViewPager() {
        // The flag is cleared before the fade starts, so back and submit work again at once, even
        // while the pager is still fading.
        viewPagerIsOpen = false
        cardPagerAdapter.flipToFrontCard(viewPager.currentItem)
        cardPagerAdapter.scaleCurrentCard(viewPager.currentItem, true)
        ViewAnimator.animate(viewPagerWrapper).alpha(1f, 0f).duration(200).onStop {
            viewPagerWrapper.visibility = View.GONE
            // The adapter is detached only after the fade ends, so the cards stay visible during
            // the animation.
            viewPager.adapter = null
        }.start()
    }

    private fun imageSelected(reviewPhotosItem: ReviewPhotosItem) {
        viewPagerIsOpen = true
        // A fresh adapter is built on each open, so the cards match the list after any delete or
        // rebuild. setCurrentItem works because the pager holds the non-title rows in list order,
        // which puts each photo at its photoIndex.
        cardPagerAdapter = setupCardPagerAdapter()
        viewPager.adapter = cardPagerAdapter
        viewPager.setPageTransformer(false, ShadowTransformer(viewPager, cardPagerAdapter))
        viewPager.setCurrentItem(reviewPhotosItem.photoIndex, false)
        cardPagerAdapter.scaleCurrentCard(viewPager.currentItem)
        // Alpha is set to 0 before the wrapper becomes visible, so it does not flash at full
        // opacity before the fade-in.
        viewPagerWrapper.alpha = 0f
        viewPagerWrapper.visibility = View.VISIBLE
        ViewAnimator.animate(viewPagerWrapper).alpha(0f, 1f).duration(200).start()
    }

    fun retakePhoto(photoId: String, photoGroup: PhotoGroup) {
        GlobalFunctionService.retakePhoto(this, photoId, photoGroup, recyclerViewAdapter)
        // The pager is closed only if it was open; the same method is reached both from a card's
        // retake button and from outside the pager.
        if (viewPagerIsOpen) { closeViewPager() }
    }

    private fun openSingleNote(photoId: String) {
        notePhotoId = photoId
        // The editor starts with the note stored for that photo.
        notesEditText.setText(RealmService.getPhotoNote(photoId))
        singleNoteIsOpen = true
        singleNoteWrapper.visibility = View.VISIBLE
        AppService.showKeyboard(this, notesEditText)
        ViewAnimator.animate(singleNoteWrapper).alpha(0f,1f).duration(300).start()
    }
    private fun closeSingleNote() {
        notePhotoId = null
        singleNoteIsOpen = false
        AppService.hideKeyboard(this)
        ViewAnimator.animate(singleNoteWrapper).alpha(1f,0f).duration(300).onStop {
            singleNoteWrapper.visibility = View.GONE
            // The text is cleared only after the fade ends, so the user does not see the field
            // empty out while it is still visible.
            notesEditText.setText("")
        }.start()
    }

    internal fun setReviewPhotos() {
        reviewPhotosItems.clear()
        // The header wording depends on whether the session is a property. Example: a property
        // with 3 standard photos and 2 interior photos gives header, photos 0–2, header, photos
        // 3–4, seven rows in all.
        val headline = if (getSession().isProperty) { resources.getString(R.string.str_standard_photos) } else { resources.getString(R.string.str_damage_area) }
        reviewPhotosItems.add(ReviewPhotosItem(headline))
        listPrimaryPhotos().forEach { reviewPhotosItems.add(it) }
        val secondaryPhotos = listSecondaryPhotos()
        // The second header is added only when secondary photos exist, so no empty section
        // appears.
        if (secondaryPhotos.isNotEmpty()) {
            val headline2 = if (getSession().isProperty) { resources.getString(R.string.str_interior_photo) } else { resources.getString(R.string.str_other_area) }
            reviewPhotosItems.add(ReviewPhotosItem(headline2))
            secondaryPhotos.forEach { reviewPhotosItems.add(it) }
        }
        photoIndex = 0
    }


    // CARD PAGER ADAPTER

    private fun setupCardPagerAdapter(): CardPagerAdapter {
        val adapter = CardPagerAdapter(this,viewPager, object : CardPagerAdapterListener {
            override fun retakeBtnClicked(photoId: String, photoGroup: PhotoGroup) { retakePhoto(photoId, photoGroup) }
            override fun deleteBtnClicked(photoId: String) {
                // The delete, the rebuild and the pager close all run inside the callback passed
                // to handleDeletePhoto, after it has handled the request.
                AppService.handleDeletePhoto(this@ReviewPhotosActivity, photoId) {
                    RealmService.deletePhoto(photoId)
                    setReviewPhotos()
                    recyclerViewAdapter.notifyDataSetChanged()
                    closeViewPager()
                }
            }
            // Each flip starts only when no other flip is running, and the flag is set before the
            // flip begins.
            override fun editingNotes(view: View) { if (!isFlippingCard) { isFlippingCard = true; cardFlipToNotes(view) } }
            override fun editedNotes(view: View) { if (!isFlippingCard) { isFlippingCard = true; cardFlipToFront(view) } }
        })
        // Title rows are left out, so a card's position in the pager equals the photo's
        // photoIndex.
        reviewPhotosItems.filter { !it.isTitle }.forEach { adapter.addReviewPhotosItem(it) }
        return adapter
    }

    // Recycler View

    private fun reviewPhotoItemsFromPhotoGroup(photoGroups: Array<PhotoGroup>) : Array<ReviewPhotosItem> {
        // Flattens the groups into one row per photo and advances photoIndex for each row. Calling
        // listPrimaryPhotos and then listSecondaryPhotos therefore numbers all photos in one run
        // without gaps.
        val list: ArrayList<ReviewPhotosItem> = ArrayList()
        photoGroups.forEach { group ->
            group.photos.forEach { photo ->
                list.add(ReviewPhotosItem(photoIndex, group, photo))
                photoIndex ++
            }
        }
        return list.toTypedArray()
    }
    private fun listPrimaryPhotos() : Array<ReviewPhotosItem> {
        val result = RealmService.listPrimaryPhotoGroups()
        return reviewPhotoItemsFromPhotoGroup(result)
    }
    private fun listSecondaryPhotos() : Array<ReviewPhotosItem> {
        val result = RealmService.listSecondaryPhotoGroups()
        return reviewPhotoItemsFromPhotoGroup(result)
    }

    private fun updateRetakePhoto() {
        if (retakePhotoId == null) { return }
        val retakeId  = retakePhotoId!!
        val photo = RealmService.getPhoto(retakeId) ?: return
        val reviewPhotoItem = recyclerViewAdapter.imageResList.first { it.photo?.id == retakeId }
        reviewPhotoItem.photo?.path = photo.path
        val index = recyclerViewAdapter.imageResList.indexOf(reviewPhotoItem)
        recyclerViewAdapter.notifyItemChanged(index)
        cardPagerAdapter.findAndUpdateImage(retakeId,photo)
        if (photo.path.isNotEmpty()) {
            GlobalFunctionService.resetPhotoHasSaved()
        }
    }

    /**
     * card_view is expected in every page; the lookups below may return null, and the callers use
     * their results with safe calls.
     */
    private fun getCardView(currentView: View): RelativeLayout { return currentView.findViewById(R.id.card_view) }
    private fun getNotesBtn(currentView: View): ImageButton? { return currentView.findViewById(R.id.notes_btn) }
    private fun getCardFront(currentView: View): CardView? { return currentView.findViewById(R.id.card_front) }
    private fun getCardNote(currentView: View): CardView? { return currentView.findViewById(R.id.card_note) }

    /**
     * Animates the pager's action button and its close button rather than the submit button. It
     * returns early if the buttons are already in the target state, shows them before a fade-in,
     * and hides them only after a fade-out ends.
     */
    private fun submitBtnAlpha(isFadingOut : Boolean, duration : Long){
        val from = if (isFadingOut) { 1f } else { 0f }
        val to = if (isFadingOut) { 0f } else { 1f }
        if (isFadingOut && viewPagerActionBtn.visibility == View.GONE ) { return }
        if (!isFadingOut && viewPagerActionBtn.visibility == View.VISIBLE ) { return }
        if (!isFadingOut) {
            viewPagerActionBtn.visibility = View.VISIBLE
            closeViewPager.visibility = View.VISIBLE
        }
            ViewAnimator
            .animate(viewPagerActionBtn).alpha(from,to)
            .andAnimate(closeViewPager).alpha(from,to)
            .duration(duration).onStop {
                if (isFadingOut){
                    viewPagerActionBtn.visibility = View.GONE
                    closeViewPager.visibility = View.GONE
                }
            }.start()
    }

    internal fun cardFlipToNotes(currentView: View) {
        // If the note face is already showing, the flag is released and nothing is animated.
        if (getCardNote(currentView)?.visibility == View.VISIBLE) { isFlippingCard = false; return }
        val cardView = getCardView(currentView)
        val notesBtn = getNotesBtn(currentView)
        val cardFront = getCardFront(currentView)
        val cardNote = getCardNote(currentView)
        val notesET = currentView.findViewById<EditText>(R.id.notes_edit_text)
        // The flip has two steps. The card turns from 0 to 90 degrees until it is edge-on, the
        // faces are swapped while it cannot be seen, and then it turns from 270 to 360 degrees, so
        // the note face comes in facing forward.
        ViewAnimator.animate(cardView).rotationY(0f,90f).duration(250).interpolator(AccelerateInterpolator()).onStop {
            notesBtn?.visibility = View.GONE
            cardFront?.visibility = View.GONE
            cardNote?.visibility = View.VISIBLE
            ViewAnimator.animate(cardView).rotationY(270f,360f).duration(200).interpolator(DecelerateInterpolator()).onStop {
                AppService.showKeyboard(this, notesET)
                isFlippingCard = false
            }.start()
        }.start()

        // The 450 ms fade matches the 250 ms plus 200 ms flip, so the buttons are gone when the
        // note face settles.
        submitBtnAlpha(true,450)
    }
    internal fun cardFlipToFront(currentView: View) {
        val cardNote = getCardNote(currentView)
        // Returns early, and releases the flag, when the page has no note face or the note face is
        // already hidden.
        if (cardNote == null || cardNote.visibility == View.GONE) { isFlippingCard = false; return }
        val cardView = getCardView(currentView)
        val notesBtn = getNotesBtn(currentView)
        val cardFront = getCardFront(currentView)
        // Reverses cardFlipToNotes: 360 to 270 degrees, swap the faces back, then 90 to 0 degrees.
        ViewAnimator.animate(cardView).rotationY(360f,270f).duration(250).interpolator(AccelerateInterpolator()).onStop {
            notesBtn?.visibility = View.VISIBLE
            cardFront?.visibility = View.VISIBLE
            cardNote.visibility = View.GONE
            ViewAnimator.animate(cardView).rotationY(90f,0f).duration(200).interpolator(DecelerateInterpolator()).onStop {
                isFlippingCard = false
            }.start()
        }.start()

        submitBtnAlpha(false,450)

        // The keyboard is hidden at once instead of after the animation, because the note field is
        // about to be hidden.
        AppService.hideKeyboard(this)
    }

    override fun onPause() {
        super.onPause()
        val preferences = PreferenceUtils(this)
        // Records this screen's class name under LastActivity each time it pauses.
        preferences.saveString("LastActivity", this::class.java.name)
    }

    // CUSTOM SPAN SIZE LOOKUP
    private class CustomSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
        var sourceArray = arrayListOf<ReviewPhotosItem>()
        /**
         * Returns 2 (full row) for title items and 1 for photos, matching the grid's two columns.
         */
        override fun getSpanSize(position: Int): Int { return if (sourceArray[position].isTitle) 2 else 1 }
    }

}
