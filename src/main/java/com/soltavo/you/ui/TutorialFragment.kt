/*
 * Displays tutorial cards in a swipeable ViewPager inside an overlay that swallows touches aimed
 * at views beneath it. onViewCreated binds the views, routes the close button to the listener's
 * dismissMenu, then builds the TutorialPagerAdapter and attaches it with a ShadowTransformer.
 * PROPERTY_INTERIOR and REVIEW_PHOTOS each give a single card with a continue label, while any
 * other type yields one card per comma-separated entry of session.tutorials. Both type and
 * listener need to be set before the view is created, since they are read only during that setup.
 */
package com.soltavo.you.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout

import androidx.viewpager.widget.ViewPager

import com.soltavo.you.R
import com.soltavo.you.adapters.TutorialPagerAdapter
import com.soltavo.you.enums.TutorialType
import com.soltavo.you.extensions.ShadowTransformer
import com.soltavo.you.interfaces.MenuListener
import com.soltavo.you.models.TutorialCardItem
import com.soltavo.you.ui.base.BaseFragment

class TutorialFragment : BaseFragment() {

    private val TAG = "TUTORIAL_FRAGMENT"

    // available properties
    lateinit var viewPager: ViewPager

    private lateinit var tutorialWrapper: RelativeLayout

    private lateinit var viewPagerWrapper: RelativeLayout
    private lateinit var viewPagerActionBtn: Button
    private lateinit var closeViewPager: ImageButton
    private lateinit var tutorialPagerAdapter: TutorialPagerAdapter

    // tutorial type
    var type: TutorialType = TutorialType.PROPERTY_INTERIOR

    // for listening to events raised
    var listener: MenuListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_tutorial, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initialise properties

        // prevents touch event passdown
        tutorialWrapper= view.findViewById(R.id.tutorial_wrapper)
        tutorialWrapper.setOnTouchListener { _, _ -> true }

        // initialise properties
        viewPagerActionBtn = view.findViewById(R.id.view_pager_action_btn)
        viewPagerWrapper = view.findViewById(R.id.view_pager_wrapper)
        closeViewPager = view.findViewById(R.id.close_view_pager_btn)
        viewPager = view.findViewById(R.id.view_pager)

        // The pager is shown and the separate action button hidden here, and nothing in this class
        // changes either afterwards.
        viewPagerWrapper.visibility = View.VISIBLE
        viewPagerActionBtn.visibility = View.GONE

        closeViewPager.setOnClickListener {
            // With no listener set, the safe call makes the close button do nothing.
            listener?.dismissMenu()
        }

        // setup adapter for tutorials
        tutorialPagerAdapter = setupTutorialPagerAdapter()

        viewPager.adapter = tutorialPagerAdapter
        viewPager.setPageTransformer(false, ShadowTransformer( viewPager, tutorialPagerAdapter ))
        // Keeps up to three pages on each side of the current one in memory, so nearby cards are
        // not rebuilt while swiping.
        viewPager.offscreenPageLimit = 3
        // ViewPager takes this margin in pixels, so the visible gap between cards varies with
        // screen density.
        viewPager.pageMargin = 70
    }

    // we parse the comma separated tutorials from the session and add them to the viewPager adapter
    // viewPager adapter viewHolder is the TutorialPagerAdapter that we created
    private fun setupTutorialPagerAdapter(): TutorialPagerAdapter {

        // Runs from onViewCreated, after viewPager is assigned and while the fragment is attached,
        // so activity!! and viewPager are both set here.
        val adapter = TutorialPagerAdapter( this.activity!!, viewPager, listener, this)
        when (type) {

            TutorialType.PROPERTY_INTERIOR -> {
                adapter.addTutorialCardItem(TutorialCardItem(
                    "${session.interior_tutorial}",
                    "ic_exterior",
                    resources.getString(R.string.str_continue)))
            }
            TutorialType.REVIEW_PHOTOS -> {
                adapter.addTutorialCardItem(TutorialCardItem(
                    "${session.review_tutorial}",
                    "ic_exterior",
                    resources.getString(R.string.str_continue)))
            }
            else -> {
                // Throws a NullPointerException when the session has no tutorials string; for
                // example "A,B,C" splits into three cards, and only C, the last, gets the
                // lets-start label.
                session.tutorials!!.let { tutorialString ->
                    val tutorials = tutorialString.split(",")
                    for (idx in tutorials.indices){
                        Log.e("Tut", tutorials[idx].replace("null", ""))
                        if (idx < tutorials.size - 1) {
                            adapter.addTutorialCardItem(TutorialCardItem(
                                tutorials[idx].replace("null", ""),
                                "ic_exterior"))
                        } else {
                            adapter.addTutorialCardItem(TutorialCardItem(
                                tutorials[idx].replace("null", ""),
                                "ic_exterior",
                                resources.getString(R.string.str_lets_start)))
                        }
                    }
                }
            }
        }

        return adapter
    }
}
