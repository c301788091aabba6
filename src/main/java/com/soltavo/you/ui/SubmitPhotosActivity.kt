/*
 * Runs a progress screen that uploads every stored photo that has no signed URL and then submits
 * the session, while animating thumbnails into a central circle. onCreate reads the media groups
 * from Realm and flattens them into photos. It builds up to ten thumbnail views, wires the buttons
 * and calls processSubmission. processSubmission places the thumbnails and starts the opening
 * animation, then uploads the photos one at a time in a main-thread coroutine, writing each signed
 * URL back to Realm. On success the session is flagged as submitted and beginClosingAnimation
 * moves to CompletedActivity; any failure shows the error views, whose retry button calls
 * processSubmission again on the same photosToUpload list.
 */
package com.soltavo.you.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator
import com.soltavo.you.R
import com.soltavo.you.models.MediaGroup
import com.soltavo.you.models.Photo
import com.soltavo.you.services.ApiService
import com.soltavo.you.services.AppService
import com.soltavo.you.services.RealmService
import com.soltavo.you.ui.base.BaseActivity
import com.soltavo.you.utils.PreferenceUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class SubmitPhotosActivity : BaseActivity() {

    private val TAG: String = "SUBMIT_PHOTOS_ACTIVITY"
    /**
     * Used both as the shared-preferences file name and as the boolean key written inside it by
     * saveInPreferences.
     */
    private val PREF_NAME = "yougolook-file"
    /**
     * Assigned in onCreate; saveInPreferences dereferences it with !!, so it must not run before
     * onCreate.
     */
    private var sharedPref: SharedPreferences? = null

    /**
     * Caps how many photos, counted by position, can get a thumbnail; video entries among them get
     * none, so fewer views may exist.
     */
    private var numberOfAnimatedPhotos: Int = 10
    /**
     * Indices here are the ones used by getImageHolder and getCircleAnimationScale, and every
     * animation loop walks this list.
     */
    private var imageViewArray = ArrayList<ImageView>()
    /**
     * Milliseconds each thumbnail takes to slide and scale, in both the opening and the closing
     * animation.
     */
    internal val slideDuration: Long = 250

    private var factWrapper: LinearLayout? = null
    lateinit var factText: TextView
    private lateinit var backBtn: ImageButton
    private lateinit var imagesContainer: RelativeLayout
    private lateinit var receivingCircle: RelativeLayout
    private lateinit var receivingIcon: ImageView
    /**
     * Set to true when the opening fade of the circle ends, and it gates progress-bar updates.
     * Nothing here resets it, so on a retry it is already true.
     */
    internal var isCircleInPlace: Boolean = false

    private lateinit var progressWrapper: RelativeLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView

    private lateinit var errorText: TextView
    private lateinit var errorButtonsWrapper: LinearLayout
    private lateinit var contactBtn: Button
    private lateinit var retryBtn: Button

    private var photos = arrayListOf<Photo>()
    /**
     * Holds the same Photo objects as photos, so fields set during upload are seen through both
     * lists.
     */
    private var photosToUpload = arrayListOf<Photo>()
    private var mediaGroups = arrayListOf<MediaGroup>()
    private lateinit var primaryMediaGroup: MediaGroup
    private var secondaryMediaGroup: MediaGroup? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_submitting_photos)

        sharedPref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

        // first() throws if Realm returns no media groups, so at least one must be stored before
        // this screen opens.
        mediaGroups = RealmService.listMediaGroups() as ArrayList<MediaGroup>

        // The first media group is the primary one
        primaryMediaGroup = mediaGroups.first()

        // Allow only one secondary media group
        if (mediaGroups.count() > 1) { secondaryMediaGroup = mediaGroups[1] }

        // Flattens media group, then photo group, then photo, keeping that order; this order
        // decides which photos fall within the first ten.
        for (mediaGroup in mediaGroups) {
            var photoGroups = mediaGroup.photoGroups
            for (photoGroup in photoGroups) {
                for (photo in photoGroup.photos) {
                    photos.add(photo)
                }
            }
        }


        for (photo in photos) {
            // A null or empty signedUrl marks a photo as not yet uploaded. Photos uploaded in an
            // earlier run are skipped here.
            if (TextUtils.isEmpty(photo.signedUrl)) {
                photosToUpload.add(photo)
            }
        }

        // Keeps the photos at indices 0 through 9, the same as take(10).
        val animatedPhotos = photos.filterIndexed { index, _ ->  index < this.numberOfAnimatedPhotos }
        for (photo in animatedPhotos) {
            // The check ignores case and matches "mp4" anywhere in the path, so a file such as
            // clip.MP4 gets no thumbnail.
            if (!photo.path.contains("mp4",true)) {
                imageViewArray.add(createImageView(photo.path))
            }
        }

        backBtn = findViewById(R.id.back_btn)
        imagesContainer = findViewById(R.id.images_container)
        receivingCircle = findViewById(R.id.receiving_circle)
        receivingIcon = findViewById(R.id.receiving_icon)

        progressWrapper = findViewById(R.id.progress_wrapper)
        progressBar = findViewById(R.id.progress_bar)
        progressText = findViewById(R.id.progress_text)

        errorText = findViewById(R.id.error_text)
        errorButtonsWrapper = findViewById(R.id.error_buttons_wrapper)
        contactBtn = findViewById(R.id.contact_btn)
        retryBtn = findViewById(R.id.retry_btn)

        // The circle starts at 75% size; beginOpeningAnimation grows it to full size, and retry
        // shrinks it back to this.
        receivingCircle.scaleX = 0.75F
        receivingCircle.scaleY = 0.75F


        for (image in imageViewArray) {
            imagesContainer.addView(image)
        }

        // With nothing to upload, the text keeps whatever the layout set.
        if (photosToUpload.size > 0) {
            progressText.text = "1 of ${photosToUpload.size}"
        }

        backBtn.setOnClickListener { onBackPressed() }
        contactBtn.setOnClickListener{
            val toast = Toast.makeText(this, "Contact Clicked", Toast.LENGTH_SHORT)
            toast.show()
        }

        // Hides the error views and shrinks the circle over 200 ms. After 250 ms, once that shrink
        // is done, it restores the submit icon and the thumbnails and runs the whole submission
        // again.
        retryBtn.setOnClickListener {
            backBtn.visibility = View.GONE
            errorText.visibility = View.GONE
            errorButtonsWrapper.visibility = View.GONE
            // Return the circle to it's initial size
            val returnCircleAnimation = AnimatorSet()
            returnCircleAnimation.playTogether(
                ObjectAnimator.ofFloat(receivingCircle, "scaleX", 1.0F, 0.75F),
                ObjectAnimator.ofFloat(receivingCircle, "scaleY", 1.0F, 0.75F))
            returnCircleAnimation.interpolator = DecelerateInterpolator()
            returnCircleAnimation.duration = 200
            returnCircleAnimation.start()

            // Upload the photos again
            Handler().postDelayed({
                receivingIcon.setImageResource(R.drawable.photo_submit_icon)
                setImageHolderVisibility(true)
                processSubmission()
            }, 250)

        }

        processSubmission()

    }


    /**
     * Builds an 80dp square thumbnail that is vertically centred; its horizontal position is set
     * later by initialPhotoOffset.
     */
    private fun createImageView(photoPath: String): ImageView {
        val imgView = ImageView(this)
        val layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        layoutParams.width = AppService.dpToPx(80).toInt()
        layoutParams.height = AppService.dpToPx(80).toInt()
        imgView.layoutParams = layoutParams
        AppService.setImageViewPhotoThumbnail(this, photoPath, imgView)
        return imgView
    }


    internal fun processSubmission() {
        val session = RealmService.getSession()


        // These stay at -1 and 0 when nothing is uploaded; they are read only inside the upload
        // loop, which then does not run.
        var photosCount = -1
        var photosPercent = 0.0

        // Calculate Progress Bar Percent
        if (photosToUpload.size > 0) {
            photosCount = photosToUpload.size
            // Example: 4 photos give 25.0 per photo, so after the second upload (i = 1) the bar
            // animates from 25 to 50.
            photosPercent = 100.0 / photosCount
        }

        // Position Photos and Start animation
        initialPhotoOffset()
        beginOpeningAnimation()


        // Runs on the main thread, and each await suspends rather than blocks, so the UI and
        // animations keep running while requests are in flight.
        CoroutineScope(Dispatchers.Main).async {

            if (photosToUpload.size > 0) {
                // Upload Photos if there are any to upload
                for ((i, photo) in photosToUpload.withIndex()) {
                    // Retrieve File Upload URL
                    val uploadUrlResponse = ApiService.retrieveFileUploadUrlAsync(this@SubmitPhotosActivity,session.lookId!!, photo.getFullSizePhotoFileName()).await()
                    // A failed step ends the coroutine here. Photos uploaded before it have
                    // already been saved with their signed URL, and saveInPreferences(false) at
                    // the end is not reached.
                    if (uploadUrlResponse == null) {
                        // Display Error
                        displayErrorText()
                        return@async
                    }

                    // Upload Photo to the signed URL
                    val uploadPhotoResponse = ApiService.uploadPhotoAsync(uploadUrlResponse.signedUrl!!, photo.fullSizePhotoPath).await()
                    if (!uploadPhotoResponse) {
                        // Display Error - Unable to upload photo
                        displayErrorText()
                        return@async
                    }

                    // These must be set before saveToRealm, which copies signedUrl onto the stored
                    // photo that has the same id.
                    photo.url = uploadUrlResponse.url
                    photo.signedUrl = uploadUrlResponse.signedUrl

                    // Signed URLs grant upload access, so only whether one is set is printed
                    println("Temp Object : ${if (photo.signedUrl.isNullOrEmpty()) "none" else "<redacted>"}")
                    println("SignedUrl : ${if (photosToUpload.get(i).signedUrl.isNullOrEmpty()) "none" else "<redacted>"}")


                    // Save Uploaded Photos SignedUrl to Realm
                    saveToRealm(photo)

                    // Progress Bar Animations
                    if (isCircleInPlace) {
                        // Only runs once the opening animation has finished. An upload that
                        // finishes earlier skips its step, and a later step starts from i *
                        // photosPercent, so the bar jumps.
                        val lastProgress = i * photosPercent
                        val nextProgress = (i+1) * photosPercent
                        progressText.text = "${i+1} of ${photosCount}"
                        val progressAnimator: ObjectAnimator = ObjectAnimator.ofInt(progressBar, "progress", lastProgress.toInt(), nextProgress.toInt())
                        progressAnimator.setDuration(500)
                        progressAnimator.setInterpolator(DecelerateInterpolator())
                        progressAnimator.start()
                    }
                }
            }


            Log.e("KIM", "Look ID : ${session.lookId}")

            // Submit Session Api
            val submitSessionResponse = ApiService.submitSessionAsync(this@SubmitPhotosActivity,session.lookId!!, primaryMediaGroup, secondaryMediaGroup).await()
            if (submitSessionResponse) {
                // The flag is set inside RealmService.updateObject, which is given the change as a
                // lambda.
                RealmService.updateObject(session) {
                    session.hasSubmitted = true
                }
                beginClosingAnimation()
            } else {
                // Display Error - Unable to submit session
                displayErrorText()
            }


            // Runs after both a successful and a failed submit, clearing the in-progress flag that
            // saveToRealm set.
            saveInPreferences(false)


        }

    }


    /**
     * Each thumbnail starts 150 ms after the previous one, the first at 500 ms. It slides to the
     * horizontal centre in dp and scales from 0.3 to a size that grows with its index. Example: a
     * 400dp-wide screen gives a centre of (400 - 80) / 2 = 160dp.
     */
    private fun beginOpeningAnimation() {
        val displayWidth = resources.displayMetrics.widthPixels
        val displayWidthDP = AppService.pxToDp(displayWidth)
        val centerCord = ((displayWidthDP - 80) / 2)

        var duration = 500.toLong()
        for ((i, _) in imageViewArray.withIndex()) {
            Handler().postDelayed({
                val scale = getCircleAnimationScale(i)
                ViewAnimator.animate(getImageHolder(i)).dp().translationX(centerCord.toFloat())
                    .andAnimate(getImageHolder(i)).scale(0.3F, scale).duration(slideDuration).start()
            }, duration)
            duration += 150
        }


        // 200 ms per thumbnail, e.g. 2000 ms for ten. When the circle finishes growing, the
        // thumbnails are hidden, the progress bar shows and the circle fades out, and the end of
        // that fade sets isCircleInPlace.
        val rotationLength = (200 * imageViewArray.size).toLong()
        val returnCircleAnimation = AnimatorSet()
        returnCircleAnimation.playTogether(
            ObjectAnimator.ofFloat(receivingCircle, "scaleX", 0.75F, 1.0F),
            ObjectAnimator.ofFloat(receivingCircle, "scaleY", 0.75F, 1.0F))
        returnCircleAnimation.interpolator = DecelerateInterpolator()
        returnCircleAnimation.duration = rotationLength
        returnCircleAnimation.start()


        Handler().postDelayed({
            progressWrapper.visibility = View.VISIBLE
            setImageHolderVisibility(false)
            ViewAnimator.animate(receivingCircle).alpha(1.0F, 0.0F).duration(500).onStop(AnimationListener.Stop{
                isCircleInPlace = true
            }).start()
        }, rotationLength)


    }

    /**
     * Resets the thumbnail scale and shows the completed icon. It fades the circle in and bounces
     * it from 1.0 to 1.1 to 0.9 and back to 1.0. After that it shrinks the circle and sends the
     * thumbnails off to the right one by one, then opens CompletedActivity.
     */
    internal fun beginClosingAnimation() {

        val returnCircleDuration = (imageViewArray.size * 200).toLong()
        // Screen width in dp plus one thumbnail width, so the thumbnails end fully off the right
        // edge.
        val logoRightCord = AppService.pxToDp(resources.displayMetrics.widthPixels) + 80
        // Show Completed Screen
        initialPhotoScale()
        receivingIcon.setImageResource(R.drawable.submit_complete_icon)

        ViewAnimator.animate(receivingCircle).alpha(0.0F, 1.0F).duration(300).onStop(AnimationListener.Stop{
            progressWrapper.visibility = View.GONE
        })
            .andAnimate(receivingCircle).scale(1.0F, 1.1F).duration(100)
            .thenAnimate(receivingCircle).scale(1.1F, 0.9F).duration(150)
            .thenAnimate(receivingCircle).scale(0.9F, 1.0F).duration(100).onStop(AnimationListener.Stop {

                setImageHolderVisibility(true)
                // Return the circle to it's initial size
                val returnCircleAnimation = AnimatorSet()
                returnCircleAnimation.playTogether(
                    ObjectAnimator.ofFloat(receivingCircle, "scaleX", 1.0F, 0.75F),
                    ObjectAnimator.ofFloat(receivingCircle, "scaleY", 1.0F, 0.75F))
                returnCircleAnimation.interpolator = DecelerateInterpolator()
                returnCircleAnimation.duration = returnCircleDuration
                returnCircleAnimation.start()

                var duration = 0.toLong()
                for ((i, _) in imageViewArray.withIndex()) {
                    Handler().postDelayed({
                        val scale = getCircleAnimationScale(i, true)
                        ViewAnimator.animate(getImageHolder(i)).dp().translationX(logoRightCord.toFloat())
                            .andAnimate(getImageHolder(i)).scale(scale, 0.3F).duration(slideDuration).start()
                    }, duration)
                    duration += 150
                }

                // Gives the last thumbnail time to finish: 150 ms per thumbnail plus 750 ms, e.g.
                // 2250 ms for ten, measured from when the bounce ends.
                val completeAnimationDuration = ((150 * imageViewArray.size) + 750).toLong()
                Handler().postDelayed({
                    AppService.transitionAndClearBackStack(this, CompletedActivity::class.java)
                }, completeAnimationDuration)

            })
            .start()

    }

    internal fun getImageHolder(index: Int): ImageView {
        return imageViewArray[index]
    }

    internal fun setImageHolderVisibility(isVisible: Boolean) {
        for (image in imageViewArray) {
            image.visibility = if (isVisible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Returns a scale between 1.0 and 1.7. Example with 4 thumbnails: growing, index 0 gives 1 +
     * 0.25 * 0.7 = 1.175 and index 3 gives 1.7. Shrinking, index 0 gives 1 + 0.75 * 0.7 = 1.525
     * and index 3 gives 1.0. It is only called from loops over imageViewArray, so imageCount is
     * never zero.
     */
    internal fun getCircleAnimationScale(index: Int, scaleDown: Boolean = false): Float {
        val imageCount = imageViewArray.size.toFloat()
        val rangeAmount = 0.7F
        val startScale = 1.0F

        return if (scaleDown) {
            val circleOrderScale: Float = (imageCount - index - 1.0F) / imageCount
            startScale + (circleOrderScale * rangeAmount)
        } else  {
            val circleOrderScale: Float = (index + 1.0F) / imageCount
            startScale + (circleOrderScale * rangeAmount)
        }
    }

    private fun initialPhotoOffset() {
        for (image in imageViewArray) {
            // -80dp matches the thumbnail width, so each thumbnail starts just off the left edge
            // before sliding in.
            image.x = AppService.dpToPx(-80)
        }
        initialPhotoScale()
    }

    private fun initialPhotoScale() {
        for (image in imageViewArray) {
            image.scaleX = 1.0F
            image.scaleY = 1.0F
        }
    }


    /**
     * Shows the error icon, the back button and the retry and contact buttons, fades the circle
     * back in and hides the progress bar when the fade ends.
     */
    internal fun displayErrorText() {
        receivingIcon.setImageResource(R.drawable.submit_error_icon)
        backBtn.visibility = View.VISIBLE
        errorText.visibility = View.VISIBLE
        errorButtonsWrapper.visibility = View.VISIBLE
        ViewAnimator.animate(receivingCircle).alpha(0.0F, 1.0F).duration(300).onStop(AnimationListener.Stop{
            progressWrapper.visibility = View.GONE
        }).start()
    }

    override fun onPause() {
        super.onPause()
        // Save that you were on this activity if user goes to background
        PreferenceUtils(this).saveString("LastActivity", javaClass.name)
    }


    /**
     * Matches stored photos by id, ignoring case, and copies only signedUrl, not url. It then
     * writes all media groups back to Realm and sets the in-progress flag, once for each uploaded
     * photo.
     */
    internal fun saveToRealm(photo: Photo) {
        // Compare Photos by id to find correct photo attribute(s) to replace
        for (mediaGroup in mediaGroups) {
            val photoGroups = mediaGroup.photoGroups
            for (photoGroup in photoGroups) {
                for (photoRealm in photoGroup.photos) {
                    if (photoRealm.id.equals(photo.id,true)) {
                        photoRealm.signedUrl = photo.signedUrl
                    }
                }
            }
        }

        // Save media group array to Realm
        RealmService.saveToRealm(mediaGroups)

        // Save Sharedpreference
        saveInPreferences(true)
    }

    internal fun saveInPreferences(uploadInProgress: Boolean) {
        val editor = sharedPref!!.edit()
        // The key is the file name itself; true while uploads are under way, false once the submit
        // call has returned.
        editor.putBoolean(PREF_NAME,uploadInProgress)
        editor.apply()
    }


}
