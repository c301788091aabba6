/*
 * Commands to a gallery fragment: set it up, switch between primary and other photos, or reload
 * its list.
 */
package com.soltavo.you.interfaces

interface GalleryFragmentListener {
    fun initializeFragment(showingPrimaryPhotos: Boolean)
    fun changeRecyclerViewPhotos(isPrimary: Boolean)
    fun refreshList()
}
