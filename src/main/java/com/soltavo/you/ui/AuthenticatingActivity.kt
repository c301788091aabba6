/*
 * Runs the deep-link sign-in screen. On creation it marks authentication as started and asks the
 * Branch SDK to resolve the intent's link. It then takes the text after the last slash as a code
 * and passes it to AppService.authenticate, with this activity as the listener. The listener
 * callbacks switch the button and progress text on or off, open TermsActivity on success, or fall
 * back to CodeActivity on failure. isAuthenticating is shared by the button handler, the queued
 * animation steps and the callbacks.
 */
package com.soltavo.you.ui

import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.newrelic.agent.android.NewRelic
import com.soltavo.you.R
import com.soltavo.you.interfaces.AuthenticatingListener
import com.soltavo.you.services.AppService
import com.soltavo.you.ui.base.BaseActivity

import io.branch.referral.Branch

import org.jetbrains.anko.intentFor

class AuthenticatingActivity : BaseActivity(), AuthenticatingListener {

    private lateinit var codeBtn: Button
    private lateinit var progressWrapper: RelativeLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView

    private val TAG = "AUTHENTICATING_ACTIVITY"
    /**
     * Set by authenticationStarted and cleared by authenticationStopped; while true, the code
     * button does nothing and queued animation steps still run.
     */
    private var isAuthenticating = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authenticating)

        progressWrapper = findViewById(R.id.progress_wrapper)
        progressBar = findViewById(R.id.progress_bar)
        progressText = findViewById(R.id.progress_text)
        codeBtn = findViewById(R.id.code_btn)

        codeBtn.setOnClickListener {
            if (!isAuthenticating) {
                goToCodeActivity()
            }
        }

        // Must come after the views are bound, since it changes codeBtn and progressText; the
        // progress animation starts before the link is resolved.
        authenticationStarted()
        Branch.getInstance().initSession(Branch.BranchReferralInitListener { referringParams, error ->

            if (error == null) {
                val urlLink = referringParams?.optString("+non_branch_link", "")
                NewRelic.setAttribute("urlLink", urlLink)

                // Keeps only the last path segment, so a link ending in ".../a/AB12" gives "AB12",
                // while one ending in "/" gives an empty code.
                val code = urlLink?.substring(urlLink.lastIndexOf("/") + 1)
                NewRelic.setAttribute("Code from link", code)

                // An empty code skips the server call and goes straight to manual code entry.
                if (code!!.isEmpty()) {
                    lookFailedWithoutErrorAlert()
                } else {
                    AppService.authenticate(this, code, this)
                }

            } else {
                Log.e("BRANCH SDK", error.message)
                authenticationStopped()
                lookFailedWithoutErrorAlert()
            }

        }, this.intent.data, this)
    }

    /**
     * Queues 100 steps 50 ms apart, each moving progress up by one over 50 ms, so step 1 starts at
     * 0 ms and step 100 at 4950 ms. Steps that fire after isAuthenticating turns false do nothing,
     * so the bar stops where it was.
     */
    private fun animateCircle() {

        val count: Int = 100
        var incrementalDuration: Long = 0

        (1..count).forEach {
            val fromProgress: Int = it
            val toProgress: Int = it + 1
            val duration: Long = 50
            Handler().postDelayed({
                if(isAuthenticating) {
                    val progressAnimator = ObjectAnimator.ofInt(progressBar, "progress",
                            fromProgress, toProgress)

                    progressAnimator.duration = duration
                    progressAnimator.interpolator = DecelerateInterpolator()
                    progressAnimator.start()
                }
            }, incrementalDuration)

            incrementalDuration += 50
        }
    }

    /**
     * finish removes this screen, so going back from CodeActivity does not return here.
     */
    fun goToCodeActivity() {
        startActivity(intentFor<CodeActivity>())
        finish()
    }

    private fun lookFailedWithoutErrorAlert() {
        goToCodeActivity()
    }

    /// --- listener stuff
    override fun authenticationStarted() {
        this.isAuthenticating = true
        codeBtn.alpha = 0.15f
        codeBtn.isEnabled = false
        progressText.text = resources.getString(R.string.str_progress)
        animateCircle()

    }

    override fun authenticationStopped() {
        this.isAuthenticating = false
        codeBtn.alpha =  1.0f
        codeBtn.isEnabled = true
        progressText.text = ""
    }

    /**
     * Closes this screen after opening TermsActivity, so going back skips the sign-in step.
     */
    override fun lookSucceeded() {
        startActivity(intentFor<TermsActivity>())
        finish()
    }

    override fun lookFailed(fromBranchError: Boolean) {
        // Only the dialog's OK button moves on to CodeActivity.
        AlertDialog.Builder(this)
                .setTitle(title ?: resources.getString(R.string.str_error_new))
                .setMessage(resources.getString(R.string.str_enter_code_manually))
                .setPositiveButton(resources.getString(R.string.str_ok), (DialogInterface.OnClickListener { dialog, _ ->
                    dialog.cancel()
                    goToCodeActivity()
                }))
                .create().show()
    }
}
