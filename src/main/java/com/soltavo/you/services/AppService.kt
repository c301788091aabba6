package com.soltavo.you.services

import android.Manifest
import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.ThumbnailUtils
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.soltavo.you.App
import com.soltavo.you.BuildConfig
import com.soltavo.you.R
import com.soltavo.you.VideoRequestHandler
import com.soltavo.you.enums.IntentName
import com.soltavo.you.extensions.JobSchedulerService
import com.soltavo.you.interfaces.AuthenticatingListener
import com.soltavo.you.models.BranchLinkData
import com.soltavo.you.models.Photo
import com.soltavo.you.models.PhotoGroup
import com.soltavo.you.models.Session
import com.soltavo.you.ui.CameraActivity
import com.soltavo.you.ui.CapturePhotosActivity
import com.soltavo.you.ui.CodeActivity
import com.soltavo.you.ui.base.BaseActivity
import com.soltavo.you.utils.PreferenceUtils
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.Timer
import java.util.UUID
import kotlin.jvm.internal.Ref

object AppService {
    // One reminder at a time: scheduling replaces it, clearing cancels it.
    private const val REMINDER_JOB_ID = 1

    // Built on first use, with the handler for "video:" thumbnails.
    private var picasso: Picasso? = null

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
        val data = Ref.ObjectRef<BranchLinkData?>()
        val isBranchLiveMode = BuildConfig.IS_PRODUCTION
        val branchKey = activity.packageManager
            .getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("io.branch.sdk.BranchKey")
        val sessionMutable = RealmService.getSession(false)
        CoroutineScope(Dispatchers.Main).launch {
            AppServiceAuthenticate1(data, activity, isBranchLiveMode, branchKey, code, listener, sessionMutable).run()
        }
    }

    fun saveAuthentication(activity: Activity, listener: AuthenticatingListener, region: String?, lookId: String?,
                           token: String?, sessionMutable: Session) {
        ApiService.setToken(token)
        populateSessionWithLook(activity, region, lookId ?: "", sessionMutable, token ?: "",
            AppServiceSaveAuthentication1(activity, sessionMutable, listener), AppServiceSaveAuthentication2(activity))
    }

    /**
     * The region's base URL is stored first, then the look is fetched from it.
     */
    fun populateSessionWithLook(activity: Activity, region: String?, lookId: String, currentSession: Session, token: String,
                                validHandler: () -> Unit, invalidHandler: () -> Unit) {
        ApiService.retrieveJsonFile(activity, region,
            AppServicePopulateSessionWithLook1(activity, lookId, currentSession, token, validHandler, invalidHandler))
    }

    fun handleInvalidCode(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(activity.resources.getString(R.string.str_error))
            .setMessage(activity.resources.getString(R.string.error_msg))
            .setPositiveButton(activity.resources.getString(R.string.str_ok), AppServiceHandleInvalidCode1(activity))
            .create().show()
    }

    fun handleCanceledCode(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(activity.resources.getString(R.string.str_error))
            .setMessage(activity.resources.getString(R.string.look_cancelled))
            .setPositiveButton(activity.resources.getString(R.string.str_ok), AppServiceHandleCanceledCode1)
            .create().show()
    }

    //endregion

    //region Dialogs

    fun errorModal(activity: Activity, message: String) {
        AlertDialog.Builder(activity)
            .setTitle(activity.resources.getString(R.string.str_error))
            .setMessage(message)
            .setPositiveButton(activity.resources.getString(R.string.str_ok), AppServiceErrorModal1)
            .create().show()
    }

    fun restartModal(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(activity.resources.getString(R.string.str_go_again))
            .setMessage(activity.resources.getString(R.string.str_naviagate_to_photos))
            .setNegativeButton(activity.resources.getString(R.string.str_cancel), AppServiceRestartModal1)
            .setPositiveButton(activity.resources.getString(R.string.str_ok), AppServiceRestartModal2(activity))
            .create().show()
    }

    /**
     * Delete the photos, start over, or cancel.
     */
    fun showResetAlertDialog(activity: Activity) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_reset, null)
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        view.findViewById<View>(R.id.delete_photos_btn).setOnClickListener(AppServiceShowResetAlertDialog1(dialog, activity))
        view.findViewById<View>(R.id.restart_btn).setOnClickListener(AppServiceShowResetAlertDialog2(dialog, activity))
        view.findViewById<View>(R.id.cancel_btn).setOnClickListener(AppServiceShowResetAlertDialog3(dialog))
        dialog.show()
    }

    fun showRequestConfirmAlertDialog(activity: Activity) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_request_confirm, null)
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        view.findViewById<View>(R.id.ok_btn).setOnClickListener(AppServiceShowRequestConfirmAlertDialog1(dialog, activity))
        dialog.show()
    }

    /**
     * Only asks; deleteSuccess does the deleting when the user says yes.
     */
    fun handleDeletePhoto(activity: Activity, photoId: String, deleteSuccess: () -> Unit = AppServiceHandleDeletePhoto1) {
        val photo = RealmService.getPhoto(photoId)
        val groupName by lazy(AppServiceHandleDeletePhoto2(photo))
        if (photo != null) {
            AlertDialog.Builder(activity)
                .setTitle(activity.resources.getString(R.string.str_confirm))
                .setMessage("Delete this photo of ${groupName ?: "this area"}?")
                .setNegativeButton(activity.resources.getString(R.string.str_no), AppServiceHandleDeletePhoto3)
                .setPositiveButton(activity.resources.getString(R.string.str_yes), AppServiceHandleDeletePhoto4(deleteSuccess))
                .create().show()
        } else {
            // The photo is already gone.
            AlertDialog.Builder(activity)
                .setTitle(activity.resources.getString(R.string.str_error))
                .setPositiveButton(activity.resources.getString(R.string.str_ok), AppServiceHandleDeletePhoto5)
                .create().show()
        }
    }

    //endregion

    //region Navigation

    /**
     * Wipes the stored look, photos and saved preferences, then starts again at code entry.
     */
    fun restart(activity: Activity) {
        if (activity is BaseActivity) RealmService.deleteAllData(activity) else RealmService.deleteAllData()
        PreferenceUtils(activity).clear()
        transitionAndClearBackStack(activity, CodeActivity::class.java)
    }

    // The back stack is cleared, so cls becomes the only screen.
    fun transitionAndClearBackStack(activity: Activity, cls: Class<out Activity>) {
        val intent = Intent(activity, cls)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
    }

    /**
     * From CapturePhotosActivity the camera is opened for a result. PREVIOUS_ACTIVITY tells the
     * camera how to report a retake.
     */
    fun showCameraForArea(activity: Activity, photoGroup: PhotoGroup, retakePhotoId: String? = null) {
        val intent = Intent(activity, CameraActivity::class.java)
        intent.putExtra(IntentName.PHOTO_GROUP_ID.toString(), photoGroup.id)
        if (retakePhotoId != null) intent.putExtra(IntentName.RETAKE_PHOTO_ID.toString(), retakePhotoId)
        val previousActivity = when {
            activity is CameraActivity -> IntentName.CAMERA_ACTIVITY
            retakePhotoId != null -> IntentName.RETAKE_PARENT_ACTIVITY
            else -> IntentName.CAPTURE_PHOTO_ACTIVITY
        }
        intent.putExtra(IntentName.PREVIOUS_ACTIVITY.toString(), previousActivity.toString())
        if (activity is CapturePhotosActivity) activity.startActivityForResult(intent, 1)
        else activity.startActivity(intent)
    }

    //endregion

    //region Keyboard and sizes

    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow((activity.currentFocus ?: View(activity)).windowToken, 0)
    }

    fun showKeyboard(activity: Activity, editText: EditText) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        editText.requestFocus()
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    // pxToDp and dpToPx undo each other through the screen density. As the callers use them,
    // pxToDp turns dp into pixels (pxToDp(80) sizes an 80 dp thumbnail) and dpToPx turns pixels
    // into dp (SubmitPhotosActivity animates its result with ViewAnimator's dp()).
    fun pxToDp(px: Int): Float {
        return px * Resources.getSystem().displayMetrics.density
    }

    fun dpToPx(dp: Int): Int {
        return (dp / Resources.getSystem().displayMetrics.density).toInt()
    }

    //endregion

    //region Photos

    fun hasCompletedPrimaryPhotos(): Boolean {
        return RealmService.listPrimaryPhotoGroups().all { it.isCompleted }
    }

    fun hasCompletedSecondaryPhotos(): Boolean {
        return RealmService.listSecondaryPhotoGroupss().all { it.isCompleted }
    }

    fun hasCompletedAllPhotos(): Boolean {
        return hasCompletedPrimaryPhotos() && hasCompletedSecondaryPhotos()
    }

    /**
     * Only a stored photo can be deleted, and never the last photo of a required group, which
     * would leave that group incomplete (retake replaces it instead).
     */
    fun canDeleteCardPhoto(photo: Photo?): Boolean {
        if (photo == null) return false
        val pg = photo.pg
        return pg == null || !pg.isRequired || pg.photos.size > 1
    }

    // Bare file names, joined with the app's "imageDir" folder by the callers.
    fun createFileName(photoGroup: PhotoGroup?): String {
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
        val file = File(context.getDir("imageDir", Context.MODE_PRIVATE), path)
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        FileOutputStream(file).use { rotated.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val thumb = ThumbnailUtils.extractThumbnail(rotated, 200, 200)
        FileOutputStream(thumbFile(file.absolutePath)).use { thumb.compress(Bitmap.CompressFormat.JPEG, 80, it) }

        photo.path = file.absolutePath
        RealmService.updatePhoto(photo)
    }

    // The recorder has already written the file; only its path is stored.
    fun saveVideoFile(dir: File, context: Context, filename: String, photo: Photo) {
        photo.path = File(dir, filename).absolutePath
        RealmService.updatePhoto(photo)
    }

    fun deleteThumbAndPhoto(photo: Photo) {
        // A retake leaves an empty path: nothing to remove.
        if (photo.path.isEmpty()) return
        File(photo.path).delete()
        thumbFile(photo.path).delete()
    }

    fun setImageViewPhotoThumbnail(activity: Activity, path: String, imageView: ImageView, width: Int = 500, height: Int = 500) {
        val p = picasso ?: Picasso.Builder(activity.applicationContext)
            .addRequestHandler(VideoRequestHandler())
            .build().also { picasso = it }
        // Videos go through VideoRequestHandler, which reads a still frame.
        val request = if (path.contains("mp4")) p.load(VideoRequestHandler.SCHEME_VIDEO + ":" + path) else p.load(File(path))
        request.resize(width, height).centerCrop().into(imageView)
    }

    /**
     * Writes the last known position into the JPEG's GPS tags, in place. Videos are left as
     * they are.
     */
    fun tagPhoto(filePath: String) {
        if (filePath.contains("mp4")) return
        val lat = App.appInstance.latitude
        val lon = App.appInstance.longitude
        val exif = ExifInterface(filePath)
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifRational(lat))
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, if (lat >= 0) "N" else "S")
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifRational(lon))
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, if (lon >= 0) "E" else "W")
        exif.saveAttributes()
    }

    // Degrees as EXIF's "d/1,m/1,s/1000", e.g. 51.5 gives "51/1,30/1,0/1000".
    private fun toExifRational(value: Double): String {
        val abs = Math.abs(value)
        val degrees = abs.toInt()
        val minutes = ((abs - degrees) * 60).toInt()
        val millis = Math.round(((abs - degrees) * 60 - minutes) * 60000)
        return "$degrees/1,$minutes/1,$millis/1000"
    }

    // Needs the location permission; without it the stored position stays as it is.
    fun tagLocation(activity: Activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.getFusedLocationProviderClient(activity).lastLocation.addOnSuccessListener(AppServiceTagLocation1)
        }
    }

    // On the main thread, because RealmService is used from there only.
    fun uploadPhoto(context: Context, session: Session, photo: Photo) {
        CoroutineScope(Dispatchers.Main).launch {
            AppServiceUploadPhoto1(context, session, photo).run()
        }
    }

    fun stripHtml(html: String): String {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
    }

    //endregion

    //region Reminders and facts

    /**
     * Schedules JobSchedulerService for cal's time and stores the reminder in the session.
     */
    fun scheduleNotification(activity: Activity, session: Session, cal: Calendar) {
        val jobInfo = JobInfo.Builder(REMINDER_JOB_ID, ComponentName(activity, JobSchedulerService::class.java))
            .setMinimumLatency(cal.timeInMillis - System.currentTimeMillis())
            .build()
        activity.getSystemService(JobScheduler::class.java).schedule(jobInfo)
        RealmService.updateObject(session, AppServiceScheduleNotification1(cal, session))
    }

    fun clearCurrentNotification(activity: Activity) {
        activity.getSystemService(JobScheduler::class.java).cancel(REMINDER_JOB_ID)
        val s = RealmService.getSession()
        RealmService.updateObject(s, AppServiceClearCurrentNotification1(s))
    }

    // Shows a new fact every five seconds, the first at once.
    fun randomFactsLoop(activity: Activity, factTextView: TextView) {
        Timer(true).schedule(AppServiceRandomFactsLoop1(activity, factTextView), 0, 5000)
    }

    //endregion
}
