/*
 * Robolectric tests of the entry flow: launch routing, code entry, opening links, terms,
 * permission requests and the install-referrer broadcast. Each test starts from Run.fresh(), works
 * a screen, and then checks three things: which activity started next, what Run.backend received,
 * and what RealmService or the preferences hold. The Branch SDK keeps one instance per process, so
 * every test that opens a link resets it first with newBranch. Alerts are answered through ok(),
 * which reads the message before dismissing the dialog.
 */
package com.soltavo.you

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.soltavo.you.enums.IntentName
import com.soltavo.you.services.RealmService
import com.soltavo.you.ui.AccomplishmentActivity
import com.soltavo.you.ui.AuthenticatingActivity
import com.soltavo.you.ui.CodeActivity
import com.soltavo.you.ui.CompletedActivity
import com.soltavo.you.ui.SplashActivity
import com.soltavo.you.ui.TermsActivity
import com.soltavo.you.ui.WelcomeActivity
import com.soltavo.you.ui.WelcomeBackActivity
import com.soltavo.you.utils.PreferenceUtils
import io.branch.referral.Branch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 1-5 and 24: launch, code entry, links, terms, permissions, install referral. */
@RunWith(RobolectricTestRunner::class)
class EntryTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is the look id expected for the code HOME42. It is compared with the stored session and
     * with the /looks/ request path.
     */
    private val lookId = "64b7f0c2e4a1d3b5c6a70001"

    /** A clean Branch for this test's application, as on a first launch. */
    private fun newBranch() {
        // shutDown is private and static, so it is made accessible and invoked with a null
        // receiver. getAutoInstance then builds a new instance for this test's application.
        Branch::class.java.getDeclaredMethod("shutDown").apply { isAccessible = true }.invoke(null)
        Branch.getAutoInstance(app)
    }

    private fun splash(link: String? = null): SplashActivity {
        // With no link, this is the launcher intent. A link gives a VIEW intent with the link as
        // data. Either way, setClass aims it at SplashActivity.
        val intent = if (link == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        return Run.start(SplashActivity::class.java, intent.setClass(app, SplashActivity::class.java))
    }

    /** The class name of the next screen [from] started, or null. */
    private fun started(from: Activity) = shadowOf(from).nextStartedActivity?.component?.className

    /** Waits for the alert the app shows, taps its OK, and gives its message. */
    private fun ok(): String {
        val dialog = Run.dialog()
        // The message is read before OK is tapped, because the tap dismisses the dialog.
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Run.idle()
        return message
    }

    @Test
    fun launch() {
        Run.fresh()
        newBranch()
        val first = splash()
        assertEquals("App Ver. 1.4.16", first.findViewById<TextView>(R.id.tvVersionName).text.toString())
        assertTrue(Run.await(first) is CodeActivity)

        // A stored look routes on at once, by its state and the permissions
        RealmService.updateSession(RealmService.getSession(false).apply { lookId = this@EntryTest.lookId })
        assertEquals(WelcomeBackActivity::class.java.name, started(splash()))
        // A reminder one hour ahead (3 600 000 ms) sends the stored look to Welcome instead of
        // WelcomeBack.
        RealmService.updateSession(RealmService.getSession(false).apply { reminder = System.currentTimeMillis() + 3600000 })
        assertEquals(WelcomeActivity::class.java.name, started(splash()))
        RealmService.updateSession(RealmService.getSession(false).apply { reminder = null; hasSubmitted = true })
        assertEquals(CompletedActivity::class.java.name, started(splash()))
        // hasSubmitted is still true here, yet denied location leads to the permissions screen.
        // Missing permissions come first in the routing.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        val next = shadowOf(splash()).nextStartedActivity
        assertEquals(AccomplishmentActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra(IntentName.IS_PERMISSIONS.toString(), false))
    }

    @Test
    fun enterCode() {
        Run.fresh()
        // Refused codes: an error, nothing stored, still on code entry
        val code = Run.start(CodeActivity::class.java)
        val edit = code.findViewById<EditText>(R.id.code_edit_text)
        val submit = code.findViewById<Button>(R.id.submit_btn)
        // An empty code only gives a toast, and no link lookup is sent.
        submit.performClick()
        assertEquals(app.getString(R.string.all_fields_required), ShadowToast.getTextOfLatestToast())
        assertTrue(Run.backend.received("/v1/url").isEmpty())
        edit.setText("NOPE99")
        submit.performClick()
        assertEquals(app.getString(R.string.error_msg), ok())
        // An unknown code gets the error, and no look is requested.
        assertTrue(Run.backend.received("/looks/").isEmpty())
        // The Canceled look is refused, and OK goes back to code entry
        edit.setText("GONE17")
        submit.performClick()
        assertEquals(app.getString(R.string.error_msg), ok())
        // OK on the error starts code entry again, and no look id is stored.
        assertEquals(CodeActivity::class.java.name, started(code))
        assertNull(RealmService.getSession().lookId)

        // The request log is cleared so only this sign-in's requests are compared.
        Run.backend.reset()
        assertTrue(Run.enterCode("HOME42") is TermsActivity)
        // Link lookup, region config, look; the Branch SDK's own calls aside
        assertEquals(listOf("/v1/url", "/config/app/config.json", "/looks/$lookId"), Run.backend.received("/")
            .map { it.path.substringBefore("?") }.filter { it == "/v1/url" || !it.startsWith("/v1/") })
        val session = RealmService.getSession()
        assertEquals(lookId, session.lookId)
        assertEquals("b3f1c9e27a5d4e08a6c2d9f1e4b7a053", session.token)
        assertEquals("Dana Reyes", session.customer!!.name)
        assertEquals(listOf("Exterior", "Interior"), RealmService.listMediaGroups().map { it.name })
        // A second sign-in over the stored session keeps the tutorial pages once
        assertTrue(Run.enterCode("HOME42") is TermsActivity)
        // Tutorials are stored as one comma-joined string and split after any "null" text is
        // dropped. Exactly three pages show that the second sign-in did not add them again.
        assertEquals(listOf("Hold your phone sideways for every photo", "Stand back so the whole area fits",
            "Tap an area to start taking photos"), RealmService.getSession().tutorials!!.replace("null", "").split(","))
    }

    @Test
    fun openLink() {
        Run.fresh()
        newBranch()
        // The link arrives as the intent's data, and the lookup ends on Terms with the look
        // stored.
        val auth = Run.start(AuthenticatingActivity::class.java,
            Intent(app, AuthenticatingActivity::class.java).setData(Uri.parse("https://look.app.link/HOME42")))
        assertTrue(Run.await(auth) is TermsActivity)
        assertEquals(lookId, RealmService.getSession().lookId)

        // A link Branch does not know ends in code entry
        Run.fresh()
        newBranch()
        val unknown = Run.start(AuthenticatingActivity::class.java,
            Intent(app, AuthenticatingActivity::class.java).setData(Uri.parse("https://look.app.link/NOPE99")))
        assertTrue(Run.await(unknown) is CodeActivity)

        // The launcher opened with the link
        Run.fresh()
        newBranch()
        assertTrue(Run.await(splash("https://look.app.link/HOME42")) is TermsActivity)
        assertEquals(lookId, RealmService.getSession().lookId)

        // A link to the Canceled look: an error, then code entry
        Run.fresh()
        newBranch()
        val canceled = splash("https://look.app.link/GONE17")
        assertEquals(app.getString(R.string.error_msg), ok())
        // OK on the error starts code entry, and the look is not stored.
        assertEquals(CodeActivity::class.java.name, started(canceled))
        assertNull(RealmService.getSession().lookId)
    }

    @Test
    fun terms() {
        Run.fresh()
        val terms = Run.enterCode() as TermsActivity
        assertEquals("https://files.example/terms.html", shadowOf(terms.webView).lastLoadedUrl)
        terms.findViewById<Button>(R.id.accept_btn).performClick()
        // With permissions granted, accepting goes straight to Welcome.
        assertEquals(WelcomeActivity::class.java.name, started(terms))
        shadowOf(app).denyPermissions(CAMERA)
        // With the camera denied, the same button opens the permissions screen, flagged by
        // IS_PERMISSIONS.
        terms.findViewById<Button>(R.id.accept_btn).performClick()
        val next = shadowOf(terms).nextStartedActivity
        assertEquals(AccomplishmentActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra(IntentName.IS_PERMISSIONS.toString(), false))

        // Declining restarts: data wiped, back to code entry
        terms.findViewById<Button>(R.id.decline_btn).performClick()
        assertEquals(CodeActivity::class.java.name, started(terms))
        assertNull(RealmService.getSession().lookId)
        assertEquals("", PreferenceUtils(app).getStringFromPreference("baseUrl", ""))
    }

    @Test
    fun permissions() {
        // Starting with no permissions granted lets the screen ask for each one in turn.
        Run.fresh(grant = false)
        val screen = Run.start(AccomplishmentActivity::class.java, Intent(app, AccomplishmentActivity::class.java)
            .putExtra(IntentName.IS_PERMISSIONS.toString(), true))
        val allow = screen.findViewById<Button>(R.id.next_group_btn)
        assertEquals(app.getString(R.string.str_acess_allow), allow.text.toString())
        allow.performClick()
        assertArrayEquals(arrayOf(CAMERA), shadowOf(screen).lastRequestedPermission.requestedPermissions)
        // The user allows the camera: location is asked next
        shadowOf(app).grantPermissions(CAMERA)
        // Robolectric does not answer permission requests, so the result is delivered by hand with
        // request code 1.
        screen.onRequestPermissionsResult(1, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION), shadowOf(screen).lastRequestedPermission.requestedPermissions)
        // Refused: a warning, and the screen stays
        screen.onRequestPermissionsResult(1, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_DENIED))
        assertEquals(app.getString(R.string.str_permission_denied), ShadowToast.getTextOfLatestToast())
        // After a refusal nothing is started, so the user stays on this screen.
        assertNull(started(screen))
        // Asked again and allowed: Welcome
        allow.performClick()
        // The camera is already granted, so asking again only requests location.
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION), shadowOf(screen).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        screen.onRequestPermissionsResult(1, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_GRANTED))
        assertEquals(WelcomeActivity::class.java.name, started(screen))
    }

    @Test
    fun installReferral() {
        Run.fresh()
        // setPackage limits the broadcast to this app's receivers. The code travels in the
        // codeValue extra.
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName)
            .putExtra("codeValue", "HOME42"))
        Run.idle()
        // The receiver's started intent opens code entry with the code already filled in.
        val code = Run.start(CodeActivity::class.java, shadowOf(app).nextStartedActivity)
        assertEquals("HOME42", code.findViewById<EditText>(R.id.code_edit_text).text.toString())
    }
}
