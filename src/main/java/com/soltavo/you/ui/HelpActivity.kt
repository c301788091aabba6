/*
 * Shows the contact-us screen, with the app version, a web page loaded from the session's contact
 * URL and a link to ConfirmActivity. The session flags decide once in onCreate whether that link
 * is hidden or wired to open the confirm screen. getVersionName supplies the version text, and
 * onPause records this screen's class name in preferences.
 */
package com.soltavo.you.ui

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import com.soltavo.you.R
import com.soltavo.you.enums.FormParentType
import com.soltavo.you.enums.IntentName
import com.soltavo.you.ui.base.BaseToolbarActivity
import com.soltavo.you.utils.PreferenceUtils

import org.jetbrains.anko.intentFor

class HelpActivity : BaseToolbarActivity() {
    private lateinit var tvVersionName: TextView
    private lateinit var tvWelcomeLink: TextView
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_help)

        // init views
        tvVersionName = findViewById(R.id.tvVersionName)
        tvWelcomeLink = findViewById(R.id.tvWelcomeLink)
        webView = findViewById(R.id.rlWebView)

        // The version text starts on a new line. If the package lookup fails, getVersionName
        // returns an empty version.
        tvVersionName.text = "\n App Ver. " + this.getVersionName()
        // The page is loaded only when contactUrl is non-null. Otherwise the web view stays empty.
        session.contactUrl?.let { webView.loadUrl(it) }

        setupToolbarAndMenu(resources.getString(R.string.str_contact_us), true)

        /**
         * Link hidden when escalation is not allowed or the session has already converted or submitted.
         */
        if (!session.isEscalationAllowed || session.hasConverted || session.hasSubmitted){
            tvWelcomeLink.visibility = View.GONE
        } else {
            /**
             * Open Confirm screen on clicking the welcome link
             */
            tvWelcomeLink.setOnClickListener {
                // The extra lets ConfirmActivity know it was opened from this screen. It stores
                // FormParentType.HELP as a string under the IntentName key.
                val intent = intentFor<ConfirmActivity>()
                intent.putExtra(IntentName.FORM_PARENT_TYPE.toString(), FormParentType.HELP.toString())
                startActivity(intent)
            }
        }
    }

    /**
     * Reads versionName from the package manager for this app's own package. Any exception is
     * printed and swallowed, so the method still returns a string. Every "_DEBUG" is stripped, so
     * "2.4_DEBUG" becomes "2.4".
     */
    fun getVersionName(): String {
        var version = ""

        try {
             version = this.packageManager.getPackageInfo(this.packageName, 0).versionName
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Remove '_DEBUG' string from version name
        version = version.replace("_DEBUG", "")

        return version
    }

    override fun onPause() {
        super.onPause()
        // Overwrites the stored "LastActivity" value with this class's fully qualified name each
        // time the screen pauses.
        PreferenceUtils(this).saveString("LastActivity", javaClass.name)
    }
}
