/*
 * Shows a web page in a WebView under a toolbar titled "Terms and Conditions", loading the address
 * passed as the "URL" extra.
 */
package com.soltavo.you.ui

import android.os.Bundle
import android.webkit.WebView

import com.soltavo.you.R
import com.soltavo.you.ui.base.BaseToolbarActivity

class BrowserActivity : BaseToolbarActivity() {

    private val TAG = "BROWSER_ACTIVITY"
    private var url: String = "https://company.example/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)

        setupToolbarAndMenu("Terms and Conditions", true)

        if (intent != null) {
            // Whenever an intent exists, it replaces the default address; a missing extra becomes
            // the text "null" through toString.
            url = intent.getStringExtra("URL").toString()
        }

        val webView = findViewById<WebView>(R.id.web_view)
        webView.loadUrl(url)
    }
}
