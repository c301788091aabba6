/*
 * Gives pager code the page count, each page's layout by position, and a way to flip a card to its
 * front.
 */
package com.soltavo.you.interfaces

import android.widget.RelativeLayout

interface PagerAdapterInterface {
    fun getCount(): Int
    fun getRelativeLayoutAt(position: Int): RelativeLayout
    fun flipToFrontCard(position: Int)
}
