/*
 * Base activity that wires a shared toolbar and a fade-in overlay menu into subclass layouts.
 * Subclasses call setupToolbarAndMenu after their layout is set, because it finds views by id.
 * Opening the menu sets menuIsOpen, fades the wrapper in and hides the keyboard. closeMenu clears
 * the flag and fades the wrapper out. onBackPressed checks the flag, so back closes an open menu
 * before leaving the activity.
 */
package com.soltavo.you.ui.base

import android.app.Activity
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator
import com.soltavo.you.R
import com.soltavo.you.interfaces.MenuListener
import com.soltavo.you.services.AppService
import com.soltavo.you.ui.MenuFragment

  open class BaseToolbarActivity : BaseActivity() {

    lateinit var toolbar: RelativeLayout
    lateinit var backBtn: ImageButton
    lateinit var toolbarTitle: TextView
    lateinit var menuBtn: ImageButton

    /**
     * Assigned only when hideMenu is false; they are read only by menu paths that exist after that
     * branch has run.
     */
    lateinit var menuWrapper: RelativeLayout
    lateinit var closeMenuBtn: ImageButton

    /**
     * Set when the menu opens and cleared by closeMenu, so back-press handling knows whether to
     * close the menu or finish.
     */
    private var menuIsOpen = false

    override fun onBackPressed() {
        if (menuIsOpen){
            menuIsOpen = false
            closeMenu()
        }else{
            super.onBackPressed()
        }
    }

    fun setupToolbarAndMenu(title:String, hideMenu:Boolean = false){
        toolbar = findViewById(R.id.toolbar)
        backBtn = findViewById(R.id.back_btn)
        toolbarTitle = findViewById(R.id.toolbar_title)
        menuBtn = findViewById(R.id.menu_btn)

        toolbarTitle.text = title

        // The back arrow shows only when another activity sits below this one in the task; a root
        // activity has nowhere to go back to.
        if(!isTaskRoot){
            backBtn.visibility = View.VISIBLE
            backBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onBackPressed()
                }
            })
        }

        // With hideMenu true, no menu wrapper, close button or fragment is set up at all.
        if(hideMenu){
            menuBtn.visibility = View.GONE
        }else{
            menuWrapper = findViewById(R.id.menu_wrapper)
            closeMenuBtn = findViewById(R.id.close_menu_btn)

            menuBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    menuIsOpen = true
                            menuWrapper.visibility = View.VISIBLE
                            ViewAnimator.animate(menuWrapper)
                                    .alpha(0f, 1f)
                                    .duration(300)
                                    .start()

                            AppService.hideKeyboard(this@BaseToolbarActivity)
                }
            })

            closeMenuBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    closeMenu()
                }
            })

            val menuFragment = MenuFragment()

            menuFragment.listener = (object : MenuListener {
                override fun dismissMenu() {
                    closeMenu()
                }
            })

            // replace installs a fresh MenuFragment whose listener sends dismissMenu to closeMenu.
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.menu_container, menuFragment)
                    .commit()
        }



    }

    private fun closeMenu(){
        menuIsOpen = false
        ViewAnimator
                .animate(menuWrapper)
                .alpha(1f, 0f)
                .duration(300)
                .onStop(object : AnimationListener.Stop {
                    // Visibility becomes GONE only after the 300 ms fade ends, so the fade-out
                    // stays visible.
                    override fun onStop() {
                        menuWrapper.visibility = View.GONE
                    }
                })
                .start()
    }
}
