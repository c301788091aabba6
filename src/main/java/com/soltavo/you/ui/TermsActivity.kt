/*
 * Shows the terms of service from the session URL in a WebView under a toolbar and decides where
 * the user goes next. Accepting checks the camera and fine-location permissions: with both granted
 * it moves to WelcomeActivity through AppService.transitionAndClearBackStack, otherwise it opens
 * AccomplishmentActivity with the IS_PERMISSIONS extra set to true. Declining, like the back key,
 * hands off to AppService.restart, and each pause records this screen under LastActivity.
 */
package com.soltavo.you.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.WebView
import android.widget.Button

import androidx.core.content.ContextCompat

import com.soltavo.you.R
import com.soltavo.you.enums.IntentName
import com.soltavo.you.services.AppService
import com.soltavo.you.ui.base.BaseToolbarActivity
import com.soltavo.you.utils.PreferenceUtils

class TermsActivity : BaseToolbarActivity() {

    lateinit var webView: WebView
    lateinit var declineBtn: Button
    lateinit var acceptBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)

        val title = resources.getString(R.string.str_terms_services)
        setupToolbarAndMenu(title, true)

        webView = findViewById(R.id.web_view)
        declineBtn = findViewById(R.id.decline_btn)
        acceptBtn = findViewById(R.id.accept_btn)


        // load the terms of service url from the session, if there is one
        session.tosUrl?.let { webView.loadUrl(it)}


        // Declining goes through the overridden onBackPressed, so it restarts the app instead of
        // just finishing this screen.
        declineBtn.setOnClickListener {
            onBackPressed()
        }

        acceptBtn.setOnClickListener {

            val cameraPermission : Int = ContextCompat.checkSelfPermission(  this,   Manifest.permission.CAMERA)
            val locationPermission: Int = ContextCompat.checkSelfPermission(  this,  Manifest.permission.ACCESS_FINE_LOCATION)

            // Both checks must pass; if either is missing, for example camera granted but location
            // denied, the user goes to the permissions flow instead.
            if(cameraPermission == PackageManager.PERMISSION_GRANTED && locationPermission == PackageManager.PERMISSION_GRANTED){
                AppService.transitionAndClearBackStack(this@TermsActivity, WelcomeActivity::class.java)
            }
            else{
                val intent = Intent(this, AccomplishmentActivity::class.java)
                intent.putExtra(IntentName.IS_PERMISSIONS.toString(), true)
                startActivity(intent)
            }

        }
    }

    // restarts the app
    override fun onBackPressed() {
        AppService.restart(this)
    }

    // saves the activity to a string in the shared prefs
    override fun onPause() {
        super.onPause()
        // javaClass.name gives the fully qualified class name, so anything reading LastActivity
        // has to compare against that form.
        PreferenceUtils(this).saveString("LastActivity", this.javaClass.name)
    }
}
