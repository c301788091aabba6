/*
 * Menu screen whose buttons route to photo capture or review, FAQ, help, a session reset and a
 * reminder screen, and which also reacts to authentication callbacks. The progress HUD is built in
 * onViewCreated, so the authentication callbacks must arrive after the view exists or the lateinit
 * access throws. The optional listener is only used to dismiss the menu before the reminder screen
 * opens.
 */
package com.soltavo.you.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.kaopiz.kprogresshud.KProgressHUD
import com.soltavo.you.R
import com.soltavo.you.interfaces.AuthenticatingListener
import com.soltavo.you.interfaces.MenuListener
import com.soltavo.you.services.AppService
import com.soltavo.you.services.RealmService
import com.soltavo.you.ui.base.BaseFragment

class MenuFragment : BaseFragment(), AuthenticatingListener {

    private val TAG = "MENU_FRAGMENT"

    private lateinit var continueBtn: LinearLayout
    private lateinit var faqBtn: LinearLayout
    private lateinit var helpBtn: LinearLayout
    private lateinit var helpText: TextView
    private lateinit var restartBtn: LinearLayout
    private lateinit var reminderBtn: LinearLayout

    private lateinit var hud: KProgressHUD

    var listener: MenuListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflating with a null root means no parent layout params are applied; the fragment
        // framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_menu, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        continueBtn = view.findViewById(R.id.continue_btn)
        faqBtn = view.findViewById(R.id.faq_btn)
        helpBtn = view.findViewById(R.id.help_btn)
        helpText = view.findViewById(R.id.help_text)
        restartBtn = view.findViewById(R.id.restart_btn)
        reminderBtn = view.findViewById(R.id.reminder_btn)

        continueBtn.setOnClickListener {
            // Continue goes to review once all photos are done and to capture otherwise, clearing
            // the back stack either way so Back cannot return here.
            if (AppService.hasCompletedAllPhotos()) {
                // activity!! throws if a click arrives after the fragment has been detached.
                AppService.transitionAndClearBackStack(activity!!, ReviewPhotosActivity::class.java)
            } else {
                AppService.transitionAndClearBackStack(activity!!, CapturePhotosActivity::class.java)
            }
        }

        faqBtn.setOnClickListener {
            startActivity(Intent(activity, FaqActivity::class.java))
        }

        helpBtn.setOnClickListener {
            startActivity(Intent(activity, HelpActivity::class.java))
        }

        restartBtn.setOnClickListener {
            val session = RealmService.getSession()
            // The reset dialog is offered only when the session has both a lookId and a token;
            // otherwise the tap does nothing.
            if (session.lookId != null && session.token != null) {
                AppService.showResetAlertDialog(activity!!)
            }
        }

        reminderBtn.setOnClickListener {
            // The menu is dismissed before the new activity starts; with no listener set this step
            // is skipped.
            listener?.dismissMenu()
            val intent = Intent(activity, LaterActivity::class.java)
            startActivity(intent)
        }

        hud = KProgressHUD(activity).setLabel("Loading...")
    }

    override fun authenticationStarted() {
        hud.show()
    }

    override fun authenticationStopped() {
        hud.dismiss()
    }

    override fun lookSucceeded() {
        AppService.transitionAndClearBackStack(activity!!, WelcomeActivity::class.java)
    }

    override fun lookFailed(fromBranchError: Boolean) {
        // fromBranchError is not consulted, so every failure shows the same generic error modal.
        AppService.errorModal(activity!!, getString(R.string.error_msg))
    }
}
