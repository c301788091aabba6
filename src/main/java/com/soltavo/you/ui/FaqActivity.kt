/*
 * Shows the FAQ page under a toolbar titled "FAQ", loading the session's faqUrl into the WebView
 * once, in onCreate. A URL that changes later is not picked up until the screen is created again.
 */
package com.soltavo.you.ui

import android.os.Bundle
import android.webkit.WebView

import com.soltavo.you.R
import com.soltavo.you.ui.base.BaseToolbarActivity

class FaqActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)

        setupToolbarAndMenu("FAQ", true)

        // The page loads only when the session has a URL; otherwise the web view stays blank.
        val webView = findViewById<WebView>(R.id.web_view)
        session.faqUrl?.let { webView.loadUrl(it) }
    }
}
