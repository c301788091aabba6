/*
 * Chooses what the greeting screen shows each time it resumes, based on the current session. It
 * sets the logo from the session's URL, or a bundled fallback, and then picks one of three states.
 * A user who has submitted sees only the done message with FAQ, help and restart buttons.
 * Otherwise the greeting and the later button's label depend on whether a future reminder exists,
 * and both of those states share the later and yes handlers plus an escalation link gated by the
 * session. Views are bound once in onCreate, and the class name is stored as the last activity on
 * each pause.
 */
package com.soltavo.you.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.soltavo.you.R
import com.soltavo.you.enums.FormParentType
import com.soltavo.you.enums.IntentName
import com.soltavo.you.services.AppService
import com.soltavo.you.ui.base.BaseActivity
import com.soltavo.you.utils.PreferenceUtils

import org.jetbrains.anko.intentFor

/**
 * Screen state is recomputed in onResume rather than onCreate, so session changes made on other
 * screens show up when the user returns here.
 */
class WelcomeActivity : BaseActivity() {
    private val TAG = "MAIN_ACTIVITY"

    private lateinit var companyLogo: ImageView
    private lateinit var welcomeText: TextView
    private lateinit var welcomeTextQuestion: TextView
    private lateinit var laterYesWrapper: LinearLayout
    private lateinit var laterBtn: Button
    private lateinit var yesBtn: Button
    private lateinit var submittedWrapper: LinearLayout
    private lateinit var faqBtn: Button
    private lateinit var contactBtn: Button
    private lateinit var restartBtn: Button
    private lateinit var tvWelcomeLink: TextView


    /**
     * Only inflates the layout and caches view references; no content or listeners are set here,
     * and every lateinit field is assigned before onResume reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        companyLogo = findViewById(R.id.company_logo)
        welcomeText = findViewById(R.id.welcome_text)
        welcomeTextQuestion = findViewById(R.id.welcome_text_question)
        laterYesWrapper = findViewById(R.id.later_yes_wrapper)
        laterBtn = findViewById(R.id.later_btn)
        yesBtn = findViewById(R.id.yes_btn)
        submittedWrapper = findViewById(R.id.submitted_wrapper)
        faqBtn = findViewById(R.id.faq_btn)
        contactBtn = findViewById(R.id.contact_btn)
        restartBtn = findViewById(R.id.restart_btn)
        tvWelcomeLink = findViewById(R.id.tvLink)
    }

    override fun onResume() {
        super.onResume()

        // Holds the customer name prefixed with a space, or stays empty when the session has no
        // name, so the greeting never contains the word null.
        var name = ""
        if (getSession().customer?.name != null) {
            name = " " + (getSession().customer?.name)
        }

        // Picasso loads the remote logo asynchronously into the view; with no URL the bundled
        // dark-background logo is used instead.
        if (getSession().companyLogoUrl != null) {
            Picasso.get().load(
                    getSession().companyLogoUrl
            ).into(companyLogo)
        } else {
            companyLogo.setImageResource(R.drawable.logo_dark_bg)
        }

        // A submitted session hides the question, the later/yes row and the escalation link, and
        // shows only the wrapper with follow-up actions.
        if (getSession().hasSubmitted) {
            // Already Submitted
            tvWelcomeLink.visibility = View.GONE
            welcomeText.text =  resources.getString(R.string.str_welcome_back) + " " + name + "!\n " + resources.getString(R.string.str_all_done)
            welcomeTextQuestion.visibility = View.GONE
            laterYesWrapper.visibility = View.GONE
            tvWelcomeLink.visibility = View.GONE
            submittedWrapper.visibility = View.VISIBLE

            faqBtn.setOnClickListener {
                startActivity(intentFor<FaqActivity>())
            }

            contactBtn.setOnClickListener {
                startActivity(intentFor<HelpActivity>())
            }

            restartBtn.setOnClickListener {
                // Restarting goes through AppService's modal rather than starting an activity
                // directly.
                AppService.restartModal(this)
            }
        } else {
            // Both unsubmitted states reuse the same buttons and differ only in text; the later
            // button becomes an edit-time action when a reminder already exists.
            if (getSession().hasFutureReminder) {
                // Future Reminder
                welcomeText.text = resources.getString(R.string.str_welcome_back)+ " " + name + "!\n " + resources.getString(R.string.str_reminder_start_soon)
                welcomeTextQuestion.text = resources.getString(R.string.str_get_started)
                laterBtn.text = resources.getString(R.string.str_edit_time)
            } else {
                // New User
                welcomeText.text = resources.getString(R.string.str_welcome) + " " + name + "!"
                welcomeTextQuestion.text = resources.getString(R.string.str_started)
                laterBtn.text = resources.getString(R.string.str_later)
            }

            // Listeners are set again on each resume and replace earlier ones, so they follow the
            // branch chosen this time.
            laterBtn.setOnClickListener {
                startActivity(intentFor<LaterActivity>())
            }

            // The two entries into ConfirmActivity differ only in the form parent type extra:
            // WELCOME_ASSET from this button, WELCOME_LOOKER from the escalation link, both passed
            // as the enum's string form.
            yesBtn.setOnClickListener {
                val intent = Intent(this, ConfirmActivity::class.java)
                intent.putExtra(IntentName.FORM_PARENT_TYPE.toString(), FormParentType.WELCOME_ASSET.toString())
                startActivity(intent)
            }

            // The link is shown only when the session allows escalation and is explicitly hidden
            // otherwise, so visibility set on a previous resume never lingers.
            if (getSession().isEscalationAllowed){
                tvWelcomeLink.visibility = View.VISIBLE
                tvWelcomeLink.setOnClickListener {
                    val intent = Intent(this, ConfirmActivity::class.java)
                    intent.putExtra(IntentName.FORM_PARENT_TYPE.toString(), FormParentType.WELCOME_LOOKER.toString())
                    startActivity(intent)
                }
            }else{
                tvWelcomeLink.visibility = View.GONE
            }
        }
    }

    /**
     * Records this screen's class name under the LastActivity key on every pause, so the stored
     * value names the screen most recently left.
     */
    override fun onPause() {
        super.onPause()
        val prefs = PreferenceUtils(this)
        prefs.saveString("LastActivity", javaClass.name)
    }
}
