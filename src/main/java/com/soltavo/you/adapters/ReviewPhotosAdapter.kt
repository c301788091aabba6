/*
 * Shows review photos as a RecyclerView with two kinds of row, section titles and photo rows, both
 * taken from a single ReviewPhotosItem list. The isTitle flag drives three things: getItemViewType
 * picks the row type, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts
 * the holder to the matching subclass. These three must stay in step, or the cast fails. Tapping a
 * photo's image forwards the item to ReviewPhotosAdapterListener.viewPhoto.
 */
package com.soltavo.you.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.soltavo.you.R
import com.soltavo.you.interfaces.ReviewPhotosAdapterListener
import com.soltavo.you.interfaces.ReviewPhotosListener
import com.soltavo.you.models.ReviewPhotosItem
import com.soltavo.you.services.AppService

class ReviewPhotosAdapter(val imageResList: ArrayList<ReviewPhotosItem>, private val activity: Activity, private val listener: ReviewPhotosAdapterListener) :
    RecyclerView.Adapter<ReviewPhotosAdapter.ItemViewHolder>(), ReviewPhotosListener {

    private val TAG = "REVIEW_PHOTOS_ADAPTER"

    override fun getItemCount(): Int {
        return imageResList.size
    }

    /**
     * Type 0 means a title row and 1 means a photo row. onCreateViewHolder relies on these exact
     * values.
     */
    override fun getItemViewType(position: Int): Int {
        val item = imageResList[position]
        return if (item.isTitle) 0 else 1
    }

    /**
     * Uses the photo id as the row id. Title rows and rows without a photo all return 0, so those
     * rows share the same id.
     */
    override fun getItemId(position: Int): Long {
        return imageResList[position].photo?.id?.toLong() ?: 0
    }

    /**
     * The lateinit view fields are filled here, right after inflation. Binding a holder that
     * skipped this step would throw UninitializedPropertyAccessException.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ItemViewHolder {
        return if (viewType == 0) {
            val itemView =
                LayoutInflater.from(viewGroup.context).inflate(R.layout.view_review_photos_title, viewGroup, false)
            val holder = TitleViewHolder(itemView)
            holder.itemText = itemView.findViewById(R.id.item_text)
            holder
        } else {
            val itemView =
                LayoutInflater.from(viewGroup.context).inflate(R.layout.view_review_photos_image, viewGroup, false)
            val holder = PhotoViewHolder(itemView)
            holder.itemImage = itemView.findViewById(R.id.item_image)
            holder.itemPhotoGroupTitle = itemView.findViewById(R.id.item_photo_group_title)
            holder
        }
    }

    override fun onBindViewHolder(itemViewHolder: ItemViewHolder, position: Int) {
        val item: ReviewPhotosItem = imageResList[position]

        // This cast is only correct because getItemViewType made a TitleViewHolder for every title
        // item.
        if (item.isTitle) {

            (itemViewHolder as TitleViewHolder).itemText.text = item.titleText
        } else {
            itemViewHolder as PhotoViewHolder
            if (item.photo != null) {
                // An empty path clears the image instead of keeping a drawable left over from a
                // recycled row.
                if (item.photo!!.path.isNotEmpty()) {
                    AppService.setImageViewPhotoThumbnail(activity, item.photo!!.path, itemViewHolder.itemImage)
                } else itemViewHolder.itemImage.setImageDrawable(null)
                itemViewHolder.itemPhotoGroupTitle.text = item.photoGroup?.name
            }
            // The click listener is set on every bind, whether or not a photo is present, so every
            // photo row forwards its current item.
            itemViewHolder.itemImage.setOnClickListener {
                viewClicked(itemViewHolder, item)
            }
        }
    }


    /**
     * Chooses between the solid orange background (simulating a pressed button) and the
     * white-orange background, then applies the drawable to the button.
     */
    private fun setImageButtonBackground(btn: ImageButton, simulatePressed: Boolean = false) {
        val bgRes = if (simulatePressed)
            R.drawable.bg_button_orange
        else
            R.drawable.bg_button_white_orange
        btn.background = ContextCompat.getDrawable(activity, bgRes)
    }

    private fun viewClicked(itemViewHolder: PhotoViewHolder, item: ReviewPhotosItem) {
        listener.viewPhoto(item)
    }

    override fun hasScrolled() {

    }

    /**
     * Shared base type, so a single adapter can hold both row kinds.
     */
    open class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class TitleViewHolder(itemView: View) : ItemViewHolder(itemView) {
        lateinit var itemText: TextView
    }

    class PhotoViewHolder(itemView: View) : ItemViewHolder(itemView) {
        lateinit var itemImage: ImageView
        lateinit var itemPhotoGroupTitle: TextView
    }

}
