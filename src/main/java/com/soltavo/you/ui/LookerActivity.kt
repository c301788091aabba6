/*
 * Shows a contact and mailing-address form that starts prefilled, and reveals a confirmation panel
 * only when every field holds non-blank text; nothing is sent or stored when it passes. The edit
 * button moves focus and the cursor to the end of the name field and asks for the soft keyboard.
 * Tapping the support number places a call at once if CALL_PHONE is granted, or else requests that
 * permission with request code 1, and onRequestPermissionsResult finishes the call or shows a
 * toast. Each pause records this activity's class name in preferences.
 */
package com.soltavo.you.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.github.florent37.viewanimator.ViewAnimator
import com.soltavo.you.R
import com.soltavo.you.services.AppService
import com.soltavo.you.ui.base.BaseToolbarActivity
import com.soltavo.you.utils.PreferenceUtils

class LookerActivity : BaseToolbarActivity() {

    private val TAG = "LOOKER_ACTIVITY"

    private lateinit var editBtn: ImageButton
    private lateinit var name: EditText
    private lateinit var mobile: EditText
    private lateinit var address: EditText
    private lateinit var city: EditText
    private lateinit var state: EditText
    private lateinit var zip: EditText
    private lateinit var email: EditText
    private lateinit var confirmBtn: Button
    private lateinit var confirmationWrapper: RelativeLayout
    private lateinit var supportNumber: TextView

    /**
     * Read both when the call is placed at once and after a later permission grant, so each path
     * dials whatever value this holds at that moment.
     */
    var supportNumberValue: String = "tel:5550100000"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_looker)

        val title = resources.getString(R.string.request_looker)
        setupToolbarAndMenu(title)

        editBtn = findViewById(R.id.edit_btn)
        name = findViewById(R.id.name)
        mobile = findViewById(R.id.mobile)
        address = findViewById(R.id.address)
        city = findViewById(R.id.city)
        state = findViewById(R.id.state)
        zip = findViewById(R.id.zip)
        email = findViewById(R.id.email)
        confirmBtn = findViewById(R.id.confirm_btn)
        confirmationWrapper = findViewById(R.id.confirmation_wrapper)
        supportNumber = findViewById(R.id.support_number)

        // Because every field starts filled, confirming passes validation unless the user clears a
        // field.
        name.setText("Jane Doe")
        mobile.setText("555.010.0100")
        address.setText("100 Example St.")
        city.setText("Anytown")
        state.setText("Anystate")
        zip.setText("00000")
        email.setText("jane.doe@mail.example")

        editBtn.setOnClickListener {
            name.requestFocus()
            // Placing the selection at the text length puts the cursor after the existing name
            // rather than before it.
            name.setSelection(name.text.length)
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(name, InputMethodManager.SHOW_IMPLICIT)
        }

        confirmBtn.setOnClickListener {
            // Trimming first makes whitespace-only input count as empty, so a zip of three spaces
            // fails and the error dialog appears instead.
            if (name.text.trim().isNotEmpty() &&
                mobile.text.trim().isNotEmpty() &&
                address.text.trim().isNotEmpty() &&
                city.text.trim().isNotEmpty() &&
                state.text.trim().isNotEmpty() &&
                zip.text.trim().isNotEmpty() &&
                email.text.trim().isNotEmpty()) {

                AppService.hideKeyboard(this)
                // The panel must be made visible before the fade, which then runs its alpha from 0
                // to 1 over 300 ms.
                confirmationWrapper.visibility = View.VISIBLE
                ViewAnimator
                    .animate(confirmationWrapper)
                    .alpha(0f, 1f)
                    .duration(300)
                    .start()

            } else {
                AlertDialog.Builder(this)
                    .setTitle(resources.getString(R.string.str_error))
                    .setMessage(resources.getString(R.string.all_fields_required))
                    .setPositiveButton("OK") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create().show()
            }
        }
        
        supportNumber.setOnClickListener {
            // ACTION_CALL needs the CALL_PHONE runtime permission, and starting it without the
            // grant throws a SecurityException, hence this check.
            val callPermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
            if (callPermissionState == PackageManager.PERMISSION_GRANTED) {
                startActivity(Intent(Intent.ACTION_CALL, Uri.parse(supportNumberValue)))
            } else {
                // The request code 1 must match the check in onRequestPermissionsResult, or the
                // call never follows the grant.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 1)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            // grantResults can be empty when the permission request is interrupted, so its size is
            // checked before index 0 is read.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(Intent(Intent.ACTION_CALL, Uri.parse(supportNumberValue)))
            } else {
                val message = resources.getString(R.string.str_permission_denied)
                val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The key is overwritten on every pause, so it always holds the fully qualified name of
        // the last activity that paused and wrote it.
        PreferenceUtils(this).saveString("LastActivity", this::class.java.name)
    }

}
