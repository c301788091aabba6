/*
 * Pairs an optional photo group with an optional photo, both null by default.
 */
package com.soltavo.you.models

open class ImageItem(var photoGroup: PhotoGroup? = null,
                var photo: Photo? = null)
