/*
 * A type picker reports that it was closed, or which group was chosen.
 */
package com.soltavo.you.interfaces

import com.soltavo.you.models.PhotoGroup

interface SelectTypeListener {
    fun dismissSelectType()
    fun selectedType(photoGroup: PhotoGroup)
}
