/*
 * Shows the completion layout and nothing else: it reads no intent extras and wires no listeners.
 */
package com.soltavo.you.ui

import android.os.Bundle

import com.soltavo.you.R
import com.soltavo.you.ui.base.BaseActivity

/**
 * The end screen after the photos are submitted or someone is requested instead.
 */
class CompletedActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_completed)
    }
}
