/*
 * Shows the overview screen in one of two modes, chosen once in onCreate from the session's
 * hasSubmitted flag. Before submission, the buttons lead to photo capture or review, help, a
 * reminder screen and a reset dialog. After submission, the button wrapper is hidden and a
 * submitted panel offers FAQ, contact and a confirm-to-restart dialog. As an
 * AuthenticatingListener, it shows and dismisses a loading HUD around authentication, then moves
 * to the welcome screen or shows an error modal depending on the result. The HUD is only built at
 * the end of onCreate, so authentication callbacks must not arrive before then.
 */
package com.soltavo.you.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.kaopiz.kprogresshud.KProgressHUD
import com.soltavo.you.R
import com.soltavo.you.interfaces.AuthenticatingListener
import com.soltavo.you.models.Session
import com.soltavo.you.services.AppService
import com.soltavo.you.services.RealmService
import com.soltavo.you.ui.base.BaseToolbarActivity

import org.jetbrains.anko.startActivity

class OverviewActivity : BaseToolbarActivity(), AuthenticatingListener {

    private val TAG = "OVERVIEW_ACTIVITY"

    private lateinit var continueText: TextView
    private lateinit var overviewBtnWrapper: ScrollView
    private lateinit var continueBtn: LinearLayout
    private lateinit var faqBtn: LinearLayout
    private lateinit var helpBtn: LinearLayout
    private lateinit var submittedWrapper: RelativeLayout
    private lateinit var submitFaqBtn: Button
    private lateinit var contactBtn: Button
    private lateinit var factText: TextView
    private lateinit var helpText: TextView
    private lateinit var restartBtn: LinearLayout
    private lateinit var reminderBtn: LinearLayout
    private lateinit var doneBtn: Button

    private lateinit var hud: KProgressHUD

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_overview)

        setupToolbarAndMenu("Overview", true)

        continueText = findViewById(R.id.continue_text)
        overviewBtnWrapper = findViewById(R.id.overview_btns_wrapper)
        continueBtn = findViewById(R.id.continue_btn)
        factText = findViewById(R.id.fact_text)
        // factText has to be bound before it is handed to randomFactsLoop, which receives the view
        // itself.
        AppService.randomFactsLoop(this, factText)
        faqBtn = findViewById(R.id.faq_btn)
        helpBtn = findViewById(R.id.help_btn)
        helpText = findViewById(R.id.help_text)
        restartBtn = findViewById(R.id.restart_btn)
        reminderBtn = findViewById(R.id.reminder_btn)
        submittedWrapper = findViewById(R.id.submitted_wrapper)
        submitFaqBtn = findViewById(R.id.submit_faq_btn)
        contactBtn = findViewById(R.id.contact_btn)
        doneBtn = findViewById(R.id.done_btn)

        // The mode is fixed here and is not checked again while the activity lives, so a change to
        // hasSubmitted shows up only when the screen is recreated.
        if (!session.hasSubmitted) {

            continueBtn.setOnClickListener {
                // If every photo is already taken, the user goes straight to review; otherwise
                // they resume capture.
                if (AppService.hasCompletedAllPhotos()) {
                    startActivity<ReviewPhotosActivity>()
                } else {
                    startActivity<CapturePhotosActivity>()
                }
            }

            helpBtn.setOnClickListener {
                startActivity<HelpActivity>()
            }

            restartBtn.setOnClickListener {
                // The session is read again from Realm on each tap, and the reset dialog opens
                // only when both lookId and token are present; otherwise the tap does nothing.
                val session: Session = RealmService.getSession()
                if (session.lookId != null && session.token != null)
                AppService.showResetAlertDialog(this)
            }

            reminderBtn.setOnClickListener {
                startActivity<LaterActivity>()
            }

        } else {
            // Swaps the button list for the submitted panel and replaces the continue prompt with
            // the submitted message.
            continueText.textSize = 17f
            continueText.text = resources.getString(R.string.str_photo_submited)
            overviewBtnWrapper.visibility = View.GONE
            submittedWrapper.visibility = View.VISIBLE

            submitFaqBtn.setOnClickListener {
                startActivity<FaqActivity>()
            }

            contactBtn.setOnClickListener {
                startActivity<HelpActivity>()
            }

            doneBtn.setOnClickListener {

                // Cancel just closes the dialog; OK hands off to AppService.restart with this
                // activity as context.
                AlertDialog.Builder(this@OverviewActivity).setTitle(resources.getString(R.string.str_go_again)).setMessage(resources.getString(R.string.str_naviagate_to_photos))
                        .setNegativeButton(resources.getString(R.string.str_cancel)) { dialog, id ->
                            dialog.cancel()
                        }
                        .setPositiveButton(resources.getString(R.string.str_ok)) { dialog, id ->
                            AppService.restart(this@OverviewActivity)
                        }
                        .create()
                        .show()
            }
        }

        // Wired outside the branch because the FAQ button is used in both modes.
        faqBtn.setOnClickListener {
            startActivity<FaqActivity>()
        }

        hud = KProgressHUD(this).setLabel("Loading...")
    }

    override fun authenticationStarted() {
        hud.show()
    }

    override fun authenticationStopped() {
        hud.dismiss()
    }

    override fun lookSucceeded() {
        AppService.transitionAndClearBackStack(this, WelcomeActivity::class.java)
    }

    /**
     * The fromBranchError flag is not consulted, so every failure shows the same modal.
     */
    override fun lookFailed(fromBranchError: Boolean) {
        AppService.errorModal(this, "Unfotrunately we were unable to verify your code. Please try again.")
    }
}
