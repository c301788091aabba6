/*
 * Shows a request-confirmation screen where tapping the contact number places a phone call. Both
 * the back arrow and the system back button go to CompletedActivity with the back stack cleared.
 * Calling needs the CALL_PHONE permission: if it is granted, the call starts at once; otherwise it
 * is requested with request code 1, and onRequestPermissionsResult places the call once granted or
 * shows a denial toast.
 */
package com.soltavo.you.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.soltavo.you.R
import com.soltavo.you.services.AppService
import com.soltavo.you.ui.base.BaseActivity

class RequestConfirmMessage : BaseActivity() {
    private lateinit var ivBack : ImageView
    private lateinit var tvContactNumber : TextView
    private val TAG = "SPLASH_ACTIVITY"

    /**
     * Stores the new intent so that later getIntent calls return it, because onCreate does not run
     * again for a reused instance.
     */
    override fun onNewIntent(intent: Intent) {
        setIntent(intent)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.request_confirmation_screen)
        ivBack = findViewById(R.id.ivBack)
        tvContactNumber = findViewById(R.id.tvContactNumber)

        ivBack.setOnClickListener {
            AppService.transitionAndClearBackStack(this, CompletedActivity::class.java)
        }

        tvContactNumber.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this.applicationContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    val intent = Intent(Intent.ACTION_CALL)
                    // The number is taken from the displayed text and prefixed with tel:, so the
                    // view's text must hold a dialable number.
                    intent.data = Uri.parse("tel:" + tvContactNumber.text)
                    startActivity(intent)
                } catch (activityException: Exception) {
                    Toast.makeText(this,resources.getString(R.string.str_noapp_present_for_action),Toast.LENGTH_SHORT).show()
                    activityException.printStackTrace()
                }
            }else{
                // Request code 1 must match the branch in onRequestPermissionsResult, or the call
                // never starts after the grant.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CALL_PHONE),
                    1
                )
            }
        }
    }


    /**
     * Back never returns to the previous screen; it always resets the stack onto
     * CompletedActivity.
     */
    override fun onBackPressed() {
        AppService.transitionAndClearBackStack(this, CompletedActivity::class.java)
    }
    override fun onRequestPermissionsResult(requestCode:Int,permissions: Array<out String>,grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode){
            1 -> {
                // grantResults can be empty when the request is interrupted, so it is checked for
                // size before reading index 0.
                if (grantResults.isNotEmpty() && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    val intent = Intent(Intent.ACTION_CALL)
                    intent.data = Uri.parse("tel:" + tvContactNumber.text)
                    startActivity(intent)
                } else {
                    Toast.makeText(this, resources.getString(R.string.str_permission_denied), Toast.LENGTH_SHORT).show()
                }
                return
            }
            else ->{ }
        }
    }
}
