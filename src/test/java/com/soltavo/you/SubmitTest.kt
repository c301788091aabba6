package com.soltavo.you

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.location.Location
import android.location.LocationManager
import android.media.ExifInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.soltavo.you.models.Photo
import com.soltavo.you.models.PhotoGroup
import com.soltavo.you.services.ApiService
import com.soltavo.you.services.AppService
import com.soltavo.you.services.RealmService
import com.soltavo.you.ui.CompletedActivity
import com.soltavo.you.ui.SubmitPhotosActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SubmitTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The look HOME42 leads to in the backend data; formsSent and the upload check filter the
     * backend's record by this id.
     */
    private val lookId = "64b7f0c2e4a1d3b5c6a70001"

    /** A photo for [pg] as the camera view saves one: a new Photo, then the JPEG turned by [m] and its thumbnail. */
    private fun shoot(pg: PhotoGroup, m: Matrix = Matrix()): Photo {
        // 64 wide by 48 high, so a quarter turn swaps the sides (see the files test).
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val data = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // Stored before the files are written; the path saved for it is read back later through
        // RealmService.getPhoto.
        val photo = RealmService.createPhoto(Photo(), pg)
        AppService.saveThumbAndPhoto(app, BitmapFactory.decodeByteArray(data, 0, data.size), m, AppService.createFileName(pg), photo, data)
        return photo
    }

    private fun group(name: String) = RealmService.listAllPhotoGroups().first { it.name == name }

    /** Lets time pass on the main looper (animations, delays) while the network answers, until [done]. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done() && System.currentTimeMillis() < end) {
            // Moves the main looper's clock 100 ms ahead, running whatever falls due, then sleeps
            // 10 ms of real time so replies from other threads can arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        // Checked again so that running out of time fails the test instead of returning quietly.
        assertTrue(done())
    }

    /**
     * Only PUTs count, because requests for upload URLs (POST .../forms/selfService/uploads) share
     * this path prefix.
     */
    private fun formsSent() = Run.backend.received("/looks/$lookId/forms/selfService").filter { it.method == "PUT" }

    @Test
    fun submitUploadsTaggedPhotosThenTheForm() {
        Run.fresh()
        val terms = Run.enterCode("HOME42")!!
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 36.15; longitude = -95.99 }
        // This is the fix that tagLocation is given; the uploads' EXIF must carry these same
        // numbers.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        AppService.tagLocation(terms)
        Run.idle(0)
        val front = shoot(group("Front of Home"))
        // Not kept, but it makes the second photo: two thumbnails, two uploads and an Interior
        // entry below.
        shoot(group("Water Heater"))

        // The server refuses at first: error shown, nothing submitted
        ApiService.setToken("expired")
        val screen = Run.start(SubmitPhotosActivity::class.java)
        // Each photo flies in as its thumbnail
        val images = screen.findViewById<ViewGroup>(R.id.images_container)
        assertEquals(2, images.childCount)
        until { (0 until images.childCount).all { (images.getChildAt(it) as ImageView).drawable != null } }
        val error = screen.findViewById<TextView>(R.id.error_text)
        until { error.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.retry_btn).visibility)
        assertTrue(formsSent().isEmpty())

        // Retry once the server accepts again
        ApiService.setToken(RealmService.getSession().token)
        screen.findViewById<View>(R.id.retry_btn).performClick()
        // Waits until the screen has started an intent; Run.next(screen) then yields the screen it
        // opened.
        until { shadowOf(screen).peekNextStartedActivity() != null }
        val done = Run.next(screen)!!
        assertTrue(done is CompletedActivity)
        assertEquals("All done. Thank you!", done.findViewById<TextView>(R.id.completed_text).text.toString())

        // Each photo reached the upload host, tagged with the last known location
        val uploads = Run.backend.received("/$lookId/").filter { it.host == "uploads.example" }
        // The backend records every request, refused ones too, so 2 also means each photo went up
        // once.
        assertEquals(2, uploads.size)
        val lat = FloatArray(2)
        // For a stored upload the recorded body is the saved file's path, so ExifInterface reads
        // the file itself; getLatLong fills [latitude, longitude].
        assertTrue(ExifInterface(uploads[0].body).getLatLong(lat))
        // Compared within 0.001 because EXIF keeps coordinates as rationals, not as the doubles
        // that were set.
        assertEquals(36.15f, lat[0], 0.001f)
        assertEquals(-95.99f, lat[1], 0.001f)

        // Then the form, naming the uploaded files; the look is submitted and so is the session
        val form = JsonParser.parseString(formsSent().single().body).asJsonObject
        // Read again from storage: front was returned before the upload, and the form must name
        // the url stored since.
        val stored = RealmService.getPhoto(front.id)!!
        // Path: tab, group name, list of entries; the entry's photo field holds the url.
        assertEquals(stored.url, form["Exterior"].asJsonObject["Front of Home"].asJsonArray[0].asJsonObject["photo"].asString)
        assertTrue(form["Interior"].asJsonObject.has("Water Heater"))
        assertEquals("Submitted", Run.backend.look(lookId)["status"].asString)
        assertTrue(RealmService.getSession().hasSubmitted)
    }

    @Test
    fun formBodyNamesMediaGroupsAndKeepsPhotosInTheirGroups() {
        Run.fresh()
        Run.enterCode("HOME42")
        fun add(pg: PhotoGroup, url: String, note: String? = null) =
            RealmService.createPhoto(Photo(note = note).also { it.url = url }, pg)
        add(group("Front of Home"), "https://uploads.example/front.jpg")
        // The URL ends in .MP4 in capitals, and the checks below still expect it under video.
        add(group("Walkaround Video"), "https://uploads.example/walk.MP4")
        add(group("Water Heater"), "https://uploads.example/heater.jpg", "Dated 2015")
        val rooms = group("Rooms")
        // A room added under Rooms: a new group named Kitchen with Rooms's id as its parent.
        add(RealmService.getUniquePhotoGroup("Kitchen", rooms.id, rooms.helpText), "https://uploads.example/kitchen.jpg")

        val groups = RealmService.listMediaGroups()
        // groups[0] and groups[1] are Exterior and Interior, the order the last test checks.
        assertTrue(runBlocking { ApiService.submitSessionAsync(app, lookId, groups[0], groups[1]).await() })
        val form = JsonParser.parseString(formsSent().single().body).asJsonObject
        assertEquals(setOf("Exterior", "Interior"), form.keySet())
        val ext = form["Exterior"].asJsonObject
        val int = form["Interior"].asJsonObject
        fun first(tab: JsonObject, name: String) = tab[name].asJsonArray[0].asJsonObject

        // Primary areas: every group, photo or video by the URL, no title
        assertEquals(setOf("Front of Home", "Back of Home", "Roof", "Walkaround Video"), ext.keySet())
        assertEquals(0, ext["Back of Home"].asJsonArray.size())
        assertEquals("https://uploads.example/front.jpg", first(ext, "Front of Home")["photo"].asString)
        assertNull(first(ext, "Front of Home")["title"])
        assertEquals("https://uploads.example/walk.MP4", first(ext, "Walkaround Video")["video"].asString)
        assertNull(first(ext, "Walkaround Video")["photo"])

        // Secondary areas: titled, with notes; the placeholder left out, an added room kept under its parent
        assertFalse(int.has("Rooms"))
        assertEquals("Dated 2015", first(int, "Water Heater")["note"].asString)
        assertEquals("Water Heater", first(int, "Water Heater")["title"].asString)
        assertEquals("Rooms", first(int, "Kitchen")["container"].asString)
        assertEquals("https://uploads.example/kitchen.jpg", first(int, "Kitchen")["photo"].asString)
    }

    @Test
    fun photoAndThumbnailFilesAreSavedTurnedAndDeleted() {
        Run.fresh()
        Run.enterCode("HOME42")
        val photo = shoot(group("Roof"), Matrix().apply { postRotate(90f) })
        val file = File(RealmService.getPhoto(photo.id)!!.path)
        // The thumbnail sits beside the photo with thumb_ before the same file name.
        val thumb = File(file.parent, "thumb_" + file.name)
        assertEquals(app.getDir("imageDir", 0), file.parentFile)
        assertTrue(file.exists() && thumb.exists())
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, size)
        // 48 wide and 64 high: the 64×48 image after the 90 degree turn was applied.
        assertEquals(48 to 64, size.outWidth to size.outHeight)

        // A retake's emptied path removes nothing; the photo's own path removes both files
        AppService.deleteThumbAndPhoto(Photo())
        assertTrue(file.exists())
        AppService.deleteThumbAndPhoto(photo)
        assertFalse(file.exists() || thumb.exists())
    }

    @Test
    fun detachedCopiesAreStoredOnlyWhenWrittenBack() {
        Run.fresh()
        Run.enterCode("HOME42")
        val photo = RealmService.createPhoto(Photo(), group("Roof"))
        photo.note = "Moss"
        // createPhoto handed back a detached copy, so the note set on it is not stored yet.
        assertNull(RealmService.getPhoto(photo.id)!!.note)
        RealmService.updatePhoto(photo)
        assertEquals("Moss", RealmService.getPhoto(photo.id)!!.note)
        assertEquals(1, group("Roof").photos.size)

        // The session copy from getSession(false) behaves the same: changes stay on it until
        // updateSession.
        val copy = RealmService.getSession(false)
        copy.completedPhotos = true
        assertFalse(RealmService.getSession().completedPhotos)
        RealmService.updateSession(copy)
        assertTrue(RealmService.getSession().completedPhotos)
        assertEquals(listOf("Exterior", "Interior"), RealmService.getSession().mediaGroups.map { it.name })
    }
}
