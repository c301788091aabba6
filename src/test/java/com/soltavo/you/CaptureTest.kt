/*
 * Robolectric tests that drive the photo and video capture screens end to end and then check both
 * the views and what RealmService stored. Each test signs in through Run, starts a screen, taps
 * the text a user would see, and advances the main looper so camera callbacks and image decoding
 * can post their results back. The helpers share one way of finding views: a depth-first walk of
 * the decor view tree, matched by shown text or by id. CameraDevice replaces the camera on the
 * class config, and its recorded repeating and still requests are asserted against. Group names,
 * required flags and video limits all come from the look loaded at sign-in.
 */
package com.soltavo.you

import android.app.Activity
import android.app.Instrumentation
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.camera2.CaptureRequest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import androidx.recyclerview.widget.RecyclerView
import com.soltavo.you.adapters.CardPagerAdapter
import com.soltavo.you.adapters.ReviewPhotosAdapter
import com.soltavo.you.enums.IntentName
import com.soltavo.you.models.Photo
import com.soltavo.you.models.PhotoGroup
import com.soltavo.you.services.AppService
import com.soltavo.you.services.RealmService
import com.soltavo.you.ui.CameraActivity
import com.soltavo.you.ui.CapturePhotosActivity
import com.soltavo.you.ui.ReviewPhotosActivity
import com.soltavo.you.ui.SubmitPhotosActivity
import com.soltavo.you.ui.VideoPlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Jobs 12-15: the capture gallery, taking photos, recording video, review; and the photo rules under them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraDevice.Session::class, CameraDevice.Planes::class])
class CaptureTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** A user signed in with HOME42: the look's session is stored. */
    private fun signedIn() {
        Run.fresh()
        Run.enterCode("HOME42")
        // The camera replacement is installed after sign-in, before any test opens a camera
        // screen.
        CameraDevice.install()
    }

    /** Advances the main looper's clock in steps, letting background work (decoding) post back. */
    private fun settle(ms: Long = 1000) = repeat((ms / 50).toInt()) {
        // Each step moves the clock by 50 ms, so the default of 1000 ms gives 20 steps and 1500
        // gives 30. The remainder is dropped, and a value under 50 runs no step at all. The 5 ms
        // sleep gives real background threads time to post before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }

    /**
     * This yields a lazy pre-order walk: a parent comes before its children, and children come in
     * index order. The first match is therefore the earliest one in the layout.
     */
    private fun views(v: View): Sequence<View> =
        sequenceOf(v) + if (v is ViewGroup) (0 until v.childCount).asSequence().flatMap { views(v.getChildAt(it)) } else emptySequence()

    /**
     * Only shown TextViews whose whole text equals t can match. With no match, first throws
     * NoSuchElementException.
     */
    private fun text(a: Activity, t: String): TextView =
        views(a.window.decorView).first { it is TextView && it.isShown && it.text.toString() == t } as TextView

    /** Taps the shown text [t] as a user does: the nearest view that takes clicks. */
    private fun tap(a: Activity, t: String) {
        var v: View = text(a, t)
        // A label often has no listener of its own, so the loop climbs to its parents until one
        // has a click listener. If no view up to the root has one, the cast of the root's parent
        // fails.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        // This 200 ms lets the click's posted work, such as dialogs or pager changes, run before
        // the caller asserts.
        settle(200)
    }

    /**
     * When more than one group has this name, the first one listed is returned.
     */
    private fun group(name: String): PhotoGroup = RealmService.listAllPhotoGroups().first { it.name == name }

    private fun file(p: Photo) = File(p.path)
    /**
     * The thumbnail sits next to the photo with the prefix added, so imageDir/abc.jpg gives
     * imageDir/thumb_abc.jpg.
     */
    private fun thumb(p: Photo) = File(file(p).parent, "thumb_" + file(p).name)

    /** A photo already taken for [name], its file in the app's imageDir. */
    private fun photo(name: String): Photo {
        // The record is created first because the file name is built from its id. The path is then
        // set and saved with updatePhoto.
        val p = RealmService.createPhoto(Photo(), group(name))
        p.path = File(app.getDir("imageDir", Context.MODE_PRIVATE), p.id + ".jpg").apply { writeBytes(CameraDevice.jpeg) }.path
        RealmService.updatePhoto(p)
        return p
    }

    /**
     * The cast throws if the latest dialog is not an AlertDialog, so call this only after
     * something has shown one.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Opens the camera from the intent the app sent, as Android does; the camera runs. */
    private fun camera(intent: Intent): CameraActivity {
        // setup() runs the activity through create, start and resume. The 300 ms settle then lets
        // the camera open and start its preview.
        val cam = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        settle(300)
        return cam
    }

    /** Taps the gallery area [name] on the capture screen; the camera opens for its result. */
    private fun cameraFor(capture: Activity, name: String): Pair<Intent, CameraActivity> {
        tap(capture, name)
        // The gallery must start the camera for a result with request code 1 and the tapped
        // group's id. takePhotos later sends the result back by hand using this same intent.
        val started = shadowOf(capture).nextStartedActivityForResult
        assertEquals(1, started.requestCode)
        assertEquals(group(name).id, started.intent.getStringExtra(IntentName.PHOTO_GROUP_ID.toString()))
        return started.intent to camera(started.intent)
    }

    private fun shoot(cam: Activity) {
        // After the shutter, 1500 ms covers the still capture, the JPEG write and the thumbnail.
        cam.findViewById<View>(R.id.shutter_btn).performClick()
        settle(1500)
    }

    private fun cards(root: View) = root.findViewById<ViewPager>(R.id.view_pager).adapter as CardPagerAdapter

    @Test
    fun captureGallery() {
        signedIn()
        val capture = Run.start(CapturePhotosActivity::class.java)
        val tutorial = capture.findViewById<View>(R.id.tutorial_container)
        assertEquals(View.VISIBLE, tutorial.visibility)
        // The tutorial pager on a first visit has three pages.
        assertEquals(3, tutorial.findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
        val shown = Run.texts(capture)
        assertTrue(shown.containsAll(listOf("Let's Start", "Exterior", "Interior",
            "Front of Home", "Back of Home", "Roof", "Walkaround Video")))
        // Secondary groups stay hidden until the interior tutorial is reached.
        assertFalse(shown.contains("Water Heater"))

        // The tutorial is shown once; the secondary groups come with the interior tutorial.
        val again = Run.start(CapturePhotosActivity::class.java)
        assertEquals(View.GONE, again.findViewById<View>(R.id.tutorial_container).visibility)
        tap(again, "Interior")
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.tutorial_container).visibility)
        assertTrue(Run.texts(again).containsAll(listOf("Continue", "Water Heater", "Electrical Panel", "Add a Room")))

        // "Other" area named -> a new group under Rooms, and the camera opens for it.
        tap(again, "Add a Room")
        assertTrue(Run.texts(again).containsAll(listOf("Kitchen", "Bathroom", "Other")))
        tap(again, "Other")
        settle(300)
        val ask = dialog()
        // The name goes into the first EditText of the dialog, and the positive button confirms
        // it.
        views(ask.window!!.decorView).filterIsInstance<EditText>().first().setText("Garage")
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(700)
        val started = shadowOf(again).nextStartedActivityForResult
        val garage = RealmService.getPhotoGroupById(started.intent.getStringExtra(IntentName.PHOTO_GROUP_ID.toString())!!)!!
        assertEquals(CameraActivity::class.java.name, started.intent.component!!.className)
        assertEquals("Garage", garage.name)
        // The new group hangs under Rooms through parentPgId, and RealmService counts it as
        // secondary.
        assertEquals(group("Rooms").id, garage.parentPgId)
        assertTrue(RealmService.isSecondaryPhotoGroup(garage.id))
    }

    @Test
    fun cardPagerNotesRetakeDelete() {
        signedIn()
        // Two photos in Roof give the pager two cards. The first card's counter reads position
        // over count, "1 / 2".
        val first = photo("Roof")
        val second = photo("Roof")
        val capture = Run.start(CapturePhotosActivity::class.java)
        tap(capture, "Roof")
        val pagerView = capture.findViewById<View>(R.id.card_pager_view)
        var cards = cards(pagerView)
        assertEquals(2, cards.count)
        var card = cards.viewList[0]
        assertEquals("1 / 2", card.findViewById<TextView>(R.id.item_count).text.toString())

        // Notes: the card turns to its note side; the saved note is stored with the photo.
        card.findViewById<View>(R.id.notes_btn).performClick()
        settle()
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.card_note).visibility)
        card.findViewById<EditText>(R.id.notes_edit_text).setText("Moss near the chimney")
        card.findViewById<View>(R.id.notes_save_btn).performClick()
        settle()
        assertEquals("Moss near the chimney", RealmService.getPhotoNote(first.id))
        assertEquals(View.GONE, card.findViewById<View>(R.id.card_note).visibility)

        // Retake: the camera opens for the photo's group with the photo to replace.
        card.findViewById<View>(R.id.retake_btn).performClick()
        // Retake starts the camera for a result. PREVIOUS_ACTIVITY marks it as coming from the
        // retake path, and the photo id names the one to replace.
        val retake = shadowOf(capture).nextStartedActivityForResult.intent
        assertEquals(group("Roof").id, retake.getStringExtra(IntentName.PHOTO_GROUP_ID.toString()))
        assertEquals(first.id, retake.getStringExtra(IntentName.RETAKE_PHOTO_ID.toString()))
        assertEquals(IntentName.RETAKE_PARENT_ACTIVITY.toString(), retake.getStringExtra(IntentName.PREVIOUS_ACTIVITY.toString()))
        settle()

        // Delete, confirmed: the photo and its file are gone from the group.
        tap(capture, "Roof")
        card = cards(pagerView).viewList[0]
        card.findViewById<View>(R.id.delete_btn).performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // Only the second photo is left, and the first one's file is deleted from disk.
        assertEquals(listOf(second.id), group("Roof").photos.map { it.id })
        assertFalse(file(first).exists())
        // After the delete, the pager wrapper is hidden.
        assertEquals(View.GONE, capture.findViewById<View>(R.id.view_pager_wrapper).visibility)
    }

    @Test
    fun takePhotos() {
        signedIn()
        val capture = Run.start(CapturePhotosActivity::class.java)
        val (frontIntent, cam) = cameraFor(capture, "Front of Home")
        assertEquals(IntentName.CAPTURE_PHOTO_ACTIVITY.toString(), frontIntent.getStringExtra(IntentName.PREVIOUS_ACTIVITY.toString()))

        // Flash taps cycle auto -> off -> on; the mode is kept in the session and sent to the device.
        assertEquals(3, RealmService.getSession().flashMode)
        cam.findViewById<View>(R.id.flash_btn).performClick()
        assertEquals(0, RealmService.getSession().flashMode)
        cam.findViewById<View>(R.id.flash_btn).performClick()
        assertEquals(1, RealmService.getSession().flashMode)
        // The newest repeating request already carries always-flash, so the preview uses the mode
        // before any shot.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, CameraDevice.repeating.last()[CaptureRequest.CONTROL_AE_MODE])

        // Shutter -> the device's JPEG -> a photo file and its thumbnail in the group.
        shoot(cam)
        // The single still request carries the same flash mode as the preview.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, CameraDevice.stills.single()[CaptureRequest.CONTROL_AE_MODE])
        val front = RealmService.getPhoto(group("Front of Home").photos.single().id)!!
        assertTrue(file(front).length() > 0 && thumb(front).length() > 0)
        // Photos are written to the app's private imageDir.
        assertEquals(app.getDir("imageDir", Context.MODE_PRIVATE), file(front).parentFile)

        // Retake from the camera's own gallery: the new frame replaces the photo, then that camera closes.
        cam.findViewById<View>(R.id.photos_btn).performClick()
        settle()
        // The camera's own gallery shows a retake button on the shown card. That retake starts a
        // plain activity, not one for a result.
        views(cam.window.decorView).first { it.id == R.id.retake_btn && it.isShown }.performClick()
        val retakeCam = camera(shadowOf(cam).nextStartedActivity)
        // The flash mode carries over to the new camera because it is read from the session.
        assertEquals(1, RealmService.getSession().flashMode)
        shoot(retakeCam)
        val retaken = group("Front of Home").photos.single()
        // A retake keeps the photo's id but gives it a new path. The old file is deleted and the
        // new one has its own thumbnail.
        assertEquals(front.id, retaken.id)
        assertNotEquals(front.path, retaken.path)
        assertFalse(file(front).exists())
        assertTrue(file(retaken).exists() && thumb(retaken).exists())
        assertTrue(retakeCam.isFinishing)

        // The last required exterior photo shows the milestone; going on returns to capture with its secondary groups.
        tap(cam, "Back of Home")
        shoot(cam)
        assertEquals(1, group("Back of Home").photos.size)
        assertEquals(View.VISIBLE, cam.findViewById<View>(R.id.accomplishment_container).visibility)
        assertTrue(Run.texts(cam).contains("The outside of your home is done!"))
        // The milestone is shown once Back of Home is filled, and the session records that it was
        // seen.
        assertTrue(RealmService.getSession().hasSeenPrimaryCompleted)
        cam.findViewById<View>(R.id.next_group_btn).performClick()
        assertTrue(cam.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(cam).resultCode)
        // The result is sent back to the capture screen by hand, using the intent and request code
        // from cameraFor.
        shadowOf(capture).receiveResult(frontIntent, shadowOf(cam).resultCode, shadowOf(cam).resultIntent)
        settle()
        assertTrue(Run.texts(capture).containsAll(listOf("Water Heater", "Electrical Panel")))
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun galleryCornerStaysOnScreen() {
        signedIn()
        val (_, cam) = cameraFor(Run.start(CapturePhotosActivity::class.java), "Roof")
        val metrics = cam.resources.displayMetrics
        // The gallery wrapper's x plus the screen width must equal 65 dp, within 1 px. At xxhdpi
        // the density is 3.0, so the sum must be 195 px ± 1.
        assertEquals(65 * metrics.density, metrics.widthPixels + cam.findViewById<View>(R.id.camera_gallery_wrapper).x, 1f)
    }

    @Test
    fun recordAndPlayVideo() {
        signedIn()
        val capture = Run.start(CapturePhotosActivity::class.java)
        val (_, cam) = cameraFor(capture, "Walkaround Video")
        // In a video group the still shutter is hidden and only the video shutter is used.
        assertEquals(View.GONE, cam.findViewById<View>(R.id.shutter_btn).visibility)
        // Frames at their own pace, so the ticker's 30 s animation does not fast-forward the clock.
        ShadowChoreographer.setPaused(true)
        cam.findViewById<View>(R.id.video_shutter).performClick()
        settle(300)
        // Recording: the session feeds the recorder as well as the preview, until the group's 30 s limit.
        assertEquals(2, CameraDevice.repeating.last().targets.size)
        assertEquals(View.VISIBLE, cam.findViewById<View>(R.id.cancel).visibility)
        settle(28000)
        // About 28.3 s have passed against the 30 s maximum, so the timer counts down to 2 seconds
        // left. Nothing is saved while recording is still running.
        assertEquals("0 min, 2 sec", cam.findViewById<TextView>(R.id.timer_text_view).text.toString())
        assertTrue(group("Walkaround Video").photos.isEmpty())
        // The further 2.5 s goes past the 30 s limit, so recording stops by itself and one .mp4 is
        // saved to imageDir.
        settle(2500)
        val video = group("Walkaround Video").photos.single()
        assertEquals(app.getDir("imageDir", Context.MODE_PRIVATE), file(video).parentFile)
        assertTrue(video.path.endsWith(".mp4"))

        // The saved video plays.
        val play = Run.next(cam) as VideoPlay
        assertEquals(video.path, shadowOf(play.findViewById<VideoView>(R.id.video_view)).videoPath)

        // The recording is over: back on the camera a new one starts; with no length set it stops at 20 s.
        assertEquals(View.GONE, cam.findViewById<View>(R.id.cancel).visibility)
        // Pausing and resuming the camera reopens its session, so a second recording can start.
        Instrumentation().run { callActivityOnPause(cam); callActivityOnResume(cam) }
        settle(300)
        // With min and max both 0, the next recording stops after 20 s. The 20 500 ms wait covers
        // that, which gives a second video.
        group("Walkaround Video").let { g -> RealmService.updateObject(g) { g.min = 0; g.max = 0 } }
        cam.findViewById<View>(R.id.video_shutter).performClick()
        settle(20500)
        assertEquals(2, group("Walkaround Video").photos.size)
    }

    @Test
    fun review() {
        signedIn()
        photo("Front of Home")
        val back = photo("Back of Home")
        val heater = photo("Water Heater")
        val heater2 = photo("Water Heater")
        // This photo has no file. The binding step below looks for the row whose path is empty.
        RealmService.createPhoto(Photo(), group("Electrical Panel"))
        val review = Run.start(ReviewPhotosActivity::class.java)
        // Opening the review screen marks photos as completed in the session.
        assertTrue(RealmService.getSession().completedPhotos)
        assertEquals(View.VISIBLE, review.findViewById<View>(R.id.tutorial_container).visibility)
        // Rows are grouped under their section headers in group order. Both Water Heater photos
        // get their own row.
        assertEquals(listOf("Standard Photos", "Front of Home", "Back of Home", "Interior Photos", "Water Heater", "Water Heater"),
            Run.texts(review).filter { it in listOf("Standard Photos", "Interior Photos", "Front of Home", "Back of Home", "Water Heater") })

        // A row holder reused for a photo with no file yet keeps no earlier picture.
        val list = review.findViewById<RecyclerView>(R.id.recycler_view)
        // Position 0 is the header row, so position 1 is the Front of Home photo. Its image has
        // loaded once the settle finishes.
        val holder = list.findViewHolderForAdapterPosition(1) as ReviewPhotosAdapter.PhotoViewHolder
        settle()
        assertNotNull(holder.itemImage.drawable)
        (list.adapter as ReviewPhotosAdapter).run { onBindViewHolder(holder, imageResList.indexOfFirst { it.photo?.path == "" }) }
        assertNull(holder.itemImage.drawable)

        // A photo opens the pager at its card; a note is saved from it.
        (text(review, "Back of Home").parent as View).findViewById<View>(R.id.item_image).performClick()
        settle()
        val pager = review.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(View.VISIBLE, review.findViewById<View>(R.id.view_pager_wrapper).visibility)
        // Cards follow photo order: Front of Home 0, then Back of Home 1.
        assertEquals(1, pager.currentItem)
        var card = cards(review.window.decorView).viewList[1]
        card.findViewById<View>(R.id.notes_btn).performClick()
        settle()
        card.findViewById<EditText>(R.id.notes_edit_text).setText("Gutter is loose")
        card.findViewById<View>(R.id.notes_save_btn).performClick()
        settle()
        assertEquals("Gutter is loose", RealmService.getPhotoNote(back.id))

        // Retake opens the camera for that photo.
        card.findViewById<View>(R.id.retake_btn).performClick()
        val retake = shadowOf(review).nextStartedActivity
        assertEquals(back.id, retake.getStringExtra(IntentName.RETAKE_PHOTO_ID.toString()))
        settle()

        // Delete, confirmed: the photo leaves its group and the list.
        (views(review.window.decorView).filter { it is TextView && it.isShown && it.text.toString() == "Water Heater" }.last().parent as View)
            .findViewById<View>(R.id.item_image).performClick()
        settle()
        // The last Water Heater row is heater2, the fourth photo created, so its card is at index
        // 3.
        card = cards(review.window.decorView).viewList[3]
        card.findViewById<View>(R.id.delete_btn).performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(listOf(heater.id), group("Water Heater").photos.map { it.id })
        assertNull(RealmService.getPhoto(heater2.id))
        // Only one Water Heater row is left in the list.
        assertEquals(1, Run.texts(review).count { it == "Water Heater" })

        // Submit asks first; OK goes on to the upload.
        review.findViewById<View>(R.id.submit_btn).performClick()
        assertTrue(views(dialog().window!!.decorView).any { it is TextView && it.text.toString() == "Submit your photos now?" })
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(100)
        // The confirm dialog must be accepted before the upload screen starts.
        assertEquals(SubmitPhotosActivity::class.java.name, shadowOf(review).nextStartedActivity.component!!.className)
    }

    @Test
    fun uniqueGroupsAndDeletedPhotos() {
        signedIn()
        val rooms = group("Rooms")
        // The new group is filed under Rooms, with that parent's help text, and it counts as
        // secondary.
        val kitchen = RealmService.getUniquePhotoGroup("Kitchen", rooms.id, rooms.helpText)
        assertEquals("Kitchen", kitchen.name)
        assertEquals("Rooms", kitchen.container)
        assertTrue(RealmService.isSecondaryPhotoGroup(kitchen.id))
        val inKitchen = RealmService.createPhoto(Photo(), kitchen)
        // A name already holding photos gets a number.
        assertEquals("Kitchen 2", RealmService.getUniquePhotoGroup("Kitchen", rooms.id, rooms.helpText).name)

        // A deleted photo leaves its group's list, and its files go.
        val a = photo("Front of Home")
        val b = photo("Front of Home")
        // A thumbnail file is written so the test can check that both files are removed.
        File(thumb(a).path).writeBytes(CameraDevice.jpeg)
        RealmService.deletePhoto(a.id)
        assertEquals(listOf(b.id), group("Front of Home").photos.map { it.id })
        assertFalse(file(a).exists() || thumb(a).exists())
        // The last photo of a schema group leaves the group; of a named copy, the group goes too.
        RealmService.deletePhoto(b.id)
        // Front of Home is a schema group, so it remains with an empty photo list.
        assertTrue(group("Front of Home").photos.isEmpty())
        RealmService.deletePhoto(inKitchen.id)
        // Kitchen is a named copy, so its last photo's delete removes the group as well.
        assertNull(RealmService.getPhotoGroupById(kitchen.id))
        assertFalse(RealmService.listSecondaryPhotoGroups().any { it.id == kitchen.id })
    }

    @Test
    fun groupsFromLookAndCompletion() {
        signedIn()
        val session = RealmService.getSession()
        val exterior = session.primaryMediaGroup!!
        val interior = session.secondaryMediaGroup!!
        assertEquals("Exterior" to "The outside of your home", exterior.name to exterior.description)
        // Exterior groups are matched by their schema keys, and interior groups by their names.
        assertEquals(listOf("front_elevation", "rear_elevation", "roof", "walkaround_video"), exterior.photoGroups.map { it.key })
        assertEquals(listOf("Water Heater", "Electrical Panel", "Rooms"), interior.photoGroups.map { it.name })
        val front = group("Front of Home")
        assertTrue(front.isRequired && front.isFromSchema)
        assertEquals("Stand across the street and fit the whole front in", front.helpText)
        assertEquals("https://files.example/help/front.png", front.helpImageUrl)
        assertTrue(group("Roof").multiple && !group("Roof").isRequired)
        // The walkaround video allows a minimum of 5 and a maximum of 30, the same 30 s limit that
        // recordAndPlayVideo runs up against.
        assertEquals(5 to 30, group("Walkaround Video").let { it.min to it.max })
        val rooms = group("Rooms")
        assertEquals("Add a Room", rooms.galleryDisplayName)
        assertTrue(rooms.isPlaceholder)
        assertEquals(listOf("Kitchen", "Bathroom", "Bedroom", "Living Room", "Other"), rooms.suggestions!!.map { it.value })
        assertEquals(rooms.suggestions!!.map { it.value }, interior.suggestions.map { it.value })

        // Complete when every required group has a photo; optional groups never hold it back.
        assertTrue(group("Roof").isCompleted)
        assertFalse(front.isCompleted || AppService.hasCompletedPrimaryPhotos())
        assertEquals(View.GONE, Run.start(CapturePhotosActivity::class.java).findViewById<View>(R.id.review_btn).visibility)
        photo("Front of Home")
        photo("Back of Home")
        // front was read before the photos were added, yet it now reports completed.
        assertTrue(front.isCompleted && AppService.hasCompletedPrimaryPhotos())
        // The exterior alone does not complete the interior, or all photos.
        assertFalse(AppService.hasCompletedSecondaryPhotos() || AppService.hasCompletedAllPhotos())
        photo("Water Heater")
        photo("Electrical Panel")
        assertTrue(AppService.hasCompletedSecondaryPhotos() && AppService.hasCompletedAllPhotos())
        // Only now does the gallery offer the review.
        assertEquals(View.VISIBLE, Run.start(CapturePhotosActivity::class.java).findViewById<View>(R.id.review_btn).visibility)
    }
}
