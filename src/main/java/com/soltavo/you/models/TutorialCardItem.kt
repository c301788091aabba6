/*
 * ImageItem for a tutorial card with a message, an icon and an optional action button label.
 */
package com.soltavo.you.models

class TutorialCardItem(
        var messageText: String,
        var iconImage: String,
        var actionButtonText: String? = null) : ImageItem()
