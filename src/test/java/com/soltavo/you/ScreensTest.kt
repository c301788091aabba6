/*
 * Walks the screens around photo capture under Robolectric, most tests signing in with a real code
 * so the session and look come from the stub backend. Each screen is started directly, a button is
 * tapped, and the test checks which activity the app asked to start, usually without opening it.
 * It also checks the requests the backend received and the Realm session afterwards. Small private
 * helpers read views by id, list confirm form rows and write placeholder photo files, so flows
 * that need every required photo can proceed. Dialog and started-screen waits go through Run, so
 * each can take up to ten seconds before failing.
 */
package com.soltavo.you

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonParser
import com.soltavo.you.enums.FormParentType
import com.soltavo.you.enums.IntentName
import com.soltavo.you.models.Photo
import com.soltavo.you.services.ApiService
import com.soltavo.you.services.RealmService
import com.soltavo.you.ui.*
import com.soltavo.you.utils.PreferenceUtils
import java.io.File
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 6-9, 11, 17-23: the screens around the capture, each from a real session (code HOME42). */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val lookId = "64b7f0c2e4a1d3b5c6a70001"
    private val lookPath = "/looks/$lookId"
    /**
     * The extra key under which ConfirmActivity receives its form parent type, as a string.
     */
    private val parent = IntentName.FORM_PARENT_TYPE.toString()

    /** Signs in through code entry; Terms is open, the look in the session. */
    private fun signIn(): Activity {
        Run.fresh()
        // Code entry must land on Terms; any other screen, or none, fails here.
        return Run.enterCode("HOME42")!!.also { assertTrue(it is TermsActivity) }
    }

    /**
     * With a null type the extra is left out, which confirmBranches shows is treated as asset
     * confirmation.
     */
    private fun confirm(type: FormParentType?) = Run.start(ConfirmActivity::class.java,
        Intent(app, ConfirmActivity::class.java).apply { if (type != null) putExtra(parent, type.toString()) })

    /** Waits for the next screen [from] starts (not opened). */
    private fun started(from: Activity): Intent = Run.started(from) ?: throw AssertionError("no screen started")

    /** Taps [id] (under [root]) and checks that [cls] is started. */
    private fun opens(from: Activity, id: Int, cls: Class<*>, root: View = from.window.decorView): Intent {
        // root lets the tap reach views in another window, such as a dialog's; the started intent
        // is matched by class name.
        root.findViewById<View>(id).performClick()
        return started(from).also { assertEquals(cls.name, it.component!!.className) }
    }

    private fun tap(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    private fun dialog() = Run.dialog()

    /**
     * Reads the standard message view of the AlertDialog.
     */
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun fields(a: Activity): List<String> {
        val w = a.findViewById<ViewGroup>(R.id.form_fields_wrapper)
        // Each row of the form wrapper becomes "label=value", in the order the rows were added.
        return (0 until w.childCount).map { w.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.field_label).text.toString() + "=" + it.findViewById<EditText>(R.id.field_value).text
        }
    }

    /**
     * The value EditText of row i, counted from zero.
     */
    private fun field(a: Activity, i: Int) =
        a.findViewById<ViewGroup>(R.id.form_fields_wrapper).getChildAt(i).findViewById<EditText>(R.id.field_value)

    /** A photo file in every required group, as the camera leaves them; gives the files. */
    private fun takeRequiredPhotos(): List<File> =
        (RealmService.listPrimaryPhotoGroups() + RealmService.listSecondaryPhotoGroups()).filter { it.isRequired }.map {
            // A one-byte file named after the group id in the app's imageDir, plus a stored Photo
            // row; no camera is involved.
            val file = File(app.getDir("imageDir", 0), it.id + ".jpg").apply { writeBytes(byteArrayOf(1)) }
            RealmService.createPhoto(Photo(file.path), it)
            file
        }

    /**
     * Advances the main looper clock by 500 ms so the menu animations finish and their end state
     * can be checked.
     */
    private fun animate() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * Reads the session anew on each call, so changes the app made are seen.
     */
    private fun session() = RealmService.getSession()

    @Test
    fun welcome() {
        val terms = signIn()
        // Accepting terms starts Welcome, which Run.next opens.
        tap(terms, R.id.accept_btn)
        val w = Run.next(terms) as WelcomeActivity
        // The regex allows any run of spaces between the greeting and the name.
        assertTrue(text(w, R.id.welcome_text).matches(Regex("Welcome +Dana Reyes!")))
        assertEquals("Ready to get started?", text(w, R.id.welcome_text_question))
        assertEquals("Later", text(w, R.id.later_btn))
        // Both entries open ConfirmActivity; only the form parent type differs.
        assertEquals("WELCOME_ASSET", opens(w, R.id.yes_btn, ConfirmActivity::class.java).getStringExtra(parent))
        assertEquals("WELCOME_LOOKER", opens(w, R.id.tvLink, ConfirmActivity::class.java).getStringExtra(parent))
        opens(w, R.id.later_btn, LaterActivity::class.java)
    }

    @Test
    fun welcomeStates() {
        signIn()
        val s = session()
        // A reminder ahead: the later button edits its time
        RealmService.updateObject(s) { s.reminder = System.currentTimeMillis() + 3600000 }
        var w = Run.start(WelcomeActivity::class.java)
        assertTrue(text(w, R.id.welcome_text).endsWith("Your reminder is set."))
        assertEquals("Edit Time", text(w, R.id.later_btn))
        // A passed one counts as none; without escalation there is no link
        RealmService.updateObject(s) { s.reminder = System.currentTimeMillis() - 1000; s.isEscalationAllowed = false }
        w = Run.start(WelcomeActivity::class.java)
        assertEquals("Later", text(w, R.id.later_btn))
        assertFalse(shown(w, R.id.tvLink))
        // Submitted: only FAQ, contact and restart
        RealmService.updateObject(s) { s.hasSubmitted = true }
        w = Run.start(WelcomeActivity::class.java)
        assertTrue(text(w, R.id.welcome_text).endsWith("You're all done."))
        assertFalse(shown(w, R.id.later_yes_wrapper))
        assertTrue(shown(w, R.id.submitted_wrapper))
        opens(w, R.id.faq_btn, FaqActivity::class.java)
        opens(w, R.id.contact_btn, HelpActivity::class.java)
        // Restart asks first; after yes, code entry is started and the session's look id is
        // cleared.
        tap(w, R.id.restart_btn)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(CodeActivity::class.java.name, started(w).component!!.className)
        assertNull(session().lookId)
    }

    @Test
    fun welcomeBack() {
        signIn()
        val b = Run.start(WelcomeBackActivity::class.java)
        assertEquals("Welcome back Dana Reyes!", text(b, R.id.title))
        opens(b, R.id.reminder_btn, LaterActivity::class.java)
        // Still servicing, info page not done: confirm the asset
        assertEquals("WELCOME_ASSET", opens(b, R.id.continue_btn, ConfirmActivity::class.java).getStringExtra(parent))
        // Once the info page is done, continue skips confirmation and goes straight to capture.
        RealmService.updateObject(session()) { session().completedInfoPage = true }
        opens(b, R.id.continue_btn, CapturePhotosActivity::class.java)
        // Canceled meanwhile: told so, then everything starts over
        Run.backend.look(lookId).addProperty("status", "Canceled")
        tap(b, R.id.continue_btn)
        val d = dialog()
        assertEquals("This look has been cancelled.", d.message())
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(CodeActivity::class.java.name, started(b).component!!.className)
        assertNull(session().lookId)
    }

    @Test
    fun confirmAsset() {
        signIn()
        val c = confirm(FormParentType.WELCOME_ASSET)
        assertEquals("Please confirm the property details below.", text(c, R.id.info_text))
        assertEquals(listOf("Address=1200 Elm Street", "City=Tulsa", "State=OK", "Zip=74104", "Year Built=1987"), fields(c))
        // An emptied field is refused and nothing is sent
        field(c, 1).setText("")
        tap(c, R.id.continue_btn)
        dialog().apply { assertEquals("Please complete all fields.", message()) }.dismiss()
        // Nothing was recorded under the selfService path, so the refusal happens before any
        // request.
        assertTrue(Run.backend.received("$lookPath/selfService").isEmpty())
        field(c, 1).setText("Broken Arrow")
        opens(c, R.id.continue_btn, CapturePhotosActivity::class.java)
        // Bodies are compared as parsed JSON, so key order and spacing do not matter; every value
        // is sent as a string, the year included.
        assertEquals(JsonParser.parseString("""{"address":"1200 Elm Street","city":"Broken Arrow","state":"OK","zip":"74104","year_built":"1987"}"""),
            JsonParser.parseString(Run.backend.received("$lookPath/selfService/confirmation").single().body))
        // The edited value is also kept in the session's asset details.
        assertEquals("Broken Arrow", session().assetDetails[1]!!.stringValue)
        assertTrue(session().completedInfoPage)
    }

    @Test
    fun requestSomeone() {
        signIn()
        // From welcome's link: the asset details first, then the customer's
        val asset = confirm(FormParentType.WELCOME_LOOKER)
        // The same five asset rows as in the welcome asset flow.
        assertEquals(5, fields(asset).size)
        val next = opens(asset, R.id.continue_btn, ConfirmActivity::class.java)
        // Continuing from the asset step hands on ASSET_CONFIRMATION and does not mark the info
        // page done.
        assertEquals("ASSET_CONFIRMATION", next.getStringExtra(parent))
        assertFalse(session().completedInfoPage)
        val info = Run.start(ConfirmActivity::class.java, next)
        assertEquals(app.getString(R.string.send_someone_on_behalf), text(info, R.id.info_text))
        assertEquals(listOf("Name=Dana Reyes", "Email=dana.reyes@mail.example", "Cell Phone=9185550142"), fields(info))
        assertEquals("Confirm", text(info, R.id.continue_btn))
        // Confirm sends the help request, then asks for conversion; the backend's look status
        // becomes Converted and the session records it.
        tap(info, R.id.continue_btn)
        val d = dialog()
        assertEquals(JsonParser.parseString("""{"customer_name":"Dana Reyes","customer_email":"dana.reyes@mail.example","customer_cell_phone":"9185550142"}"""),
            JsonParser.parseString(Run.backend.received("$lookPath/selfService/requestHelp").single().body))
        assertEquals(1, Run.backend.received("$lookPath/selfService/conversion").size)
        assertEquals("Converted", Run.backend.look(lookId)["status"].asString)
        assertTrue(session().hasConverted)
        // OK sits in the dialog window, so that window's decor view is searched; the message
        // screen started from it is then opened.
        val msg = Run.start(RequestConfirmMessage::class.java, opens(info, R.id.ok_btn, RequestConfirmMessage::class.java, d.window!!.decorView))
        assertTrue(info.isFinishing)
        val end = opens(msg, R.id.ivBack, CompletedActivity::class.java)
        // The completed screen is started with a clear-task flag, so earlier screens are not kept
        // on the back stack.
        assertTrue(end.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun confirmBranches() {
        signIn()
        // From help: the customer's details, to send someone for them
        val help = confirm(FormParentType.HELP)
        assertEquals(app.getString(R.string.send_someone_to_verify), text(help, R.id.info_text))
        assertEquals("Name=Dana Reyes", fields(help)[0])
        assertFalse(shown(help, R.id.continue_instructions))
        // No extra: asset confirmation; only the welcome asset flow explains the continue
        assertEquals(app.getString(R.string.send_someone_on_behalf), text(confirm(null), R.id.info_text))
        assertFalse(shown(confirm(FormParentType.WELCOME_LOOKER), R.id.continue_instructions))
        assertTrue(shown(confirm(FormParentType.WELCOME_ASSET), R.id.continue_instructions))
        // Refused by the backend: an error, no conversion asked, no screen
        val token = ApiService.getToken()
        ApiService.setToken("expired")
        tap(help, R.id.continue_btn)
        assertEquals("Please try again.", dialog().message())
        ApiService.setToken(token)
        assertTrue(Run.backend.received("$lookPath/selfService/conversion").isEmpty())
        assertFalse(session().hasConverted)
        // The activity's shadow shows that no screen was started.
        assertNull(shadowOf(help).nextStartedActivity)
    }

    @Test
    fun overview() {
        signIn()
        val o = Run.start(OverviewActivity::class.java)
        opens(o, R.id.continue_btn, CapturePhotosActivity::class.java)
        opens(o, R.id.faq_btn, FaqActivity::class.java)
        opens(o, R.id.help_btn, HelpActivity::class.java)
        opens(o, R.id.reminder_btn, LaterActivity::class.java)
        tap(o, R.id.restart_btn)
        // Restart here offers a delete-photos option; the dialog is dismissed without using it.
        dialog().apply { assertNotNull(findViewById<View>(R.id.delete_photos_btn)) }.dismiss()
        // Every required photo taken: continue goes to review
        takeRequiredPhotos()
        opens(o, R.id.continue_btn, ReviewPhotosActivity::class.java)
    }

    @Test
    fun overviewSubmitted() {
        signIn()
        // Submitted is set in the store before the screen starts, so it builds the submitted
        // state.
        RealmService.updateObject(session()) { session().hasSubmitted = true }
        val o = Run.start(OverviewActivity::class.java)
        assertEquals("Your photos have been submitted.", text(o, R.id.continue_text))
        assertFalse(shown(o, R.id.overview_btns_wrapper))
        assertTrue(shown(o, R.id.submitted_wrapper))
        opens(o, R.id.submit_faq_btn, FaqActivity::class.java)
        opens(o, R.id.contact_btn, HelpActivity::class.java)
        tap(o, R.id.done_btn)
        dialog().apply { assertEquals(app.getString(R.string.str_naviagate_to_photos), message()) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(CodeActivity::class.java.name, started(o).component!!.className)
        assertNull(session().lookId)
    }

    @Test
    fun completed() {
        Run.fresh()
        // Needs no sign-in: back on the message screen starts the completed screen, which shows a
        // single text.
        val msg = Run.start(RequestConfirmMessage::class.java)
        msg.onBackPressed()
        val end = Run.next(msg) as CompletedActivity
        assertEquals(listOf("All done. Thank you!"), Run.texts(end))
    }

    @Test
    fun help() {
        signIn()
        val h = Run.start(HelpActivity::class.java)
        // The web view loads the contact link taken from the session.
        assertEquals("https://files.example/contact.html", shadowOf(h.findViewById<WebView>(R.id.rlWebView)).lastLoadedUrl)
        assertEquals("App Ver. 1.4.16", text(h, R.id.tvVersionName).trim())
        assertEquals("HELP", opens(h, R.id.tvWelcomeLink, ConfirmActivity::class.java).getStringExtra(parent))
        // Once converted no one more can be requested
        RealmService.updateObject(session()) { session().hasConverted = true }
        // A new instance is started so it reads hasConverted on creation.
        assertFalse(shown(Run.start(HelpActivity::class.java), R.id.tvWelcomeLink))
    }

    @Test
    fun faq() {
        signIn()
        val f = Run.start(FaqActivity::class.java)
        assertEquals("FAQ", text(f, R.id.toolbar_title))
        assertEquals("https://files.example/faq.html", shadowOf(f.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun menu() {
        signIn()
        val a = Run.start(LookerActivity::class.java)
        // The menu's buttons are looked up under this container.
        val menu = a.findViewById<View>(R.id.menu_container)
        assertFalse(shown(a, R.id.menu_wrapper))
        tap(a, R.id.menu_btn)
        assertTrue(shown(a, R.id.menu_wrapper))
        // Each close is followed by animate so the hide animation ends before visibility is
        // checked.
        tap(a, R.id.close_menu_btn); animate()
        assertFalse(shown(a, R.id.menu_wrapper))
        // Back closes an open menu, not the screen
        tap(a, R.id.menu_btn); a.onBackPressed(); animate()
        assertFalse(shown(a, R.id.menu_wrapper))
        assertFalse(a.isFinishing)
        val cont = opens(a, R.id.continue_btn, CapturePhotosActivity::class.java, menu)
        // Continue from the menu clears the task.
        assertTrue(cont.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        opens(a, R.id.faq_btn, FaqActivity::class.java, menu)
        opens(a, R.id.help_btn, HelpActivity::class.java, menu)
        // The menu is reopened before reminder, and tapping reminder closes it again.
        tap(a, R.id.menu_btn)
        opens(a, R.id.reminder_btn, LaterActivity::class.java, menu); animate()
        assertFalse(shown(a, R.id.menu_wrapper))
        menu.findViewById<View>(R.id.restart_btn).performClick()
        // The first restart dialog has a restart button of its own, the first of two steps.
        assertNotNull(dialog().findViewById<View>(R.id.restart_btn))
        // The menu is closed, so back leaves the screen
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun restart() {
        signIn()
        var photos = takeRequiredPhotos()
        // This look has four required groups, so one file is written for each.
        assertEquals(4, RealmService.getAllPhotos().size)
        var o = Run.start(OverviewActivity::class.java)
        // Delete the photos: the look stays, back to welcome
        tap(o, R.id.restart_btn)
        // Deleting photos removes the rows and the files, keeps the look, starts Welcome and
        // finishes the overview.
        dialog().findViewById<View>(R.id.delete_photos_btn)!!.performClick()
        assertEquals(WelcomeActivity::class.java.name, started(o).component!!.className)
        assertTrue(o.isFinishing)
        assertEquals(0, RealmService.getAllPhotos().size)
        assertTrue(photos.none { it.exists() })
        assertEquals(lookId, session().lookId)
        // Cancel: nothing changes
        o = Run.start(OverviewActivity::class.java)
        tap(o, R.id.restart_btn)
        val d = dialog()
        // Cancel only dismisses the dialog.
        d.findViewById<View>(R.id.cancel_btn)!!.performClick()
        assertFalse(d.isShowing)
        // Restart, once confirmed: all wiped, back to code entry
        photos = takeRequiredPhotos()
        // The base URL stored at sign-in is still present before restart.
        assertEquals("https://us.looks.example", PreferenceUtils(o).getStringFromPreference("baseUrl", ""))
        tap(o, R.id.restart_btn)
        // Restart takes two steps: the restart button in the first dialog, then yes in a second
        // dialog.
        dialog().findViewById<View>(R.id.restart_btn)!!.performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val code = started(o)
        assertEquals(CodeActivity::class.java.name, code.component!!.className)
        // Code entry is started with a clear-task flag; the look id, the photo files and the
        // stored base URL are all gone.
        assertTrue(code.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(session().lookId)
        assertTrue(photos.none { it.exists() })
        assertEquals("", PreferenceUtils(o).getStringFromPreference("baseUrl", ""))
    }

    @Test
    fun lookerForm() {
        Run.fresh()
        var a = Run.start(LookerActivity::class.java)
        // A fresh form with no edits passes validation and shows the confirmation.
        tap(a, R.id.confirm_btn)
        assertTrue(shown(a, R.id.confirmation_wrapper))
        // A blank field: every one is required
        a = Run.start(LookerActivity::class.java)
        // Whitespace alone counts as blank.
        a.findViewById<EditText>(R.id.zip).setText("  ")
        tap(a, R.id.confirm_btn)
        assertEquals("All fields are required.", dialog().message())
        assertFalse(shown(a, R.id.confirmation_wrapper))
        // Support call: asks for the phone permission; refused, no call; granted, the call
        tap(a, R.id.support_number)
        assertArrayEquals(arrayOf(Manifest.permission.CALL_PHONE), shadowOf(a).lastRequestedPermission.requestedPermissions)
        // The denied result is delivered by hand, since Robolectric shows no permission prompt.
        a.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CALL_PHONE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permission denied.", ShadowToast.getTextOfLatestToast())
        // Robolectric records the permission request as a started activity; once it is read
        // nothing else is left, so no call was started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).nextStartedActivity.action)
        assertNull(shadowOf(a).nextStartedActivity)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        tap(a, R.id.support_number)
        // With the permission granted, the tap starts ACTION_CALL at once with a tel: URI.
        val call = started(a)
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:5550100000", call.dataString)
    }

    @Test
    fun browser() {
        Run.fresh()
        val b = Run.start(BrowserActivity::class.java,
            Intent(app, BrowserActivity::class.java).putExtra("URL", "https://files.example/terms.html"))
        // The URL extra is loaded unchanged into the web view.
        assertEquals("https://files.example/terms.html", shadowOf(b.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }
}
