/*
 * Lets a user type or receive a code and submit it to AppService.authenticate, with this activity
 * as the listener. A code passed in the launching intent is prefilled, and a blank field is
 * refused before any request is made. The progress HUD shows from submission until authentication
 * stops or the look succeeds. Success opens TermsActivity and finishes this screen, so Back does
 * not return to it; failure shows an error modal.
 */
package com.soltavo.you.ui

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.kaopiz.kprogresshud.KProgressHUD
import com.soltavo.you.R
import com.soltavo.you.enums.IntentName
import com.soltavo.you.interfaces.AuthenticatingListener
import com.soltavo.you.services.AppService
import com.soltavo.you.ui.base.BaseActivity

import org.jetbrains.anko.intentFor

/**
 * Manual code entry. The code goes through the same authentication as a link does.
 */
class CodeActivity : BaseActivity(), AuthenticatingListener {

    private lateinit var codeEditText: EditText
    private lateinit var submitBtn: Button
    private lateinit var hud: KProgressHUD

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_code)

        codeEditText = findViewById(R.id.code_edit_text)
        submitBtn = findViewById(R.id.submit_btn)
        // One HUD per screen, built once here; the listener callbacks below show and dismiss this
        // same instance.
        hud = KProgressHUD(this).setLabel("Loading...")

        // A code handed on by the install referral is filled in for the user.
        intent.getStringExtra(IntentName.CODE_VALUE.toString())?.let { codeEditText.setText(it) }

        submitBtn.setOnClickListener {
            // The code is trimmed before the check, so a field holding only spaces counts as empty
            // and is refused.
            val code = codeEditText.text.toString().trim()
            // An empty code is refused before any request is made.
            if (code.isEmpty()) {
                Toast.makeText(this, resources.getString(R.string.all_fields_required), Toast.LENGTH_SHORT).show()
            } else {
                // authenticate does not report the start itself, so it is reported here.
                authenticationStarted()
                AppService.authenticate(this, code, this)
            }
        }
    }

    override fun authenticationStarted() {
        hud.show()
    }

    override fun authenticationStopped() {
        hud.dismiss()
    }

    override fun lookSucceeded() {
        hud.dismiss()
        startActivity(intentFor<TermsActivity>())
        // Finishing takes this screen off the back stack, so Back from the terms screen does not
        // come back to code entry.
        finish()
    }

    /**
     * The flag is not read; every failure shows the same generic message.
     */
    override fun lookFailed(fromBranchError: Boolean) {
        AppService.errorModal(this, resources.getString(R.string.error_msg))
    }
}
