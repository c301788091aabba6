/*
 * Hosts AccomplishmentFragment, passing it three boolean flags from the launching intent before
 * attaching it to the container. Permission results form a chain: a granted camera request
 * triggers a location request under the same request code 1, and a granted location request tags
 * the location and notifies the fragment through its listener interface. On pause, the class name
 * is saved as the last activity.
 */
package com.soltavo.you.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.soltavo.you.R
import com.soltavo.you.services.AppService
import com.soltavo.you.enums.IntentName
import com.soltavo.you.interfaces.AccomplishmentFragmentListener
import com.soltavo.you.ui.base.BaseActivity
import com.soltavo.you.utils.PreferenceUtils

class AccomplishmentActivity : BaseActivity() {

    private val TAG = "ACCOMPLISHMENT_ACTIVITY"
    private val accomplishmentFrag: AccomplishmentFragment = AccomplishmentFragment()
    /**
     * The same fragment instance seen through its listener interface, so permission callbacks
     * reach the fragment that is displayed.
     */
    private val afListener: AccomplishmentFragmentListener =
        accomplishmentFrag

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_accomplishment)

        // Flags are set before the fragment is committed below, so they are in place when it
        // attaches; missing extras default to false.
        intent?.also { intent ->
            accomplishmentFrag.isPermissions = intent.getBooleanExtra(IntentName.IS_PERMISSIONS.toString(), false)
            accomplishmentFrag.isPropertyBasicComplete = intent.getBooleanExtra(IntentName.IS_PHOTOS_BASIC_COMPLETE.toString(), false)
            accomplishmentFrag.isPropertyInteriorComplete = intent.getBooleanExtra(IntentName.IS_PHOTOS_INTERIOR_COMPLETE.toString(), false)
        }

        supportFragmentManager.beginTransaction()
            .replace(R.id.container, accomplishmentFrag)
            .commit()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // Code 1 covers both the camera and the location request; permissions[0] tells them
            // apart.
            1 -> {
                if (permissions.isNotEmpty() && grantResults.isNotEmpty()) {
                    // Only the first entry is checked; a denial ends the chain with a toast and no
                    // further request.
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        val warning = resources.getString(R.string.str_permission_denied)
                        val toast = Toast.makeText(this, warning, Toast.LENGTH_SHORT)
                        toast.show()
                        return
                    }

                    when (permissions[0]) {
                        Manifest.permission.ACCESS_FINE_LOCATION -> {
                           AppService.tagLocation(this)
                           afListener.permissionsGranted()
                        }
                        Manifest.permission.CAMERA -> {
                            // Camera granted: ask for location next, reusing code 1 so its result
                            // comes back to this same branch.
                            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
                        }
                        else -> return
                    }
                } else {
                    // Empty arrays, as when the permission dialog is interrupted, land here.
                    val warning = resources.getString(R.string.str_error_try_again)
                    val toast = Toast.makeText(this, warning, Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()

        //Remember the name of this class when navigating away from it
        PreferenceUtils(this).saveString("LastActivity", this::class.java.name)
    }
}
