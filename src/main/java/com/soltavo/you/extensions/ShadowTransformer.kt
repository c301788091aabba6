/*
 * Scales and fades the two cards visible during a ViewPager swipe, reaching each page's
 * RelativeLayout through the adapter. The constructor registers the instance as a page-change
 * listener, and onPageScrolled does all the work, while the transformer and other listener
 * callbacks are empty. Swipe direction comes from comparing the new positionOffset with lastOffset
 * from the previous call.
 */
package com.soltavo.you.extensions

import android.view.View
import android.widget.RelativeLayout

import androidx.viewpager.widget.ViewPager

import com.soltavo.you.interfaces.PagerAdapterInterface

class ShadowTransformer(private val viewPager: ViewPager, val adapter: PagerAdapterInterface) :
    ViewPager.OnPageChangeListener,
    ViewPager.PageTransformer {

    /**
     * Starts at 0, so the first callback always takes the rightward branch.
     */
    private var lastOffset = 0f
    private val TAG = "SHADOW_TRANSFORMER"
    private var scalingEnabled: Boolean = true

    init {
        viewPager.addOnPageChangeListener(this)
    }

    override fun transformPage(page: View, position: Float) {

    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageSelected(position: Int) {

    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
        var realOffset: Float
        var realCurrentPosition: Int
        var nextPosition: Int

        // Example: position 2 with the offset falling from 0.7 to 0.4 gives current 3, next 2 and
        // realOffset 0.6, which is how far the swipe has moved away from the current card.
        if (lastOffset > positionOffset){
            // Scrolling to the left
            realCurrentPosition = position +1
            nextPosition = position
            realOffset = 1-positionOffset
        }else{
            // Scrolling to the right
            nextPosition = position + 1
            realCurrentPosition = position
            realOffset = positionOffset
        }

        // Runs before the bounds check, so it can receive a position equal to getCount().
        adapter.flipToFrontCard(realCurrentPosition)

        if (nextPosition > adapter.getCount() - 1
            || realCurrentPosition > adapter.getCount() - 1
        ) {
            return
        }

        val currentCard: RelativeLayout = adapter.getRelativeLayoutAt(realCurrentPosition)

        // The current card shrinks from 1.1 at realOffset 0 to 1.0 at realOffset 1; at 0.6 it is
        // 1.04.
        if (scalingEnabled) currentCard.scaleX = (1f + 0.1 * (1 - realOffset)).toFloat()
        if (scalingEnabled) currentCard.scaleY = (1f + 0.1 * (1 - realOffset)).toFloat()
        if (scalingEnabled) currentCard.alpha = 0.5f

        val nextCard: RelativeLayout = adapter.getRelativeLayoutAt(nextPosition)

        // The next card mirrors the current one, growing from 1.0 to 1.1 as realOffset rises, and
        // it is set fully opaque.
        if (scalingEnabled) nextCard.scaleX = (1f + 0.1 * realOffset).toFloat()
        if (scalingEnabled) nextCard.scaleY = (1f + 0.1 * realOffset).toFloat()
        if (scalingEnabled) nextCard.alpha = 1.0f

        lastOffset = positionOffset

    }
}
