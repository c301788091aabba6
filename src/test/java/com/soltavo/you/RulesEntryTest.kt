/*
 * Checks, without driving any screen, how a look from the stub backend becomes app state. The
 * first test parses the look JSON with LookDeserializer and builds a Session from it, checking
 * fields, links, tutorials, media groups and confirmation details. The second calls
 * AppService.populateSessionWithLook for several regions, ids, tokens and statuses, waiting for
 * its valid or invalid callback. Both start from Run.fresh, so the backend serves its data file's
 * look and edits made by another test do not carry over.
 */
package com.soltavo.you

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.soltavo.you.deserializers.LookDeserializer
import com.soltavo.you.models.Look
import com.soltavo.you.models.Session
import com.soltavo.you.services.ApiService
import com.soltavo.you.services.AppService
import com.soltavo.you.services.RealmService
import com.soltavo.you.ui.CodeActivity
import com.soltavo.you.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules code entry and links rest on: the look as the backend sends it, its status, the region. */
@RunWith(RobolectricTestRunner::class)
class RulesEntryTest {
    /**
     * Id and token for the look the backend serves; used here only as opaque strings that the
     * backend accepts together.
     */
    private val home = "64b7f0c2e4a1d3b5c6a70001"
    private val token = "b3f1c9e27a5d4e08a6c2d9f1e4b7a053"

    @Test
    fun lookJsonFillsSession() {
        Run.fresh()
        // The look is read with LookDeserializer registered for Look, the adapter whose flattening
        // and value lookup the checks below cover.
        val gson = GsonBuilder().registerTypeAdapter(Look::class.java, LookDeserializer()).create()
        // backend.look gives the stored JSON object; toString turns it back into text for Gson.
        val look = gson.fromJson(Run.backend.look(home).toString(), Look::class.java)
        // Fields: groups flattened to their leaves, values from the client form by group and field name
        assertEquals(15, look.fields.size)
        val field = look.fields.associateBy { it.id }
        assertEquals("dana.reyes@mail.example", field["customer_email"]!!.stringValue)
        // Numeric values come back through getValue as a Double; a delta of 0.0 demands the exact
        // value.
        assertEquals(1987.0, field["year_built"]!!.getValue(Double::class.java)!!, 0.0)
        assertEquals("property", field["zip"]!!.group!!.name)
        // A field that is not on the client form has a null clientForm.
        assertNull(field["roof"]!!.clientForm)
        // The self-service form carries the capture type of a media field, here video.
        assertEquals("video", field["walkaround_video"]!!.selfServiceForm!!.type)

        // The Session is built straight from the parsed look; the string passed first is not
        // checked below.
        val s = Session("t", look)
        // Session copies the id, type, the three document links and both milestone texts from the
        // look.
        assertEquals(home, s.lookId)
        assertEquals("property", s.lookType)
        assertEquals("https://files.example/terms.html", s.tosUrl)
        assertEquals("https://files.example/faq.html", s.faqUrl)
        assertEquals("https://files.example/contact.html", s.contactUrl)
        assertEquals("The outside of your home is done!", s.mileStonePrimary)
        assertEquals("The inside of your home is done!", s.mileStoneSecondary)
        // Tutorial pages as TutorialFragment reads them
        assertEquals("Hold your phone sideways for every photo,Stand back so the whole area fits," +
            "Tap an area to start taking photos", s.tutorials)
        // The primary pages come out joined by commas with no spaces; the interior and review
        // tutorials are single texts.
        assertEquals("Now add the rooms inside your home", s.interior_tutorial)
        assertEquals("Check your photos before you send them", s.review_tutorial)
        assertEquals("Harbor Mutual", s.companyName)
        // Escalation is allowed for this look, and its type marks it as property, not auto.
        assertTrue(s.isEscalationAllowed && s.isProperty && !s.isAuto)
        assertEquals(listOf("Dana Reyes", "dana.reyes@mail.example", "9185550142"),
            s.customer!!.run { listOf(name, email, mobilePhone) })

        // Media groups: primary and secondary, their photo groups from the media fields
        assertEquals(listOf("Exterior", "Interior"), s.mediaGroups.map { it.name })
        // Primary and secondary groups are the first and second entries of mediaGroups.
        val exterior = s.primaryMediaGroup!!.photoGroups
        assertEquals(listOf("front_elevation", "rear_elevation", "roof", "walkaround_video"), exterior.map { it.key })
        // Only the two elevations are required; roof and the video are optional.
        assertEquals(listOf(true, true, false, false), exterior.map { it.isRequired })
        assertTrue(exterior[2].multiple)
        // The video group carries a min of 5 and a max of 30, read from its field's form.
        assertEquals(listOf(5, 30), listOf(exterior[3].min, exterior[3].max))
        val interior = s.secondaryMediaGroup!!
        // The interior group offers room suggestions in the look's order.
        assertEquals(listOf("Kitchen", "Bathroom", "Bedroom", "Living Room", "Other"), interior.suggestions.map { it.value })
        assertEquals("Add a Room", interior.photoGroups[2].galleryDisplayName)

        // Confirmation details in the look's order, values from the client form
        assertEquals(listOf("address", "city", "state", "zip", "year_built"), s.assetDetails.map { it.key })
        // The first four details keep their string values; year_built is numeric, so its valueJson
        // is the bare number as text.
        assertEquals(listOf("1200 Elm Street", "Tulsa", "OK", "74104"), s.assetDetails.take(4).map { it.stringValue })
        assertEquals("1987", s.assetDetails[4].valueJson)
        assertEquals(listOf("Name", "Email", "Cell Phone"), s.infoDetails.map { it.name })
        assertEquals("Dana Reyes", s.infoDetails[0].stringValue)

        // A look with no primary tutorial pages still fills the session
        val noPages = Run.backend.look(home).deepCopy()
        noPages["schema"].asJsonObject["selfService"].asJsonObject["tutorial"].asJsonObject.add("primary", JsonArray())
        // An empty primary page array joins to the empty string, not null.
        assertEquals("", Session("t", gson.fromJson(noPages.toString(), Look::class.java)).tutorials)
    }

    @Test
    fun lookStatusAndRegion() {
        Run.fresh()
        val activity = Run.start(CodeActivity::class.java)
        val prefs = PreferenceUtils(activity)
        /** The session filled from the look when it is valid, else null. */
        fun fetch(region: String?, id: String, token: String): Session? {
            // The token is set on ApiService and also passed to the call itself.
            ApiService.setToken(token)
            // Stays null until a callback runs: true from the success callback, false from the
            // failure one.
            var valid: Boolean? = null
            val session = RealmService.getSession(false)
            AppService.populateSessionWithLook(activity, region, id, session, token, { valid = true }, { valid = false })
            // Idles in 100 ms steps for up to ten seconds while the request completes; a callback
            // never called fails the test.
            val end = System.currentTimeMillis() + 10000
            while (valid == null && System.currentTimeMillis() < end) Run.idle(100)
            assertFalse(valid == null)
            // The session object passed in is the one returned, now filled from the look.
            return if (valid == true) session else null
        }

        // A known region: its base URL is stored and the look comes from its host
        assertEquals(home, fetch("us", home, token)?.lookId)
        assertEquals("https://us.looks.example", prefs.getStringFromPreference("baseUrl", ""))
        assertEquals("us.looks.example", Run.backend.received("/looks/").last().host)
        // Another region stores nothing: the default host
        prefs.clear()
        assertEquals(home, fetch("eu", home, token)?.lookId)
        assertEquals("", prefs.getStringFromPreference("baseUrl", ""))
        // With no stored base URL the request goes to the default host.
        assertEquals("api.looks.example", Run.backend.received("/looks/").last().host)

        // Only a Servicing look that the token opens is valid
        assertNull(fetch("us", "64b7f0c2e4a1d3b5c6a70002", "5e635059deaf8bdb21f8d16fc99ddc9b"))
        assertNull(fetch("us", home, "wrong"))
        assertNull(fetch("us", "unknown", token))
        // Edits the backend's live copy of the look; the next Run.fresh restores it.
        Run.backend.look(home).addProperty("status", "Submitted")
        assertNull(fetch("us", home, token))
    }
}
