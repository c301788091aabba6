/*
 * Wraps an internal camera view in a capture screen that takes still photos or timed videos and
 * files each result as a Photo record. A photo starts with the shutter click, goes through the
 * internal view's onPictureTaken callback, is decoded and rotated on a background thread, and is
 * saved on the UI thread. A video starts with the timed button, is capped by the photo group's max
 * or min length, and is saved and played back when its countdown finishes. Both paths read and
 * then clear the hosting CameraActivity's photoGroup, retakePhotoId and bytes, so a retake applies
 * to exactly one capture. Rotation callbacks record the device orientation used for photo rotation
 * and animate the controls.
 */
package com.soltavo.you.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaRecorder
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.github.florent37.viewanimator.ViewAnimator
import com.newrelic.agent.android.NewRelic
import com.soltavo.you.R
import com.soltavo.you.enums.IntentName
import com.soltavo.you.enums.RotationEnum
import com.soltavo.you.interfaces.CameraViewListener
import com.soltavo.you.interfaces.RotationListener
import com.soltavo.you.models.Photo
import com.soltavo.you.models.PhotoGroup
import com.soltavo.you.services.AppService
import com.soltavo.you.services.GlobalFunctionService
import com.soltavo.you.services.RealmService
import com.soltavo.you.ui.camera.TimedShutterButton

import java.io.File
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.uiThread

/**
 * Acts as the CameraViewListener and RotationListener for its host, so the activity drives start
 * and stop and feeds rotation changes in.
 */
class CameraView : FrameLayout, CameraViewListener, RotationListener  {
    private val TAG: String = "CAMERA_VIEW"

    lateinit internal var shutter: ImageButton
    private lateinit var flash: ImageView
    lateinit internal var internalCameraView: com.soltavo.you.ui.camera.CameraView
    lateinit internal var progress: ProgressBar
    private lateinit var gradientPortrait: FrameLayout
    private lateinit var gradientLandscape: FrameLayout
    /**
     * Holds 0 (off), 1 (on) or 3 (auto); init overwrites this default with the mode stored in the
     * session.
     */
    private var currentFlashType: Int = 3

    lateinit internal var mTimedButton: TimedShutterButton
    lateinit internal var mCancelButton: TextView
    internal var timerText: TextView? = null
    internal var mCountDownTimer: CountDownTimer? = null

    /**
     * Cast at construction, so the view can only be inflated inside a CameraActivity; any other
     * context throws ClassCastException. The property initializer runs before each constructor
     * body, so init can already use it.
     */
    val cameraActivity: CameraActivity = context as CameraActivity
    /**
     * Set on each timed-button start and read again by the countdown's onFinish, which must not
     * run before a recording has begun.
     */
    lateinit internal var directory: File
    private lateinit var file: File
    lateinit internal var pathName: String
    private var mSensorOrientation: Int = 0
    /**
     * Updated by handleViewRotation(RotationEnum) and read off the UI thread when a photo is
     * decoded, to pick the rotation applied to the bitmap.
     */
    internal var actualOrientation: RotationEnum = RotationEnum.R_0
    private var pg: PhotoGroup? = null
    private var mMediaRecorder: MediaRecorder? = null
    private var mIsRecordingVideo: Boolean = false
    internal var isRecording: Boolean = false
    private var count: Int = 0

    constructor(context: Context) : super(context) {
        this.init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.init(context)
    }

    /**
     * Every constructor routes here, so the layout, the flash mode restored from the session and
     * all click handlers are set up however the view is created.
     */
    private fun init(context: Context) {
        View.inflate(context, R.layout.view_camera, this)

        internalCameraView = findViewById(R.id.camera)
        timerText = findViewById(R.id.timer_text_view)
        shutter = findViewById(R.id.shutter_btn)
        flash = findViewById(R.id.flash_btn)
        progress = findViewById(R.id.progress_bar)
        gradientPortrait = findViewById(R.id.gradient_portrait)
        gradientLandscape = findViewById(R.id.gradient_landscape)
        mTimedButton = findViewById(R.id.video_shutter)
        mCancelButton = findViewById(R.id.cancel)

        // Applies the persisted flash mode to the icon and the camera before the first capture,
        // and writes that same value back to the session.
        setFlash(RealmService.getSession().flashMode)

        internalCameraView.addCallback(object : com.soltavo.you.ui.camera.CameraView.Callback() {

            override fun onPictureTaken(cameraView: com.soltavo.you.ui.camera.CameraView, data: ByteArray?) {
                super.onPictureTaken(cameraView, data)
                if (data != null) {

                    // Copied into locals before the activity fields are cleared below, so the
                    // async work keeps the values that were current for this capture.
                    val photoGroup: PhotoGroup? = cameraActivity.photoGroup
                    val retakePhotoId: String? = cameraActivity.retakePhotoId

                    cameraActivity.bytes = null
                    cameraActivity.retakePhotoId = null
                    val photo: Photo?

                    if (retakePhotoId == null) {
                        // No retake pending: a new Photo is created in the current group. The
                        // group must be non-null here, or the call throws.
                        photo = RealmService.createPhoto(Photo(), photoGroup!!)
                    } else {
                        /**
                         * We had a photo we were retaking, need to delete the thumb and path to photo
                         */
                        RealmService.updatePhotoNote(retakePhotoId, null)
                        // The photo may not be found; it is then null, and the save step below is
                        // skipped while the bitmap is still recycled.
                        photo = RealmService.getPhoto(retakePhotoId)
                        if (photo != null) {
                            // delete local files that exists so we can change them
                            AppService.deleteThumbAndPhoto(photo)
                            // delete the existing paths
                            photo.path = ""
                            // Update our changes to local storage
                            RealmService.updatePhoto(photo)
                        }
                    }

                    cameraActivity.displayFlash()

                    // Re-enables the shutter 350 ms after the capture, so a burst of taps cannot
                    // queue several takePicture calls.
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            shutter.isEnabled = true
                        }
                    }, 350)
                    doAsync {

                        val bitmap: Bitmap? = BitmapFactory.decodeByteArray(data, 0, data.size)
                        val matrix = Matrix()

                        // Folds the two aliases before lookup: R_360 is treated as R_0 and
                        // R_NEG_90 as R_270, so compareRotation only sees the four base values.
                        val degrees: Float =  when (actualOrientation) {
                            RotationEnum.R_0 -> compareRotation(context, RotationEnum.R_0)
                            RotationEnum.R_90 -> compareRotation(context, RotationEnum.R_90)
                            RotationEnum.R_180 -> compareRotation(context, RotationEnum.R_180)
                            RotationEnum.R_270 -> compareRotation(context, RotationEnum.R_270)
                            RotationEnum.R_360 -> compareRotation(context, RotationEnum.R_0)
                            RotationEnum.R_NEG_90 -> compareRotation(context, RotationEnum.R_270)
                        }

                        // A zero result leaves the matrix as identity. The legacy table's 360f
                        // still passes this check and adds a full turn, which leaves the image's
                        // orientation unchanged.
                        if (degrees != 0f) matrix.postRotate(degrees)

                        uiThread {
                            // File naming and the save run on the UI thread, after decoding and
                            // the rotation lookup have finished in the background.
                            val path = AppService.createFileName(photoGroup)

                            photo?.let {
                                AppService.saveThumbAndPhoto(context, bitmap!!, matrix, path, it, data)
                            }

                            bitmap!!.recycle()

                            // Only a retake triggers follow-up. From RETAKE_PARENT_ACTIVITY it
                            // just reports the save; from CAMERA_ACTIVITY it also closes the
                            // screen through onBackPressed. A new photo stays on the camera.
                            when {
                                retakePhotoId != null -> {
                                    when {
                                        cameraActivity.previousActivity == IntentName.RETAKE_PARENT_ACTIVITY.toString() -> {
                                            GlobalFunctionService.photoHasSaved()
                                        }
                                        cameraActivity.previousActivity == IntentName.CAMERA_ACTIVITY.toString() -> {

                                            GlobalFunctionService.photoHasSaved()
                                            cameraActivity.onBackPressed()
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }

        })

        // Disabled until onPictureTaken re-enables it; if the callback never arrives with data,
        // the button stays disabled.
        shutter.setOnClickListener {
            shutter.isEnabled = false
            internalCameraView.takePicture()
        }

        // Aborts a recording without saving it: nothing here calls saveVideo or playVideo, unlike
        // the countdown's onFinish.
        mCancelButton.setOnClickListener {

            progress.visibility = View.VISIBLE
            mCancelButton.visibility = View.GONE

            mTimedButton.stopTicker()
            // no timer runs when the photo group sets neither a max nor a min length
            mCountDownTimer?.cancel()
            isRecording = false
            internalCameraView.stopRecording()

            // Stopping and then starting the internal view brings the preview back after the
            // recording is cut short.
            internalCameraView.stop()
            internalCameraView.start()


            if (timerText != null) {
                timerText!!.text = String.format("%d min, %d sec", 0, 0)
            }

            // Keeps the spinner visible for 300 ms while the camera restarts.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    progress.visibility = View.GONE
                }
            }, 300)
        }

        mTimedButton.setOnClickListener {
            // Ignores taps while a recording runs, so a second recording can't start on top of the
            // first.
            if (isRecording) return@setOnClickListener
            else {
                if (!isRecording) {
                    val cw = ContextWrapper(context)
                    // Videos are written to the app-private "imageDir" directory under a name made
                    // from the current photo group.
                    directory = cw.getDir("imageDir", Context.MODE_PRIVATE)
                    pathName = AppService.createVideoFileName(cameraActivity.photoGroup)
                    file = File(directory, pathName)
                    // With no photo group, the file name is prepared but no recording, timer or
                    // ticker starts.
                    if (cameraActivity.photoGroup != null) {
                        // Max takes precedence over min. With max 0 and min 15, the limit is 15 s.
                        // With both 0, the limit is 20 s.
                        var videoLength = 20
                        // Examples: max 30 records 30 s whatever min is; max 0 and min 15 records
                        // 15 s; max 0 and min 0 keeps the default 20 s. The countdown and the
                        // button's range always get the same value.
                        if (cameraActivity.photoGroup!!.max != 0) {
                            videoLength = cameraActivity.photoGroup!!.max
                            mTimedButton.setMinTime(0)
                            mTimedButton.setMaxTime(videoLength)
                            setTimer(videoLength, 0)
                        } else {
                            if (cameraActivity.photoGroup!!.min != 0) videoLength = cameraActivity.photoGroup!!.min
                            mTimedButton.setMinTime(0)
                            mTimedButton.setMaxTime(videoLength)
                            setTimer(videoLength, 0)
                        }

                        // Passes the device's natural orientation from
                        // initDeviceDefaultOrientation, not the current rotation.
                        internalCameraView.startRecording(0, videoLength, file, initDeviceDefaultOrientation(context))
                        mTimedButton.startTicker()

                        isRecording = true
                        mCancelButton.visibility = View.VISIBLE
                    }
                }
            }
        }

        // flash modes: 0 = off, 1 = on, 3 = auto
        flash.setOnClickListener {
            // Cycles off → on → auto → off. A stored mode outside 0, 1 and 3 matches no branch, so
            // the tap does nothing.
            when (currentFlashType) {
                0 -> setFlash(1)
                1 -> setFlash(3)
                3 -> setFlash(0)
            }
        }
    }

    /**
     * Failures are caught, printed and reported as a custom event with the exception's message;
     * they are not rethrown, so the caller can't tell the camera failed to start.
     */
    override fun startCamera() {
        try {
            internalCameraView.start()
        } catch (e: Exception) {
            e.printStackTrace()
            NewRelic.recordCustomEvent("Start_Camera", "Camera Crash", mutableMapOf<String, Any?>("catch_block" to e.localizedMessage))
        }

    }

    /**
     * Like startCamera, it swallows and reports failures rather than propagating them.
     */
    override fun stopCamera() {
        try {
            internalCameraView.stop()
        } catch (e: Exception) {
            e.printStackTrace()
            NewRelic.recordCustomEvent("Stop_Camera", "Camera Crash", mutableMapOf<String, Any?>("catch_block" to e.localizedMessage))
        }

    }

    /**
     * Persists the mode first, then updates the icon and the camera. An unknown value is still
     * saved to the session but leaves the icon, the field and the camera unchanged.
     */
    private fun setFlash(flashMode: Int) {
        val session = RealmService.getSession()
        RealmService.updateObject(session, { session.flashMode = flashMode })
        when (flashMode) {
            0 -> {
                currentFlashType = 0
                flash.imageResource = R.drawable.ic_flash_off_black_24dp
                internalCameraView.setFlash(0)
            }
            1 -> {
                currentFlashType = 1
                flash.imageResource = R.drawable.ic_flash_on_black_24dp
                internalCameraView.setFlash(1)
            }
            3 -> {
                currentFlashType = 3
                flash.imageResource = R.drawable.ic_flash_auto_black_24dp
                internalCameraView.setFlash(3)
            }
        }
    }

    /**
     * Rotates the flash and shutter buttons by a quarter turn between R_0 and R_90 over 500 ms,
     * then crossfades the two gradient overlays over 200 ms.
     */
    override fun handleViewRotation(changedToLandscape: Boolean) {

        val rotationFrom = if (changedToLandscape) RotationEnum.R_0 else RotationEnum.R_90
        val rotationTo = if (changedToLandscape) RotationEnum.R_90 else RotationEnum.R_0

        ViewAnimator
                .animate(flash)
                .rotation(rotationFrom.toFloat(), rotationTo.toFloat())
                .duration(500)
                .andAnimate(shutter)
                .rotation(rotationFrom.toFloat(), rotationTo.toFloat())
                .duration(500)
                .interpolator(OvershootInterpolator())
                .start()

        // The incoming gradient is made visible before its fade-in, and the outgoing one is hidden
        // only once the fade stops, so at least one gradient is always on screen.
        if (changedToLandscape) {
            gradientLandscape.visibility = View.VISIBLE
            ViewAnimator
                    .animate(gradientLandscape)
                    .alpha(0f, 1f)
                    .duration(200)
                    .andAnimate(gradientPortrait)
                    .alpha(1f, 0f)
                    .duration(200)
                    .onStop { gradientPortrait.visibility = View.GONE }
                    .start()
        } else {
            gradientPortrait.visibility = View.VISIBLE
            ViewAnimator
                    .animate(gradientLandscape)
                    .alpha(1f, 0f)
                    .duration(200)
                    .andAnimate(gradientPortrait)
                    .alpha(0f, 1f)
                    .duration(200)
                    .onStop { gradientLandscape.visibility = View.GONE }
                    .start()
        }
    }


    /**
     * Keeps the superclass behaviour and records the latest rotation for the next photo decode.
     */
    override fun handleViewRotation(rotation: RotationEnum) {
        super.handleViewRotation(rotation)
        actualOrientation = rotation
    }

    /**
     * Returns LANDSCAPE when the current rotation and configuration point to a device whose
     * natural orientation is landscape. Examples: ROTATION_0 with a landscape configuration gives
     * LANDSCAPE; ROTATION_90 with a portrait configuration gives LANDSCAPE; ROTATION_90 with a
     * landscape configuration gives PORTRAIT.
     */
    private fun initDeviceDefaultOrientation(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val orientation: Int
        val config = context.resources.configuration
        val rotation = windowManager.defaultDisplay.rotation
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation != Configuration.ORIENTATION_LANDSCAPE)) {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        } else {
            orientation = Configuration.ORIENTATION_PORTRAIT
        }
        return orientation
    }

    /**
     * Maps a device rotation to the degrees for the bitmap matrix, with one table for API levels
     * above 23 and another for the rest. Example: on API 26 at R_180 this returns 270f; on API 23
     * at R_180 it returns 180f. The context parameter is not read.
     */
    internal fun compareRotation(context: Context, rotation: RotationEnum): Float {
        var degrees: Float = 0f

        if (Build.VERSION.SDK_INT > 23) degrees = when (rotation) {
            RotationEnum.R_0 -> 90f
            RotationEnum.R_180 -> 270f
            RotationEnum.R_90 -> 90f
            RotationEnum.R_270 -> 90f
            else -> 0f
        }
        else degrees = when (rotation) {
            RotationEnum.R_0 -> 0f
            RotationEnum.R_90 -> 360f
            RotationEnum.R_180 -> 180f
            RotationEnum.R_270 -> 360f
            else -> 0f
        }

        return degrees
    }

    /**
     * Counts down maxtime seconds with a tick each second. Example: 75000 ms left shows "1 min, 15
     * sec", since the remaining seconds subtract the whole minutes' 60 s.
     */
    fun setTimer(maxtime: Int, mintime: Int) {

        mCountDownTimer = object : CountDownTimer((maxtime * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {

                if (timerText != null) {
                    timerText!!.text = String.format("%d min, %d sec",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(
                                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                            )
                    )
                }

            }

            // Finishing the countdown is what ends a normal recording: it stops the recorder and
            // camera, saves the file as a Photo, opens playback and flashes the screen. It relies
            // on directory and pathName set when the recording started.
            override fun onFinish() {

                if (timerText != null) {
                    // Shows the full length; callers here always pass mintime 0, so a 20 s limit
                    // displays "20seconds".
                    timerText!!.text = (maxtime - mintime).toString() + "seconds"

                }
                isRecording = false
                mCancelButton.visibility = View.GONE
                internalCameraView.stopRecording()
                internalCameraView.stop()

                saveVideo(directory, pathName)
                playVideo(directory, pathName)

                cameraActivity.displayFlash()

            }
        }.start()
    }


    /**
     * Opens the VideoPlay screen with the file's absolute path in the "video_uri" extra. An empty
     * name shows a toast instead.
     */
    fun playVideo(dir: File, path: String) {


        if (TextUtils.isEmpty(path)) {
            val toast = Toast.makeText(context, "Please enter a valid file path.", Toast.LENGTH_SHORT)
            toast.show()

        } else {
            val intent = Intent(context, VideoPlay::class.java)
            intent.putExtra("video_uri", dir.absolutePath + "/" + path)
            context.startActivity(intent)

        }
    }

    /**
     * Switches the capture mode by name: any groupKey containing "video" in any case, such as
     * "VideoGroup", shows the timed video button and hides the photo shutter.
     */
    fun setPhotoVideo(groupKey: String, pg: PhotoGroup) {
        this.pg = pg
        if (groupKey.contains("video", ignoreCase = true)) {
            shutter.visibility = View.GONE
            mTimedButton.visibility = View.VISIBLE

        } else {
            shutter.visibility = View.VISIBLE
            mTimedButton.visibility = View.GONE

        }
    }

    /**
     * Mirrors the photo callback's record handling: it consumes the activity's retake id and
     * bytes, then either creates a new Photo or clears the retaken one's note, files and path.
     * Without a retake, photoGroup must be non-null.
     */
    fun saveVideo(dir: File, filename: String) {
        val photoGroup: PhotoGroup? = cameraActivity.photoGroup
        val retakePhotoId: String? = cameraActivity.retakePhotoId

        cameraActivity.bytes = null
        cameraActivity.retakePhotoId = null
        val photo: Photo?

        if (retakePhotoId == null) {
            photo = RealmService.createPhoto(Photo(), photoGroup!!)
        } else {
            /**
             * We had a photo we were retaking, need to delete the thumb and path to photo
             */
            RealmService.updatePhotoNote(retakePhotoId, null)
            photo = RealmService.getPhoto(retakePhotoId)
            if (photo != null) {
                // delete local files that exists so we can change them
                AppService.deleteThumbAndPhoto(photo)
                // delete the existing paths
                photo.path = ""
                // Update our changes to local storage
                RealmService.updatePhoto(photo)
            }
        }

        // Runs only when a Photo record exists; a retake id with no stored photo leaves the video
        // file unregistered.
        photo?.let {
            AppService.saveVideoFile(dir, context, filename, photo)
        }
    }
}
