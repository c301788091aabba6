/*
 * Feeds tutorial cards to a ViewPager. Each card can show a WebView page, an optional button that
 * dismisses the menu, and a circle page indicator. dataList holds the card data, and viewList
 * holds one RelativeLayout per position in parallel with it. Each slot starts as an empty
 * placeholder, is replaced by the card's card_wrapper when the page is instantiated, and goes back
 * to a fresh placeholder when the page is destroyed. Through PagerAdapterInterface, other code
 * reads those slots with getRelativeLayoutAt.
 */
package com.soltavo.you.adapters

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.soltavo.you.R
import com.soltavo.you.interfaces.MenuListener
import com.soltavo.you.interfaces.PagerAdapterInterface
import com.soltavo.you.models.TutorialCardItem
import com.soltavo.you.ui.TutorialFragment

import me.relex.circleindicator.CircleIndicator

class TutorialPagerAdapter(private var activity: Activity, private var viewPager: ViewPager, private var listener: MenuListener?, private var fragment: TutorialFragment) :
    PagerAdapter(), PagerAdapterInterface {

    private val TAG = "TUTORIAL_PAGER_ADAPTER"
    var viewList = ArrayList<RelativeLayout>()
    var dataList = ArrayList<TutorialCardItem>()

    /**
     * Adds to both lists together, keeping them the same length so that any position valid in
     * dataList is also valid in viewList.
     */
    fun addTutorialCardItem(item: TutorialCardItem) {
        viewList.add(RelativeLayout(activity))
        dataList.add(item)
    }

    /**
     * Replaces both lists with new empty ones rather than clearing them in place.
     */
    fun clearItems() {
        dataList = ArrayList()
        viewList = ArrayList()
    }

    /**
     * Adds the inflated root to the container and returns that same root. isViewFromObject then
     * matches pages by identity. Only the inner card_wrapper is stored in viewList.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view =
            LayoutInflater.from(container.context).inflate(R.layout.view_tutorial_pager_card, container, false)

        container.addView(view)
        setIndicator(view)
        bind(dataList[position], view, position)
        val cardLayout = view.findViewById<RelativeLayout>(R.id.card_wrapper)

        viewList[position] = cardLayout
        return view
    }

    /**
     * The bounds check protects against a page being destroyed after clearItems has shrunk
     * viewList.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)

        if (isNotOutOfViewListBounds(position)) {
            viewList[position] = RelativeLayout(activity)
        }

    }

    private fun bind(item: TutorialCardItem, view: View, itemIndex: Int) {
        val webView: WebView = view.findViewById(R.id.rlWebView)
        val getStartedButton: Button = view.findViewById(R.id.get_started_btn)
        val pageIndicatorWrapper = view.findViewById<LinearLayout>(R.id.page_indicator_wrapper)

        webView.visibility = View.GONE
        // Any messageText containing ".html" is loaded as a URL. Other text leaves the WebView
        // hidden, and this method shows nothing else for it.
        if (item.messageText.contains(".html")) {
            webView.visibility = View.VISIBLE
            webView.loadUrl(item.messageText)
        }


        // A null button text hides the button. Otherwise the button calls dismissMenu, which does
        // nothing if no listener was given.
        if (item.actionButtonText == null) {
            getStartedButton.visibility = View.GONE
        } else {
            getStartedButton.visibility = View.VISIBLE
            getStartedButton.text = item.actionButtonText!!
            getStartedButton.setOnClickListener { listener?.dismissMenu() }
        }


    }


    /**
     * True only when position is within the list. For example, with size 3, position 2 gives true
     * and position 3 gives false; an empty list always gives false.
     */
    private fun isNotOutOfViewListBounds(position: Int): Boolean {
        return if (viewList.size == 0) {
            false
        } else viewList.size - 1 >= position
    }


    override fun getCount(): Int {
        return dataList.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    /**
     * Returns the live card_wrapper for pages that are currently instantiated, and a detached
     * placeholder layout for all others.
     */
    override fun getRelativeLayoutAt(position: Int): RelativeLayout {
        return viewList[position]
    }

    override fun flipToFrontCard(position: Int) {

    }


    /**
     * Looks up a drawable by resource name. An unknown name gives identifier 0, and getDrawable
     * then throws Resources.NotFoundException.
     */
    private fun getDrawable(name: String): Drawable {
        val identifier = activity.resources.getIdentifier(name, "drawable", activity.packageName)
        return activity.resources.getDrawable(identifier)
    }


    /**
     * Attaches the indicator to the fragment's viewPager, not to the viewPager passed into this
     * adapter.
     */
    private fun setIndicator(view: View) {
        val indicator: CircleIndicator = view.findViewById(R.id.indicator)
        indicator.setViewPager(fragment.viewPager)
    }
}
