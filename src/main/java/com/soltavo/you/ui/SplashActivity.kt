/*
 * Launch screen that sets the API token from the stored session, shows the version name and starts
 * New Relic monitoring. In onStart it builds the Branch callback and, when the session already
 * holds a look id, forwards to a screen chosen from permissions and session flags, then finishes.
 * It then starts the Branch session in every case. A clicked Branch link that carries a look id
 * and a token is saved through AppService with this activity as the AuthenticatingListener.
 * Success leads to TermsActivity, while failure, a cancelled link or a missing look id leads to
 * CodeActivity.
 */
package com.soltavo.you.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.newrelic.agent.android.NewRelic
import com.soltavo.you.R
import com.soltavo.you.enums.IntentName
import com.soltavo.you.interfaces.AuthenticatingListener
import com.soltavo.you.services.ApiService
import com.soltavo.you.services.AppService
import com.soltavo.you.services.RealmService
import com.soltavo.you.ui.base.BaseActivity

import io.branch.referral.Branch

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity

class SplashActivity : BaseActivity(), AuthenticatingListener {
    private val TAG = "SPLASH_ACTIVITY"
    /**
     * Rebuilt on every onStart, and the same instance is reused by onNewIntent when Branch is
     * re-initialised.
     */
    private var branchReferralInitListener: Branch.BranchReferralInitListener? = null
    private lateinit var tvVersionName: TextView
    private lateinit var tvBoughtBy : TextView

    override fun onNewIntent(intent: Intent) {
        // Replaces the stored intent so getIntent returns the new one.
        this.intent = intent
        Branch.sessionBuilder(this).withCallback(branchReferralInitListener).reInit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before the layout loads, so requests made from this screen carry the saved token.
        ApiService.setToken(session.token)

        setContentView(R.layout.splash)

        tvVersionName = findViewById<TextView>(R.id.tvVersionName)
        tvBoughtBy = findViewById<TextView>(R.id.bought_by)
        tvBoughtBy.text = getString(R.string.bought_by_soltavo)
        // The prefix is followed by the installed version name, with any "_DEBUG" removed.
        tvVersionName.text = "App Ver. " + getApkVersionName()

        NewRelic.withApplicationToken(resources.getString(R.string.new_relic_key)).start(application)
    }

    override fun onStart() {
        super.onStart()

        initListener()

        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)

        // Routing with a look id: with camera and fine location both granted, a future reminder
        // plus zero photos goes to WelcomeActivity. Otherwise, neither submitted nor converted
        // goes to WelcomeBackActivity, and anything else goes to CompletedActivity. If either
        // permission is missing, AccomplishmentActivity opens with IS_PERMISSIONS set to true.
        if (session.lookId != null) {
            if (cameraPermission == PackageManager.PERMISSION_GRANTED && locationPermission == PackageManager.PERMISSION_GRANTED) {
                if (session.hasFutureReminder && RealmService.getAllPhotos().size == 0) {
                    startActivity<WelcomeActivity>()
                } else if (!session.hasSubmitted && !session.hasConverted) {
                    startActivity<WelcomeBackActivity>()
                } else {
                    startActivity<CompletedActivity>()
                }
            } else {
                val intent = intentFor<AccomplishmentActivity>()
                intent.putExtra(IntentName.IS_PERMISSIONS.toString(), true)
                startActivity(intent)
            }

            finish()
        }

        // There is no return above, so Branch is initialised even when this activity has just
        // called finish().
        Branch.sessionBuilder(this)
            .withCallback(branchReferralInitListener)
            .withData(this.intent?.data)   // Init Branch.
            .init()
    }

    private fun getApkVersionName(): String {
        // Any failure to read package info yields an empty string. Otherwise "_DEBUG" is stripped
        // anywhere it appears, e.g. "x_DEBUG" becomes "x".
        val versionName: String = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        return versionName.replace("_DEBUG", "")
    }

    /**
     * A successful authentication opens TermsActivity and finishes the splash, so Back cannot
     * return to it.
     */
    override fun lookSucceeded() {
        val intent = intentFor<TermsActivity>()
        startActivity(intent)
        finish()
    }

    /**
     * Every failure shows the same dialog, whatever fromBranchError is, and its OK button leads to
     * code entry.
     */
    override fun lookFailed(fromBranchError: Boolean) {
        val builder = AlertDialog.Builder(this)
            .setTitle(title ?: resources.getString(R.string.str_error))
            .setMessage(resources.getString(R.string.str_enter_code_manually))
            .setPositiveButton("Ok" ) { dialog, _ ->
                dialog.cancel()
                goToCodeActivity()
            }
        builder.create().show()
    }

    private fun goToCodeActivity() {
        val intent = intentFor<CodeActivity>()
        startActivity(intent)

        finish()
    }

    private fun initListener() {
        // Only a callback with no error, non-null params and +clicked_branch_link true reads the
        // link values. Missing keys default to "". Both look id and token must be non-empty to
        // save, and the return skips the fallback below. An error, null params or a non-click fall
        // through to code entry, but only when the session has no look id.
        branchReferralInitListener = Branch.BranchReferralInitListener { referringParams, error ->
            if (error == null && referringParams != null) {
                val clickedBranchLink = referringParams.optBoolean("+clicked_branch_link")

                if (clickedBranchLink) {
                    val lookId = referringParams.optString("\$look_id", "")
                    val token = referringParams.optString("\$token", "")
                    val region = referringParams.optString("region", "")

                    if (lookId.isNotEmpty() && token.isNotEmpty()) {
                        // This activity is passed as the context and also as the listener that
                        // receives the success and failure callbacks.
                        AppService.saveAuthentication(this@SplashActivity, this@SplashActivity, region, lookId, token, RealmService.getSession(false))
                    } else {
                        showCancelledMsg()
                    }

                    return@BranchReferralInitListener
                }
            }

            if (session?.lookId == null) {
                goToCodeActivity()
            }
        }
    }

    /**
     * The authentication start and stop callbacks change nothing on this screen.
     */
    override fun authenticationStarted() {}

    override fun authenticationStopped() {}

    /**
     * Shown when a clicked link lacks a look id or a token. Dismissing it sends the user to manual
     * code entry.
     */
    private fun showCancelledMsg() {
        AlertDialog.Builder(this)
                .setTitle(title ?: resources.getString(R.string.str_error))
                .setMessage(resources.getString(R.string.look_cancelled))
                .setPositiveButton(resources.getString(R.string.str_ok)) { dialog, _ ->
                    dialog.dismiss()
                    goToCodeActivity()
                }
                .create().show()
    }
}
