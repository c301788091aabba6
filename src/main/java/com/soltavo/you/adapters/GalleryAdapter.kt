/*
 * Adapts a list of ImageItem entries into gallery tiles for a RecyclerView. Each tile shows one of
 * three images: an "add photo" placeholder, a plain photo placeholder, or a 200×200 thumbnail
 * loaded through AppService. It also shows the photo group's display name and a count badge. A tap
 * is sent to one of three GalleryAdapterListener callbacks, picked from the tapped item's photo
 * group. The adapter reads imageResList directly, so whoever changes that list must also notify
 * the adapter.
 */
package com.soltavo.you.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soltavo.you.R
import com.soltavo.you.interfaces.GalleryAdapterListener
import com.soltavo.you.models.ImageItem
import com.soltavo.you.services.AppService

import org.jetbrains.anko.imageResource

class GalleryAdapter(
    val imageResList: ArrayList<ImageItem>,
    private val activity: Activity,
    private var listener: GalleryAdapterListener
) :
    RecyclerView.Adapter<GalleryAdapter.ItemViewHolder>() {
    private val TAG = "CAMERA_GALLERY_ADAPTER"

    override fun getItemCount(): Int {
        return imageResList.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.view_gallery_item, viewGroup, false)
        return ItemViewHolder(itemView)
    }

    override fun onBindViewHolder(
        itemViewHolder: ItemViewHolder,
        position: Int
    ) {
        val item: ImageItem = imageResList[position]
        // Counts the photos in the item's group, or 0 when the item has no group. The count only
        // drives the badge below.
        var numberOfPhotosTaken = if (item.photoGroup != null) {
            item.photoGroup!!.photos.size
        } else {
            0
        }

        itemViewHolder.item = item
        // The three image cases are checked in order: no photo at all shows the add-photo
        // drawable, a photo with an empty path shows the generic photo drawable, and only a real
        // path loads a thumbnail.
        if (item.photo == null) {
            itemViewHolder.itemImage.imageResource = R.drawable.add_photo_square
        } else if (item.photo?.path?.isEmpty()!!) {
            itemViewHolder.itemImage.imageResource = R.drawable.photo_square
        } else {
            AppService.setImageViewPhotoThumbnail(
                activity,
                item.photo!!.path,
                itemViewHolder.itemImage,
                200,
                200
            )
        }
        itemViewHolder.itemText.text = item.photoGroup?.galleryDisplayName

        // The badge appears only for groups of two or more. For example, 3 photos shows "3", while
        // 1 or 0 photos hides the badge completely with GONE.
        if (numberOfPhotosTaken > 1) {
            itemViewHolder.itemTypePhotosCount.text = numberOfPhotosTaken.toString()
            itemViewHolder.itemTypePhotosCount.visibility = View.VISIBLE
        } else {
            itemViewHolder.itemTypePhotosCount.visibility = View.GONE
        }

        // The listener is reassigned on every bind, so a recycled holder always reports its
        // current item. If the item has no photo group, the tap does nothing.
        itemViewHolder.itemWrapper.setOnClickListener {
            item.photoGroup?.let {
                // Suggestions take priority. A group with any suggestions goes to
                // interiorOtherClicked; otherwise a placeholder group opens the group, and a real
                // group opens the photo, whose id may be null.
                if ((it.suggestions?.size ?: 0) > 0) {
                    listener.interiorOtherClicked(it)
                } else {
                    if (it.isPlaceholder) {
                        listener.interiorPhotoGroupClicked(it)
                    } else
                        listener.photoClicked(it, item.photo?.id)
                }
            }

        }


    }


    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val itemWrapper = itemView.findViewById<RelativeLayout>(R.id.item_wrapper)
        val itemImage = itemView.findViewById<ImageView>(R.id.item_image)
        val itemText = itemView.findViewById<TextView>(R.id.item_text)
        val itemTypePhotosCount =
            itemView.findViewById<TextView>(R.id.item_type_photos_count)

        /**
         * Starts as an empty ImageItem and is overwritten with the bound item in onBindViewHolder.
         */
        var item = ImageItem()
    }

}
