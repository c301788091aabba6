/*
 * Gathers app-wide helpers for authentication, dialogs, navigation, keyboard and density, photo
 * files and thumbnails, location tags, uploads, reminders and rotating facts. Authentication runs
 * as a chain: authenticate reads the Branch key from manifest metadata and launches
 * AuthenticateCoroutine, which calls saveAuthentication, which asks populateSessionWithLook to
 * fetch the region file and then the look through FetchLookForSession. A look with status
 * "Servicing" fills the session, and SaveSessionOnValidLook stores it; any other outcome shows the
 * invalid-code dialog. The small classes after the object are the listeners and callbacks that
 * these methods hand to dialogs, views, ApiService and RealmService.
 */
package com.soltavo.you.services

import android.Manifest
import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Matrix
import android.location.Location
import android.media.ExifInterface
import android.media.ThumbnailUtils
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.soltavo.you.App
import com.soltavo.you.BuildConfig
import com.soltavo.you.R
import com.soltavo.you.VideoRequestHandler
import com.soltavo.you.enums.IntentName
import com.soltavo.you.extensions.JobSchedulerService
import com.soltavo.you.interfaces.AuthenticatingListener
import com.soltavo.you.models.BranchLinkData
import com.soltavo.you.models.Look
import com.soltavo.you.models.Photo
import com.soltavo.you.models.PhotoGroup
import com.soltavo.you.models.Session
import com.soltavo.you.ui.CameraActivity
import com.soltavo.you.ui.CapturePhotosActivity
import com.soltavo.you.ui.CodeActivity
import com.soltavo.you.ui.RequestConfirmMessage
import com.soltavo.you.ui.WelcomeActivity
import com.soltavo.you.ui.base.BaseActivity
import com.soltavo.you.utils.PreferenceUtils
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The cached Picasso instance is the object's only mutable state. Everything else is read and
 * written through RealmService, ApiService, preferences or the given activity.
 */
object AppService {
    // One reminder at a time: scheduling replaces it, clearing cancels it.
    private const val REMINDER_JOB_ID = 1

    // Built on first use, with the handler for "video:" thumbnails.
    private var picasso: Picasso? = null

    /**
     * Public so that ShowRandomFact, which lives outside the object, can pick an entry on each
     * timer tick.
     */
    val factArray = arrayOf(
        "Photos taken in daylight show the most detail.",
        "Holding the phone steady for a moment gives a sharper photo.",
        "Each photo is tagged with the place it was taken.",
        "You can add a note to any photo before you submit."
    )

    //region Authentication

    /**
     * Looks the code up with Branch and, when it names a look, saves it. Runs on the main thread
     * because the listener builds dialogs.
     */
    fun authenticate(activity: Activity, code: String, listener: AuthenticatingListener) {
        // A holder that the coroutine fills with the Branch result. authenticate itself never
        // reads it after launching.
        val data = Ref.ObjectRef<BranchLinkData?>()
        // Production builds query Branch in live mode and all other builds in test mode.
        val isBranchLiveMode = BuildConfig.IS_PRODUCTION
        // The key comes from the application's manifest metadata. With no metadata bundle the key
        // is null and is still passed on.
        val branchKey = activity.packageManager
            .getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("io.branch.sdk.BranchKey")
        // This is the same session object that FetchLookForSession later populates and
        // SaveSessionOnValidLook stores.
        val sessionMutable = RealmService.getSession(false)
        CoroutineScope(Dispatchers.Main).launch {
            AuthenticateCoroutine(data, activity, isBranchLiveMode, branchKey, code, listener, sessionMutable).run()
        }
    }

    fun saveAuthentication(activity: Activity, listener: AuthenticatingListener, region: String?, lookId: String?,
                           token: String?, sessionMutable: Session) {
        // The token is handed to ApiService before any region or look request in this chain is
        // made.
        ApiService.setToken(token)
        // A missing look id or token becomes an empty string. AuthenticateCoroutine comes here
        // only when at least one of them is non-empty, so a token with no look id fetches the look
        // with id "".
        populateSessionWithLook(activity, region, lookId ?: "", sessionMutable, token ?: "",
            SaveSessionOnValidLook(activity, sessionMutable, listener), HandleInvalidLook(activity))
    }

    /**
     * The region's base URL is stored first, then the look is fetched from it.
     */
    fun populateSessionWithLook(activity: Activity, region: String?, lookId: String, currentSession: Session, token: String,
                                validHandler: () -> Unit, invalidHandler: () -> Unit) {
        // FetchLookForSession runs as the follow-up of retrieveJsonFile and passes validHandler
        // and invalidHandler through unchanged.
        ApiService.retrieveJsonFile(activity, region,
            FetchLookForSession(activity, lookId, currentSession, token, validHandler, invalidHandler))
    }

    fun handleInvalidCode(activity: Activity) {
        // OK dismisses the dialog and clears the back stack down to CodeActivity, so the user
        // enters a code again.
        AlertDialog.Builder(activity)
            .setTitle(activity.resources.getString(R.string.str_error))
            .setMessage(activity.resources.getString(R.string.error_msg))
            .setPositiveButton(activity.resources.getString(R.string.str_ok), ReturnToCodeEntry(activity))
            .create().show()
    }

    fun handleCanceledCode(activity: Activity) {
        // Unlike handleInvalidCode, OK here only dismisses the dialog, and the user stays on the
        // current screen.
        AlertDialog.Builder(activity)
            .setTitle(activity.resources.getString(R.string.str_error))
            .setMessage(activity.resources.getString(R.string.look_cancelled))
            .setPositiveButton(activity.resources.getString(R.string.str_ok), DismissDialog)
            .create().show()
    }

    //endregion

    //region Dialogs

    fun errorModal(activity: Activity, message: String) {
        // The caller supplies the message text. OK cancels the dialog through CancelDialog.
        AlertDialog.Builder(activity)
            .setTitle(activity.resources.getString(R.string.str_error))
            .setMessage(message)
            .setPositiveButton(activity.resources.getString(R.string.str_ok), CancelDialog)
            .create().show()
    }

    fun restartModal(activity: Activity) {
        // Cancel closes the dialog. OK calls restart, which wipes the stored data and preferences.
        AlertDialog.Builder(activity)
            .setTitle(activity.resources.getString(R.string.str_go_again))
            .setMessage(activity.resources.getString(R.string.str_naviagate_to_photos))
            .setNegativeButton(activity.resources.getString(R.string.str_cancel), CancelDialog)
            .setPositiveButton(activity.resources.getString(R.string.str_ok), RestartOnConfirm(activity))
            .create().show()
    }

    /**
     * Delete the photos, start over, or cancel.
     */
    fun showResetAlertDialog(activity: Activity) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_reset, null)
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        // The dialog has no builder buttons; each button's listener keeps the dialog so that it
        // can close it itself.
        view.findViewById<View>(R.id.delete_photos_btn).setOnClickListener(DeletePhotosAndWelcome(dialog, activity))
        view.findViewById<View>(R.id.restart_btn).setOnClickListener(OpenRestartModal(dialog, activity))
        view.findViewById<View>(R.id.cancel_btn).setOnClickListener(CloseResetDialog(dialog))
        dialog.show()
    }

    fun showRequestConfirmAlertDialog(activity: Activity) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_request_confirm, null)
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        // The only button dismisses the dialog, finishes this activity and opens
        // RequestConfirmMessage.
        view.findViewById<View>(R.id.ok_btn).setOnClickListener(OpenRequestConfirmMessage(dialog, activity))
        dialog.show()
    }

    /**
     * Only asks; deleteSuccess does the deleting when the user says yes.
     */
    fun handleDeletePhoto(activity: Activity, photoId: String, deleteSuccess: () -> Unit = DoNothing) {
        // The photo is read again by id, so a photo deleted in the meantime takes the error
        // branch.
        val photo = RealmService.getPhoto(photoId)
        // Lazy, so the group name is read only when the confirm message is built. A group named
        // Kitchen asks "Delete this photo of Kitchen?", and a photo with no group falls back to
        // "this area".
        val groupName by lazy(PhotoGroupName(photo))
        if (photo != null) {
            // Yes runs deleteSuccess and then cancels; No only cancels. With the default
            // DoNothing, the dialog deletes nothing itself.
            AlertDialog.Builder(activity)
                .setTitle(activity.resources.getString(R.string.str_confirm))
                .setMessage("Delete this photo of ${groupName ?: "this area"}?")
                .setNegativeButton(activity.resources.getString(R.string.str_no), CancelDialog)
                .setPositiveButton(activity.resources.getString(R.string.str_yes), ConfirmDeletePhoto(deleteSuccess))
                .create().show()
        } else {
            // The photo is already gone.
            AlertDialog.Builder(activity)
                .setTitle(activity.resources.getString(R.string.str_error))
                .setPositiveButton(activity.resources.getString(R.string.str_ok), CancelDialog)
                .create().show()
        }
    }

    //endregion

    //region Navigation

    /**
     * Wipes the stored look, photos and saved preferences, then starts again at code entry.
     */
    fun restart(activity: Activity) {
        // A BaseActivity is passed into deleteAllData; other activities use the overload that
        // takes no arguments. Data and preferences are cleared before CodeActivity starts.
        if (activity is BaseActivity) RealmService.deleteAllData(activity) else RealmService.deleteAllData()
        PreferenceUtils(activity).clear()
        transitionAndClearBackStack(activity, CodeActivity::class.java)
    }

    // The back stack is cleared, so cls becomes the only screen.
    fun transitionAndClearBackStack(activity: Activity, cls: Class<out Activity>) {
        val intent = Intent(activity, cls)
        // NEW_TASK together with CLEAR_TASK finishes every activity in the task before cls starts.
        // CLEAR_TASK has no effect without NEW_TASK.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
    }

    /**
     * From CapturePhotosActivity the camera is opened for a result. PREVIOUS_ACTIVITY tells the
     * camera how to report a retake.
     */
    fun showCameraForArea(activity: Activity, photoGroup: PhotoGroup, retakePhotoId: String? = null) {
        val intent = Intent(activity, CameraActivity::class.java)
        // Only the group's id travels in the intent; CameraActivity loads the group again from
        // RealmService.
        intent.putExtra(IntentName.PHOTO_GROUP_ID.toString(), photoGroup.id)
        if (retakePhotoId != null) intent.putExtra(IntentName.RETAKE_PHOTO_ID.toString(), retakePhotoId)
        // From CameraActivity the tag is always CAMERA_ACTIVITY, even with a retake id. From
        // elsewhere, a retake id gives RETAKE_PARENT_ACTIVITY and no retake id gives
        // CAPTURE_PHOTO_ACTIVITY.
        val previousActivity = when {
            activity is CameraActivity -> IntentName.CAMERA_ACTIVITY
            retakePhotoId != null -> IntentName.RETAKE_PARENT_ACTIVITY
            else -> IntentName.CAPTURE_PHOTO_ACTIVITY
        }
        intent.putExtra(IntentName.PREVIOUS_ACTIVITY.toString(), previousActivity.toString())
        // A result is expected only here. CameraActivity.proceed answers with a GO_TO_REVIEW or
        // SHOW_SECONDARY extra.
        if (activity is CapturePhotosActivity) activity.startActivityForResult(intent, 1)
        else activity.startActivity(intent)
    }

    //endregion

    //region Keyboard and sizes

    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // When nothing has focus, a new unattached View supplies the token in place of
        // currentFocus.
        imm.hideSoftInputFromWindow((activity.currentFocus ?: View(activity)).windowToken, 0)
    }

    fun showKeyboard(activity: Activity, editText: EditText) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Focus comes first, because showSoftInput acts on the view that holds input focus.
        editText.requestFocus()
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    // dpToPx and pxToDp undo each other through the screen density.
    fun dpToPx(dp: Int): Float {
        // Uses the system resources, so the density is the whole screen's. At density 2.0, 16 dp
        // gives 32.0 px.
        return dp * Resources.getSystem().displayMetrics.density
    }

    /**
     * The division is truncated toward zero, so at density 2.0 both 32 px and 33 px give 16 dp.
     */
    fun pxToDp(px: Int): Int {
        return (px / Resources.getSystem().displayMetrics.density).toInt()
    }

    //endregion

    //region Photos

    fun hasCompletedPrimaryPhotos(): Boolean {
        // An empty list counts as complete, because all returns true when there is nothing to
        // check.
        return RealmService.listPrimaryPhotoGroups().all { it.isCompleted }
    }

    fun hasCompletedSecondaryPhotos(): Boolean {
        return RealmService.listSecondaryPhotoGroups().all { it.isCompleted }
    }

    fun hasCompletedAllPhotos(): Boolean {
        // Both group lists are read fresh from RealmService on every call.
        return hasCompletedPrimaryPhotos() && hasCompletedSecondaryPhotos()
    }

    /**
     * Only a stored photo can be deleted, and never the last photo of a required group, which
     * would leave that group incomplete (retake replaces it instead).
     */
    fun canDeleteCardPhoto(photo: Photo?): Boolean {
        if (photo == null) return false
        val pg = photo.pg
        // In a required group with two photos, either photo can be deleted; with only one photo it
        // can't. A photo with no group can always be deleted.
        return pg == null || !pg.isRequired || pg.photos.size > 1
    }

    // Bare file names, joined with the app's "imageDir" folder by the callers.
    fun createFileName(photoGroup: PhotoGroup?): String {
        // A random UUID keeps names unique even within one group: group id pg1 gives pg1_ followed
        // by the UUID and .jpg. Without a group the prefix is "photo".
        return "${photoGroup?.id ?: "photo"}_${UUID.randomUUID()}.jpg"
    }

    fun createVideoFileName(photoGroup: PhotoGroup?): String {
        return "${photoGroup?.id ?: "video"}_${UUID.randomUUID()}.mp4"
    }

    // The thumbnail lies beside its photo, e.g. thumb_a.jpg for a.jpg.
    private fun thumbFile(path: String): File {
        val file = File(path)
        return File(file.parent, "thumb_" + file.name)
    }

    /**
     * Writes the bitmap turned by matrix as the photo, and a small copy as its thumbnail, to the
     * app's "imageDir" folder, then stores the photo's new path.
     */
    fun saveThumbAndPhoto(context: Context, bitmap: Bitmap, matrix: Matrix, path: String, photo: Photo, data: ByteArray) {
        // path is the bare name from createFileName. getDir creates the imageDir folder if it
        // doesn't exist yet.
        val file = File(context.getDir("imageDir", Context.MODE_PRIVATE), path)
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // use closes the stream even when compress throws. The photo is written at quality 90 and
        // the thumbnail below at quality 80.
        FileOutputStream(file).use { rotated.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // extractThumbnail scales and centre-crops to exactly 200 by 200, so a photo that isn't
        // square loses its edges in the thumbnail.
        val thumb = ThumbnailUtils.extractThumbnail(rotated, 200, 200)
        FileOutputStream(thumbFile(file.absolutePath)).use { thumb.compress(Bitmap.CompressFormat.JPEG, 80, it) }

        // The stored path is absolute, so deleteThumbAndPhoto and thumbFile can find the thumbnail
        // beside the photo from it.
        photo.path = file.absolutePath
        RealmService.updatePhoto(photo)
    }

    // The recorder has already written the file; only its path is stored.
    fun saveVideoFile(dir: File, context: Context, filename: String, photo: Photo) {
        // No thumbnail file is written for a video; setImageViewPhotoThumbnail draws one from the
        // video itself.
        photo.path = File(dir, filename).absolutePath
        RealmService.updatePhoto(photo)
    }

    fun deleteThumbAndPhoto(photo: Photo) {
        // A retake leaves an empty path: nothing to remove.
        if (photo.path.isEmpty()) return
        // delete returns false for a missing file, and both results are ignored, so a missing
        // thumbnail doesn't stop the photo's removal.
        File(photo.path).delete()
        thumbFile(photo.path).delete()
    }

    fun setImageViewPhotoThumbnail(activity: Activity, path: String, imageView: ImageView, width: Int = 500, height: Int = 500) {
        // The first call builds the instance with the application context and caches it, so it
        // outlives the activity passed in.
        val p = picasso ?: Picasso.Builder(activity.applicationContext)
            .addRequestHandler(VideoRequestHandler())
            .build().also { picasso = it }
        // Videos go through VideoRequestHandler, which reads a still frame.
        val request = if (path.contains("mp4")) p.load(VideoRequestHandler.SCHEME_VIDEO + ":" + path) else p.load(File(path))
        // Picasso's centerCrop needs resize. Both sizes default to 500 px.
        request.resize(width, height).centerCrop().into(imageView)
    }

    /**
     * Writes the last known position into the JPEG's GPS tags, in place. Videos are left as
     * they are.
     */
    fun tagPhoto(filePath: String) {
        if (filePath.contains("mp4")) return
        // These are the coordinates StoreLocation last saved in App, not a fresh reading.
        val lat = App.appInstance.latitude
        val lon = App.appInstance.longitude
        // ExifInterface edits the file at filePath; saveAttributes rewrites that file and throws
        // IOException if it can't.
        val exif = ExifInterface(filePath)
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifRational(lat))
        // EXIF stores unsigned values, so the sign goes into the reference tag. For example,
        // -33.8675 is written as "33/1,52/1,3000/1000" with reference S.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, if (lat >= 0) "N" else "S")
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifRational(lon))
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, if (lon >= 0) "E" else "W")
        exif.saveAttributes()
    }

    // Degrees as EXIF's "d/1,m/1,s/1000", e.g. 51.5 gives "51/1,30/1,0/1000".
    private fun toExifRational(value: Double): String {
        val abs = Math.abs(value)
        val degrees = abs.toInt()
        // The fraction of a degree becomes whole minutes, and the rest becomes seconds in
        // thousandths. For 33.8675, 0.8675 × 60 = 52.05 gives 52 minutes, and 0.05 × 60000 gives
        // 3000.
        val minutes = ((abs - degrees) * 60).toInt()
        val millis = Math.round(((abs - degrees) * 60 - minutes) * 60000)
        return "$degrees/1,$minutes/1,$millis/1000"
    }

    // Needs the location permission; without it the stored position stays as it is.
    fun tagLocation(activity: Activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // lastLocation is asynchronous, so the new position reaches App only when the task
            // succeeds, after this method has returned.
            LocationServices.getFusedLocationProviderClient(activity).lastLocation.addOnSuccessListener(StoreLocation)
        }
    }

    // On the main thread, because RealmService is used from there only.
    fun uploadPhoto(context: Context, session: Session, photo: Photo) {
        CoroutineScope(Dispatchers.Main).launch {
            UploadPhotoCoroutine(context, session, photo).run()
        }
    }

    fun stripHtml(html: String): String {
        // Tags are dropped and entities decoded, which leaves plain text.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
    }

    //endregion

    //region Reminders and facts

    /**
     * Schedules JobSchedulerService for cal's time and stores the reminder in the session.
     */
    fun scheduleNotification(activity: Activity, session: Session, cal: Calendar) {
        // The delay is measured from now to cal: a reminder set one hour ahead gives 3,600,000 ms.
        val jobInfo = JobInfo.Builder(REMINDER_JOB_ID, ComponentName(activity, JobSchedulerService::class.java))
            .setMinimumLatency(cal.timeInMillis - System.currentTimeMillis())
            .build()
        activity.getSystemService(JobScheduler::class.java).schedule(jobInfo)
        RealmService.updateObject(session, StoreReminder(cal, session))
    }

    fun clearCurrentNotification(activity: Activity) {
        // Cancelling an id with no pending job does nothing, so this can run when no reminder is
        // set.
        activity.getSystemService(JobScheduler::class.java).cancel(REMINDER_JOB_ID)
        val session = RealmService.getSession()
        RealmService.updateObject(session, ClearReminder(session))
    }

    // Shows a new fact every five seconds, the first at once.
    fun randomFactsLoop(activity: Activity, factTextView: TextView) {
        // A daemon timer, so it doesn't keep the process alive. ShowRandomFact moves each update
        // onto the UI thread.
        Timer(true).schedule(ShowRandomFact(activity, factTextView), 0, 5000)
    }

    //endregion
}

// The listeners and coroutine bodies that the methods above hand on.

internal class AuthenticateCoroutine(
    private val data: Ref.ObjectRef<BranchLinkData?>,
    private val activity: Activity,
    private val isBranchLiveMode: Boolean,
    private val branchKey: String?,
    private val code: String,
    private val listener: AuthenticatingListener,
    private val sessionMutable: Session
    ) {
    /**
     * await suspends on the main dispatcher until Branch answers, so every listener call below
     * runs on the main thread.
     */
    suspend fun run() {
        val linkData = ApiService.retrieveBranchLinkData(activity, isBranchLiveMode, branchKey, code).await()
        // The result goes into the shared holder so the caller can read it after this suspends.
        data.element = linkData

        // A null result reports failure with true. A result with neither look id nor token reports
        // false. In both cases nothing is saved.
        if (data.element == null) {
            listener.lookFailed(true)
            listener.authenticationStopped()
            return
        } else if (TextUtils.isEmpty(data.element?.lookId) && TextUtils.isEmpty(data.element?.token)) {
            // Neither a look id nor a token was returned
            listener.lookFailed(false)
            listener.authenticationStopped()
            return
        }

        // Reached only when look id or token is non-empty. Region may still be null.
        AppService.saveAuthentication(activity, listener, data.element?.region, data.element?.lookId, data.element?.token, sessionMutable)
    }
}

internal class SaveSessionOnValidLook(
    private val activity: Activity,
    private val sessionMutable: Session,
    private val listener: AuthenticatingListener
    ) : Function0<Unit> {
    /**
     * Called from ApiService's look callback, whose thread isn't fixed in this file, so the work
     * is posted to the UI thread.
     */
    override fun invoke() {
        // The session is saved before the listener hears of success, and both run on the UI
        // thread.
        activity.runOnUiThread {
            RealmService.updateSession(sessionMutable)
            listener.lookSucceeded()
        }
    }

}

/**
 * Shows the invalid-code dialog, whose OK button returns to code entry.
 */
internal class HandleInvalidLook(private val activity: Activity) : Function0<Unit> {
    /**
     * Failure callback that hands off to invalid-code handling for this activity.
     */
    override fun invoke() {
        AppService.handleInvalidCode(activity)
    }

}

internal class FetchLookForSession(
    private val activity: Activity,
    private val lookId: String,
    private val currentSession: Session,
    private val token: String,
    private val validHandler: () -> Unit,
    private val invalidHandler: () -> Unit
    ) : Function0<Unit> {
    override fun invoke() {
        ApiService.retrieveLook(activity, lookId) { look: Look? ->
            if (look != null && look.status == "Servicing") {
                // populate fills the session in memory only; storing it is left to validHandler.
                currentSession.populate(token, look)
                validHandler()
            } else {
                invalidHandler()
            }
        }
    }
}

internal class ReturnToCodeEntry(private val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // Dismissing first keeps the dialog from staying attached while CodeActivity opens.
        AppService.transitionAndClearBackStack(activity, CodeActivity::class.java)
    }
}

internal object DismissDialog : DialogInterface.OnClickListener {
    /**
     * Uses dismiss rather than cancel, so no cancel listener fires.
     */
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}

internal object CancelDialog : DialogInterface.OnClickListener {
    /**
     * Uses cancel, not dismiss, so any cancel listener also runs.
     */
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.cancel()
}

internal class RestartOnConfirm(private val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Leaves the dialog open. Only AppService.restart is called.
        AppService.restart(activity)
    }
}

internal class DeletePhotosAndWelcome(
    private val dialog: AlertDialog,
    private val activity: Activity
    ) : View.OnClickListener {
    override fun onClick(view: View) {
        // Photos are deleted before leaving, so WelcomeActivity starts with none stored.
        RealmService.deleteAllPhotos()
        dialog.dismiss()
        // Only this activity leaves the stack and older screens stay, unlike restart, which clears
        // the whole task.
        activity.finish()
        activity.startActivity(Intent(activity, WelcomeActivity::class.java))
    }
}

internal class OpenRestartModal(
    private val dialog: AlertDialog,
    private val activity: Activity
    ) : View.OnClickListener {
    override fun onClick(view: View) {
        // Closes this dialog before opening the restart modal, so two never show together.
        dialog.dismiss()
        AppService.restartModal(activity)
    }
}

internal class CloseResetDialog(private val dialog: AlertDialog) : View.OnClickListener {
    /**
     * This button only closes the dialog and takes no further action.
     */
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}

internal class OpenRequestConfirmMessage(private val dialog: AlertDialog, private val activity: Activity) : View.OnClickListener {
    override fun onClick(view: View) {
        // Dismiss before finishing so the dialog isn't left attached. Starting after finish still
        // opens RequestConfirmMessage.
        dialog.dismiss()
        activity.finish()
        activity.startActivity(Intent(activity, RequestConfirmMessage::class.java))
    }
}

// No-op callback
internal object DoNothing : Function0<Unit> {
    /**
     * Does nothing, filling a required callback with no effect.
     */
    override fun invoke() { }
}

/**
 * Serves as the initializer for the lazy group name in handleDeletePhoto.
 */
internal class PhotoGroupName(private val photo: Photo?) :
    Function0<String?> {
    override fun invoke(): String? {
        // Null when either the photo or its pg is null.
        return photo?.pg?.name
    }
}

internal class ConfirmDeletePhoto(private val deleteSuccess: () -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The callback runs first, then cancel closes the dialog.
        deleteSuccess()
        dialog.cancel()
    }
}

internal object StoreLocation : OnSuccessListener<Location> {
    override fun onSuccess(location: Location?) {
        // The last known location can be null.
        if (location != null) {
            // With no location, the stored coordinates stay as they were.
            App.appInstance.setLatLong(location.latitude, location.longitude)
        }
    }
}

internal class UploadPhotoCoroutine(
    private val context: Context,
    private val session: Session,
    private val photo: Photo
    ) {
    suspend fun run() {
        // A look id is required. If it is null, this throws before any request.
        val lookId = session.lookId!!
        // A null signed-URL response ends the upload quietly, with no upload made and nothing
        // stored.
        val signedUrlResponse = ApiService.retrieveFileUploadUrlAsync(context, lookId, photo.getFullSizePhotoFileName()).await()
            ?: return
        // The response must carry a signed URL, or this line throws before the upload starts.
        val signedUrl = signedUrlResponse.signedUrl!!
        val success = ApiService.uploadPhotoAsync(signedUrl, photo.fullSizePhotoPath).await()

        // On a failed upload nothing is saved, so the photo keeps its previous URLs.
        if (success) {
            // The response's public url and its signed URL are both kept; the upload itself went
            // to the signed one.
            photo.url = signedUrlResponse.url
            photo.signedUrl = signedUrlResponse.signedUrl
            println("Temp Object AppService : " + photo.url)
            RealmService.updatePhoto(photo)
        }
    }
}

internal class StoreReminder(
    private val cal: Calendar,
    private val session: Session
    ) : Function0<Unit> {
    override fun invoke() {
        // Stored as epoch milliseconds taken from the calendar.
        session.reminder = cal.time.time
    }
}

internal class ClearReminder(private val session: Session) :
    Function0<Unit> {
    override fun invoke() {
        // Null is the cleared state. Scheduling sets it to a timestamp.
        session.reminder = null
    }
}

/**
 * Run on the timer thread by randomFactsLoop, once at the start and then every five seconds.
 */
class ShowRandomFact(
    private val activity: Activity,
    private val factTextView: TextView
    ) : TimerTask() {
    override fun run() {
        // The timer thread can't touch views, so the update is posted to the UI thread.
        activity.runOnUiThread {
            // factArray must be non-empty for nextInt.
            factTextView.text = AppService.factArray[Random().nextInt(AppService.factArray.size)]
        }
    }
}
