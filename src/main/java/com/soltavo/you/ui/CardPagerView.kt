/*
 * Shows a photo group as swipeable cards in a ViewPager overlay that fades in and out, and passes
 * card actions to a parent listener. openViewPager stores the selected photo id, rebuilds
 * reviewPhotosItems through refreshList, builds a fresh CardPagerAdapter from that list and fades
 * the wrapper in. closeViewPager turns the current card back to its front, fades the overlay out
 * and detaches the adapter. The adapter's notes callbacks and the two flip methods share
 * isFlippingCard, so a new flip starts only after the running one has finished.
 */
package com.soltavo.you.ui

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import androidx.viewpager.widget.ViewPager
import com.github.florent37.viewanimator.ViewAnimator
import com.soltavo.you.R
import com.soltavo.you.adapters.CardPagerAdapter
import com.soltavo.you.extensions.ShadowTransformer
import com.soltavo.you.interfaces.CardPagerAdapterListener
import com.soltavo.you.interfaces.CardPagerParentListener
import com.soltavo.you.models.PhotoGroup
import com.soltavo.you.models.ReviewPhotosItem
import com.soltavo.you.services.AppService
import com.soltavo.you.services.RealmService

class CardPagerView : FrameLayout {
	private lateinit var viewPagerWrapper: RelativeLayout
	private lateinit var closeViewPager: ImageButton
	private lateinit var viewPager: ViewPager
	private lateinit var actionBtn: Button
	private lateinit var cardPagerAdapter: CardPagerAdapter
	private val TAG: String = "CARD_PAGER_VIEW"
	/**
	 * Picks the action button label. init reads it during construction, while it is still false,
	 * so a changed value only takes effect at the next openViewPager.
	 */
	var isSubmitPhotos: Boolean = false
	/**
	 * Becomes true only when the fade-in animation stops, and false as soon as closing starts.
	 */
	private var viewPagerIsOpen: Boolean = false
	/**
	 * Set by openViewPager and cleared by closeViewPager. While it is null, the action button does
	 * nothing.
	 */
	private var selectedPhotoId: String? = null
	private var reviewPhotosItems: ArrayList<ReviewPhotosItem> = ArrayList()
	var parentListener: CardPagerParentListener? = null
	internal lateinit var activity: Activity
	/**
	 * Set by the notes callbacks before a flip starts. Each flip method clears it on its early
	 * return or when its last animation stops.
	 */
	internal var isFlippingCard = false

	constructor(context: Context) : super(context) {
		init(context)
	}

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		init(context)
	}

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
		context,
		attrs,
		defStyleAttr
	) {
		init(context)
	}

	private fun init(context: Context) {
		// Any context that is not an Activity throws ClassCastException here, so this view can
		// only be created inside an Activity.
		activity = context as Activity

		// Passing this as the root attaches the layout to this FrameLayout, so the lookups below
		// search this view.
		val view = View.inflate(context, R.layout.view_card_pager, this)
		viewPagerWrapper = view.findViewById(R.id.view_pager_wrapper)
		closeViewPager = view.findViewById(R.id.close_view_pager_btn)
		viewPager = view.findViewById(R.id.view_pager)
		actionBtn = view.findViewById(R.id.view_pager_action_btn)

		closeViewPager.setOnClickListener {
			closeViewPager()
		}

		// Disable background click so you can't click behind view pager.
		viewPagerWrapper.setOnClickListener {
		}

		// Add Button Action Text.
		actionBtn.text = if (isSubmitPhotos) resources.getString(R.string.str_submit_photos) else {
			resources.getString(R.string.str_add_photo)
		}

		// Add Button On Click.
		actionBtn.setOnClickListener {
			// The parent is told only if the photo still exists in Realm. Its pg must be non-null,
			// or the !! throws.
			if (selectedPhotoId != null) {
				synchronized(this) {
					val photo = RealmService.getPhoto(selectedPhotoId!!)
					if (photo!=null){
					parentListener?.actionBtnPressed(photo.pg!!)
					}
				}

				// Closes the pager even if no photo was found.
				closeViewPager()
			}
		}

		// reviewPhotosItems is still empty at this point, so this first adapter has no cards.
		// openViewPager replaces it.
		cardPagerAdapter = setupCardPagerAdapter()
		viewPager.adapter = cardPagerAdapter

		val shadowTransformer =
			ShadowTransformer(viewPager, cardPagerAdapter)
		viewPager.setPageTransformer(false, shadowTransformer)
		// Keeps three pages on each side of the current one alive, so neighbouring cards stay
		// built for the shadow transformer.
		viewPager.offscreenPageLimit = 3
		viewPager.pageMargin = 70
	}

	private fun setupCardPagerAdapter(): CardPagerAdapter {
		val cardPagerAdapterListener = object : CardPagerAdapterListener {
			override fun retakeBtnClicked(
				photoId: String,
				photoGroup: PhotoGroup
			) {
				parentListener?.retakePhoto(photoId)
				closeViewPager()
			}

			override fun deleteBtnClicked(photoId: String) {
				// The parent is told, and the pager closed, only from inside the callback that
				// handleDeletePhoto receives.
				AppService.handleDeletePhoto(activity, photoId) {
					parentListener?.deletePhoto(photoId)
					closeViewPager()
				}
			}

			override fun editingNotes(view: View) {
				// Ignores taps while a flip is running, so two flips never overlap on one card.
				if (!isFlippingCard) {
					isFlippingCard = true
					cardFlipToNotes(view)
				}
			}

			override fun editedNotes(view: View) {
				if (!isFlippingCard) {
					isFlippingCard = true
					cardFlipToFront(view)
				}
			}
		}

		val adapter = CardPagerAdapter(
			activity, viewPager, cardPagerAdapterListener
		)

		// Title items get no page, so a page position can differ from the item's index when the
		// list has titles.
		reviewPhotosItems.filterNot { it.isTitle }.forEach {
			adapter.addReviewPhotosItem(it)
		}
		return adapter
	}

	fun refreshList(selectedPhotoId: String?, items: ArrayList<ReviewPhotosItem> = ArrayList()) {

		// With no items given, the list is rebuilt from the group of the selected photo. Each item
		// keeps its index in that group. For a group of 4 where photo 2 has no pg, the items get
		// indexes 0, 1 and 3.
		if(items.size == 0) {
			val list = ArrayList<ReviewPhotosItem>()
			val photos = RealmService.getPhoto(selectedPhotoId)?.pg?.photos
			photos?.forEachIndexed { index, photo ->
				val pg = photo.pg
				if (pg != null) {
					list.add(ReviewPhotosItem(index, pg, photo))
				}
			}
			this.reviewPhotosItems = list
		} else reviewPhotosItems = items
		// Notifies the adapter that is attached now. openViewPager builds a new adapter from the
		// list straight after this call.
		cardPagerAdapter.notifyDataSetChanged()
	}

	fun openViewPager(
		selectedPhotoId: String?,
		items: ArrayList<ReviewPhotosItem> = ArrayList(),
		photoKey: String?
	) {
		this.selectedPhotoId = selectedPhotoId
		// Must run before setupCardPagerAdapter, because the new adapter copies reviewPhotosItems
		// when it is created.
		refreshList(selectedPhotoId, items)

		cardPagerAdapter = setupCardPagerAdapter()
		viewPager.adapter = cardPagerAdapter

		val shadowTransformer =
			ShadowTransformer(viewPager, cardPagerAdapter)
		viewPager.setPageTransformer(false, shadowTransformer)
		// A case-insensitive match wins over isSubmitPhotos, so "VideoClip" gives the add video
		// label.
		if (!TextUtils.isEmpty(photoKey) && photoKey!!.contains("video", true)) {
			actionBtn.text = resources.getString(R.string.str_add_video)
		} else {
			actionBtn.text =
				if (isSubmitPhotos) resources.getString(R.string.str_submit_photos) else {
					resources.getString(R.string.str_add_photo)
				}
		}

		// Made visible before the fade, since closeViewPager leaves the wrapper GONE.
		viewPagerWrapper.visibility = View.VISIBLE

		ViewAnimator.animate(viewPagerWrapper).alpha(0.0F, 1.0F).duration(200L)
			.onStop {
				viewPagerIsOpen = true
			}
			.start()
	}

	internal fun closeViewPager() {
		viewPagerIsOpen = false
		selectedPhotoId = null

		// Resets the current card before the fade, so a card showing its notes is back on its
		// front side.
		cardPagerAdapter.flipToFrontCard(viewPager.currentItem)
		cardPagerAdapter.scaleCurrentCard(viewPager.currentItem, true)

		ViewAnimator.animate(viewPagerWrapper).alpha(1.0F, 0.0F).duration(200L)
			.onStop {
				viewPagerWrapper.visibility = View.GONE
				// Dropping the adapter releases the pages. openViewPager always attaches a new
				// one.
				viewPager.adapter = null
			}
			.start()
	}

	/**
	 * The non-null return type makes a missing card_view throw here instead of returning null.
	 */
	private fun getCardView(view: View): RelativeLayout {
		return view.findViewById(R.id.card_view)
	}

	private fun getNotesBtn(view: View): ImageButton? {
		return view.findViewById(R.id.notes_btn)
	}

	private fun getCardFront(view: View): CardView? {
		return view.findViewById(R.id.card_front)
	}

	private fun getCardNote(view: View): CardView? {
		return view.findViewById(R.id.card_note)
	}

	internal fun cardFlipToNotes(view: View) {
		val noteCard = getCardNote(view)
		// The card already shows its notes, so the guard is released and nothing is animated.
		if (noteCard != null && noteCard.visibility == View.VISIBLE) {
			isFlippingCard = false
			return
		}

		val cardView: View = getCardView(view)
		val notesBtn: View? = getNotesBtn(view)
		val cardFront: CardView? = getCardFront(view)
		val cardNote: CardView? = getCardNote(view)
		val notesEditText: EditText = view.findViewById(R.id.notes_edit_text)

		// Slow flip.
		ViewAnimator.animate(cardView).rotationY(0f, 90f).duration(250L)
			.interpolator(AccelerateInterpolator())
			.onStop {
				// The faces are swapped at 90 degrees, when the card is edge-on and the swap can't
				// be seen. Going on from 270 to 360 keeps turning the card in the same direction
				// until it faces the screen.
				notesBtn?.visibility = View.GONE
				cardFront?.visibility = View.GONE
				cardNote?.visibility = View.VISIBLE
				// Fast flip backside.
				ViewAnimator.animate(cardView).rotationY(270f, 360f).duration(200L)
					.interpolator(DecelerateInterpolator())
					.onStop {
						// The keyboard opens only after the card has landed on its notes side.
						AppService.showKeyboard(activity, notesEditText)

						// Let function know animation is complete.
						isFlippingCard = false
					}
					.start()
			}
			.start()

		// Fade Out Button.
		actionBtnAlpha(true, 450L)
	}

	internal fun cardFlipToFront(view: View) {
		val noteCard = getCardNote(view)
		// A missing or hidden note card means the front is already showing.
		if (noteCard == null || noteCard.visibility == View.GONE) {
			isFlippingCard = false
			return
		}

		val cardView: View = getCardView(view)
		val notesBtn: View? = getNotesBtn(view)
		val cardFront: CardView? = getCardFront(view)
		val cardNote: CardView? = getCardNote(view)

		// Slow flip card notes.
		ViewAnimator.animate(cardView).rotationY(360f, 270f).duration(250L)
			.interpolator(AccelerateInterpolator())
			.onStop {
				// Mirrors cardFlipToNotes: it turns from 360 down to 270, swaps the faces edge-on,
				// then goes from 90 to 0.
				notesBtn?.visibility = View.VISIBLE
				cardFront?.visibility = View.VISIBLE
				cardNote?.visibility = View.GONE
				// Fast flip front.
				ViewAnimator.animate(cardView).rotationY(90f, 0f).duration(200L)
					.interpolator(DecelerateInterpolator())
					.onStop {

						// Let function know animation is complete.
						isFlippingCard = false
					}
					.start()
			}
			.start()

		// Fade In Buttons.
		actionBtnAlpha(false, 450L)

		// Hide keyboard.
		AppService.hideKeyboard(activity)
	}

	/**
	 * Fades the action button and the close button together. A fade-in makes them VISIBLE first so
	 * the alpha change can be seen, and a fade-out sets them GONE only when it ends. The
	 * visibility checks below keep a repeated call from starting the same fade again.
	 */
	private fun actionBtnAlpha(fadeOut: Boolean, duration: Long) {
		val toAlpha =
			if (fadeOut) 0.0F else 1.0F
		val fromAlpha =
			if (fadeOut) 1.0F else 0.0F

		// Prevent from fading out more then once.
		if (fadeOut && actionBtn.visibility == View.GONE) return

		// Prevent from fading in more then once.
		if (!fadeOut && actionBtn.visibility == View.VISIBLE) return

		// Set visibility.
		if (!fadeOut) {
			actionBtn.visibility = View.VISIBLE
			closeViewPager.visibility = View.VISIBLE
		}

		ViewAnimator.animate(actionBtn).alpha(fromAlpha, toAlpha)
			.andAnimate(closeViewPager).alpha(fromAlpha, toAlpha)
			.duration(duration)
			.onStop {
				if (fadeOut) {
					actionBtn.visibility = View.GONE
					closeViewPager.visibility = View.GONE
				}
			}
			.start()
	}

	/**
	 * Does the same as the action button, but for the given id, and closes the pager whether or
	 * not the photo is found.
	 */
	fun openActivity(photoId: String){
		synchronized(this) {
			val photo = RealmService.getPhoto(photoId)
			if(photo!=null){
				parentListener?.actionBtnPressed(photo.pg!!)
			}
		}
		closeViewPager()
	}
}
