/*
 * Backs a ViewPager of photo review cards, one per ReviewPhotosItem, kept in dataList beside a
 * viewList of the same length. addReviewPhotosItem appends a detached placeholder layout,
 * instantiateItem swaps in the inflated card's wrapper and destroyItem swaps a placeholder back,
 * so viewList[position] is the live card only while the pager has it attached. scaleCurrentCard,
 * findAndUpdateImage, flipToFrontCard and getRelativeLayoutAt all reach cards through that index.
 * Button taps go to the CardPagerAdapterListener, while notes and retaken paths are written
 * through RealmService.
 */
package com.soltavo.you.adapters

import android.app.Activity
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.github.florent37.viewanimator.ViewAnimator
import com.soltavo.you.R
import com.soltavo.you.interfaces.CardPagerAdapterListener
import com.soltavo.you.interfaces.PagerAdapterInterface
import com.soltavo.you.models.Photo
import com.soltavo.you.models.ReviewPhotosItem
import com.soltavo.you.services.AppService
import com.soltavo.you.services.RealmService
import com.soltavo.you.ui.CapturePhotosActivity
import java.util.ArrayList

class CardPagerAdapter(
    private var activity: Activity,
    private var viewPager: ViewPager,
    private var listener: CardPagerAdapterListener
) : PagerAdapter(), PagerAdapterInterface {

    private val TAG = "CARD_PAGER_ADAPTER"
    var viewList = ArrayList<RelativeLayout>()
    var dataList = ArrayList<ReviewPhotosItem>()

    fun addReviewPhotosItem(item: ReviewPhotosItem) {
        // A placeholder keeps viewList the same size as dataList, since instantiateItem assigns
        // viewList[position] and would throw on an index that was never added.
        viewList.add(RelativeLayout(activity))
        dataList.add(item)
    }

    fun clearItems() {
        dataList = ArrayList()
        viewList = ArrayList()
    }

    /**
     * Inflates card layout for each item in the dataList
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context).inflate(
            R.layout.view_card_pager_card, container, false
        )
        container.addView(view)
        val item = dataList[position]
        bind(item, view)
        val cardLayout = view.findViewById<RelativeLayout>(R.id.card_wrapper)
        // The inner card_wrapper is stored rather than the inflated root, so scaling and flipping
        // act on it, while the root is returned for isViewFromObject to match by identity.
        viewList[position] = cardLayout
        return view
    }

    /**
     * Cleans and removes view from container when scrolled
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
        // The check skips the reset when viewList no longer has this position, as after clearItems
        // empties it while pages are still attached.
        if (isNotOutOfViewListBounds(position)) {
            viewList[position] = RelativeLayout(activity)
        }
    }

    /**
     * Bind data to the view
     */
    private fun bind(item: ReviewPhotosItem, view: View) {
        val cardView            = view.findViewById<RelativeLayout>(R.id.card_view)
        val imageView           = view.findViewById<ImageView>(R.id.item_image)
        val titleView           = view.findViewById<TextView>(R.id.item_text)
        val countView           = view.findViewById<TextView>(R.id.item_count)
        val deleteBtn           = view.findViewById<Button>(R.id.delete_btn)
        val retakeBtn           = view.findViewById<Button>(R.id.retake_btn)
        val notesEditBtn        = view.findViewById<ImageButton>(R.id.notes_btn)
        val notesEditText       = view.findViewById<EditText>(R.id.notes_edit_text)
        val notesCancelBtn      = view.findViewById<Button>(R.id.notes_cancel_btn)
        val notesSaveBtn        = view.findViewById<Button>(R.id.notes_save_btn)

        val name = item.photoGroup?.name ?: "Photo Group"

        titleView.text = name

        imageView.setOnClickListener(object: View.OnClickListener {

            override fun onClick(clickedView: View?) {

                item.photo!!.let {

                    // Any path containing mp4, in any case, is treated as a video; this requires
                    // the item to have a photo and the adapter's activity to be a
                    // CapturePhotosActivity.
                    if (it.path.contains("mp4", ignoreCase = true)) {

                        val parentActivity = activity as CapturePhotosActivity

                        parentActivity.playVideo(it.path)

                    }
                }
            }
        })


        if (dataList.size == 1) countView.visibility = View.GONE
        else {
            // photoIndex is zero-based, so the third item of five reads 3 / 5.
            countView.text = "${item.photoIndex + 1} / ${dataList.size}"
        }

        item.photo?.let {photo ->

            if (photo.path.isNotEmpty()) {
                AppService.setImageViewPhotoThumbnail(activity, photo.path, imageView)
            }

            /**
             * set delete button click listener, hide button if photo can't be deleted
             */
            if (AppService.canDeleteCardPhoto(RealmService.getPhoto(photo.id))) {
                deleteBtn.setOnClickListener {
                    listener.deleteBtnClicked(photo.id)
                }
            }
            else deleteBtn.visibility = View.GONE

            /**
             * set retake button click listener
             */
            retakeBtn.setOnClickListener {
                // Without a photoGroup the tap does nothing.
                item.photoGroup?.let { photoGroup ->
                    listener.retakeBtnClicked(photo.id, photoGroup)
                }
            }

            /**
             * set notes button click listener
             */
            notesEditBtn.setOnClickListener {

                // Fills in saved photo notes, if any
                val photoNote = RealmService.getPhotoNote(photo.id)
                // With no saved note the field keeps whatever text it last held.
                photoNote?.let {
                    notesEditText.setText(it)
                }

                listener.editingNotes(view)

            }

            /**
             * Saves notes for photo item
             */
            notesSaveBtn.setOnClickListener {

                // Empty text is saved as null, so clearing the field removes the note.
                var newNotes: String? = if (notesEditText.text.toString().isEmpty()) null else notesEditText.text.toString()

                // Updates notes field
                RealmService.updatePhotoNote(photo.id,newNotes)

                listener.editedNotes(view)
            }

        }

        /**
         * Cancels edit notes
         */
        notesCancelBtn.setOnClickListener {

            listener.editedNotes(view)
        }

        /**
         * Sets camera distance relative to screen width
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // Ten times the screen width as returned by dpToPx. A larger distance reduces
            // perspective distortion while the card flips.
            cardView.setCameraDistance(10 * AppService.dpToPx(activity.resources.displayMetrics.widthPixels))
        }
    }

    /**
     * Checks if position is inside viewList bounds
     * returns false if outside viewList bounds
     */
    private fun isNotOutOfViewListBounds(position: Int): Boolean {
        // True only for 0 through size - 1; an empty list yields false for every position.
        return if (viewList.size == 0) false else position >= 0 && viewList.size - 1 >= position
    }

    /**
     * Scales card when scrolling
     */
    fun scaleCurrentCard(position: Int, prepareToHide: Boolean = false) {
        if (!isNotOutOfViewListBounds(position)) return

        val view        = viewList[position]
        // Hiding animates back to normal size over 400 ms, while the focused card jumps straight
        // to 1.1 without animation.
        val scaleValue  = if (prepareToHide) 1.0f else 1.1f
        // when (true) runs the first branch whose condition is true.
        when (true) {

            //  Hide card
            prepareToHide -> {
                ViewAnimator
                    .animate(view)
                    .scale(scaleValue)
                    .duration(400)
                    .start()
            }
            else -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    view.scaleX = scaleValue
                    view.scaleY = scaleValue
                }
            }
        }
    }

    /**
     * Refresh card ui
     */
    fun findAndUpdateImage(retakePhotoId: String, photo: Photo) {

        // first throws NoSuchElementException when no item holds a photo with retakePhotoId.
        dataList.first {
            it.photo?.id == retakePhotoId
        }.apply {

            // Updates Photo object after retaking photo
            this.photo?.let { itemPhoto ->
                RealmService.updateObject(itemPhoto) { itemPhoto.path = photo.path }
            }

            // The Realm path update above runs even when the card is out of range here; photoIndex
            // is used as the pager position, so the two must agree.
            if (!isNotOutOfViewListBounds(photoIndex)) return
            val cardLayout = viewList[photoIndex]

            // Updates image view after retaking photo
            cardLayout.findViewById<ImageView>(R.id.item_image)?.let {

                if (photo.path.isNotEmpty()) {
                    AppService.setImageViewPhotoThumbnail(activity, photo.path, it)

                }
            }
        }


    }

    override fun getCount(): Int                                            = dataList.size
    override fun isViewFromObject(view: View, obj: Any): Boolean            = view === obj
    /**
     * For a position the pager has not instantiated this returns the placeholder, not a visible
     * card; an index past viewList throws.
     */
    override fun getRelativeLayoutAt(position: Int): RelativeLayout         = viewList[position]

    /**
     * Flips card to front panel from comment panel when scrolled to a new card
     */
    override fun flipToFrontCard(position: Int) {
        if (position >= 0 && position < viewList.size) {
            // Out-of-range positions are ignored; otherwise the same editedNotes call used by
            // notes save and cancel returns the card to its front.
            listener.editedNotes(viewList[position])
        }
    }
}
