/*
 * Greets a returning user and offers two paths: the reminder screen, or continuing the flow.
 * Continuing first reads a boolean from a private preference file. If it is set, the user goes
 * straight to photo submission; otherwise checkStatus asks the API for the session's look and
 * routes on the result. A canceled look shows a dialog whose OK button restarts the app through
 * AppService. Any other result opens either photo capture or the confirmation form, depending on
 * whether the info page was completed.
 */
package com.soltavo.you.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.soltavo.you.R
import com.soltavo.you.enums.FormParentType
import com.soltavo.you.enums.IntentName
import com.soltavo.you.models.Look
import com.soltavo.you.services.ApiService
import com.soltavo.you.services.AppService
import com.soltavo.you.ui.base.BaseActivity

import org.jetbrains.anko.intentFor

class WelcomeBackActivity : BaseActivity() {

    private val PREF_NAME = "yougolook-file"
    /**
     * Assigned in onCreate before any click listener is set, which is why the continue handler can
     * dereference it with !!.
     */
    var sharedPref : SharedPreferences?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome_back)
        sharedPref = this.getSharedPreferences(
            PREF_NAME, Context.MODE_PRIVATE)
        val title: TextView = findViewById(R.id.title)
        val reminderBtn: Button = findViewById(R.id.reminder_btn)
        val continueBtn: Button = findViewById(R.id.continue_btn)

        // Without a customer name the title keeps the text from the layout.
        if (getSession().customer?.name != null) {
            title.text = resources.getString(R.string.str_welcome_back) + " " + (getSession().customer?.name) + "!"
        }

        reminderBtn.setOnClickListener {
            startActivity(intentFor<LaterActivity>())
        }

        continueBtn.setOnClickListener {
            // has user already submitted photos
            if (sharedPref!!.getBoolean(PREF_NAME, false)){
                startActivity(intentFor<SubmitPhotosActivity>())
            }else{
                checkStatus(this, getSession().lookId)
            }
        }
    }

    /**
     * Shows the progress bar before the request and hides it inside the callback after routing, so
     * it stays visible for the whole round trip. A null look is treated like a non-canceled one
     * and continues the flow.
     */
    fun checkStatus (activity: Activity, lookId: String?) {
        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        progressBar.visibility = View.VISIBLE

        ApiService.retrieveLook(activity, lookId) { look: Look? ->
            if (look != null && look.status == "Canceled") {
                AlertDialog.Builder(activity)
                        .setMessage(resources.getString(R.string.look_cancelled))
                        .setPositiveButton(resources.getString(R.string.str_ok), object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                dialog.dismiss()
                                AppService.restart(this@WelcomeBackActivity)
                            }
                        })
                        .create()
                        .show()
            } else {
                if (getSession().completedInfoPage) {
                    startActivity(intentFor<CapturePhotosActivity>())
                } else {
                    val intent = Intent(this, ConfirmActivity::class.java)
                    intent.putExtra(IntentName.FORM_PARENT_TYPE.toString(), FormParentType.WELCOME_ASSET.toString())
                    startActivity(intent)
                }
            }
            val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
            progressBar.visibility = View.GONE
        }
    }
}
