/*
 * Holds one self-service session, stored with Realm and filled from a Look: populate copies the
 * support links, milestones, tutorial pages, badge, category flags and contact details, then
 * rebuilds the media groups and the confirmation item details. The secondary constructor runs the
 * init defaults first and then populate. Populate can be called again on an existing session; it
 * clears and refills the lists, but fields it sets only conditionally keep their earlier values.
 * The computed getters read the stored list and reminder and never write state.
 */
package com.soltavo.you.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class Session(): RealmObject() {

    /**
     * The primary key defaults to 0 and populate never assigns it, so the caller must set a
     * distinct id before storing each session.
     */
    @PrimaryKey
    open var id: Int = 0

    open var token: String? = null

    open var lookId: String? = null
    open var lookType: String? = null

    open var customer: Customer? = null

    open var tutorials: String? = null
    open var interior_tutorial: String? = null
    open var review_tutorial: String? = null

    open var tosUrl: String? = null
    open var faqUrl: String? = null
    open var contactUrl: String? = null
    open var mileStonePrimary: String? = null
    open var mileStoneSecondary: String? = null
    open var isEscalationAllowed: Boolean = false
    open var isProperty: Boolean = false
    open var isAuto: Boolean = false

    open var hasSeenPrimaryCompleted: Boolean = false
    open var hasSeenSecondaryCompleted: Boolean = false
    open var hasSeenPropertyStandardTutorial: Boolean = false
    open var hasSeenPropertyInteriorTutorial: Boolean = false
    open var hasSeenReviewPhotosTutorial: Boolean = false

    open var min: Int = 0
    open var max: Int = 0

    open var hasConverted: Boolean = false

    /**
     * Epoch milliseconds, because hasFutureReminder wraps it in Date(Long).
     */
    open var reminder: Long? = null
    open var hasSubmitted: Boolean = false
    open var completedPhotos: Boolean = false
    open var completedInfoPage: Boolean = false

    open var flashMode: Int = 0
    open var tipCameraClosed: Boolean = false

    open var mediaGroups: RealmList<MediaGroup> = RealmList()

    open var assetDetails: RealmList<ItemDetail> = RealmList()

    open var infoDetails: RealmList<ItemDetail> = RealmList()

    open var companyName: String? = null
    open var companyLogoUrl: String? = null

    /**
     * Index 0 is the first distinct media group in Look field order, as built by populate.
     */
    val primaryMediaGroup: MediaGroup?
        get() {
            return if (mediaGroups.size >= 1) mediaGroups[0] else null
        }

    val secondaryMediaGroup: MediaGroup?
        get() {
            return if (mediaGroups.size >= 2) mediaGroups[1] else null
        }

    val hasFutureReminder: Boolean
        get() {
            // False when reminder is null or not strictly later than the current time, so a
            // reminder equal to now counts as past.
            return reminder != null && Date(reminder!!).compareTo(Date()) > 0
        }

    /**
     * Returns the text unchanged for null or an out-of-range index; for example, replace("abc", 1,
     * 'x') gives "axc".
     */
    fun replace(text:String?, index:Int, replacement:Char):String? {
        if (text == null) return text
        else if (index < 0 || index >= text.length) return text
        val chars = text.toCharArray()
        chars[index] = replacement
        return String(chars)
    }

    /**
     * Runs before the secondary constructor body, so populate always finds a non-null customer and
     * empty lists.
     */
    init {

        flashMode = 3

        customer = Customer()
        assetDetails = RealmList()
        infoDetails = RealmList()
        mediaGroups = RealmList()

    }

    constructor(token:String, look:Look):this() {
        populate(token, look)
    }

    /**
     * Throws a NullPointerException unless selfService, milestone, tutorial, tutorial.primary and
     * each primary page are non-null, because of the !! operators.
     */
    fun populate(token:String?, look:Look) {
        this.token = token

        lookId = look.id
        lookType = look.schema.type

        faqUrl = look.schema.selfService!!.faqUrl
        tosUrl = look.schema.selfService!!.tosUrl
        contactUrl = look.schema.selfService!!.contactUrl
        mileStonePrimary = look.schema.selfService!!.milestone!!.primary
        mileStoneSecondary = look.schema.selfService!!.milestone!!.secondary
        // Comma-separated list of the primary tutorial pages
        tutorials = ""
        look.schema.selfService!!.tutorial!!.primary!!.forEach {
            // Removes every literal "null" substring from each page. For pages "a" and "b" the
            // loop builds "a,b,", and the suffix trim gives "a,b". An empty primary list leaves
            // "".
            tutorials += it.page!!.replace("null", "")
            tutorials += ","
        }
        tutorials = tutorials!!.removeSuffix(",")
        // Only the first secondary entry is used, and only if its page is non-empty. Otherwise
        // interior_tutorial keeps any earlier value.
        if (look.schema.selfService != null && look.schema.selfService!!.tutorial != null && look.schema.selfService!!.tutorial!!.secondary != null && look.schema.selfService!!.tutorial!!.secondary!!.isNotEmpty() && look.schema.selfService!!.tutorial!!.secondary!![0].page != null && look.schema.selfService!!.tutorial!!.secondary!![0].page!!.isNotEmpty()) {
            interior_tutorial = look.schema.selfService!!.tutorial!!.secondary!![0].page
        }
        if (look.schema.selfService != null && look.schema.selfService!!.tutorial != null && look.schema.selfService!!.tutorial!!.review != null && look.schema.selfService!!.tutorial!!.review!!.isNotEmpty() && look.schema.selfService!!.tutorial!!.review!![0].page != null && look.schema.selfService!!.tutorial!!.review!![0].page!!.isNotEmpty()) {
            review_tutorial = look.schema.selfService!!.tutorial!!.review!![0].page
        }

        companyLogoUrl = look.schema.badge?.logoUrl
        companyName = look.schema.badge?.companyName

        // A missing conversion, category or flag reads as false.
        isEscalationAllowed = look.schema.selfService?.conversion?.allow ?: false
        isProperty = look.schema.category?.property ?: false
        isAuto = look.schema.category?.auto ?: false

        val contactFields = look.fields.filter {
            it.group?.groupType == "contact"
        }

        // The first matching contact field in field order wins, whether it is the on-site or the
        // customer variant.
        customer?.name = contactFields.filter {
            it.id == "on_site_contact_name" || it.id == "customer_name"
        }.map {
            it.stringValue
        }.firstOrNull()

        customer?.email = contactFields.filter {
            it.id == "on_site_contact_email" || it.id == "customer_email"
        }.map {
            it.stringValue
        }.firstOrNull()

        customer?.mobilePhone = contactFields.filter {
            it.id == "on_site_contact_cell_phone" || it.id == "customer_cell_phone"
        }.map {
            it.stringValue
        }.firstOrNull()

        mediaGroups.clear()
        // distinct() relies on LookGroup equality, so a group shared by several media fields
        // yields one MediaGroup.
        mediaGroups.addAll(look.fields.filter {
            it.group?.groupType == "media"
        }.map {
            // The group is non-null here because the filter matched only fields whose group has
            // groupType "media".
            it.group!!
        }.distinct().map {
            MediaGroup(it)
        })

        assetDetails.clear()
        infoDetails.clear()

        val confirmation = look.schema.selfService?.confirmation
        val clientForm = look.forms["client"]
        val groups = look.fields.mapNotNull { it.group }

        // Returning early leaves both detail lists empty.
        if (confirmation == null || clientForm == null || groups.isEmpty()) { return }

        if (confirmation.asset != null) {
            assetDetails = getItemDetails(confirmation.asset!!, groups, clientForm)
        }

        if (confirmation.info != null) {
            infoDetails = getItemDetails(confirmation.info!!, groups, clientForm)
        }

    }

    /**
     * groups has one entry per field, so a group can appear several times. For each id, in order,
     * the first group with a field of that id and a non-null name produces one detail, and the
     * break stops any duplicates. Ids with no match are left out.
     */
    private fun getItemDetails(detailIds:Array<String>, groups:List<LookGroup>, clientForm:Map<String, Map<String, Any>>):RealmList<ItemDetail> {
        val details = RealmList<ItemDetail>()

        for (id in detailIds) {
            for (group in groups) {
                val field = group.fields.firstOrNull {
                    it.id == id && it.name != null
                }
                if (field == null) { continue }

                // Only string and numeric form values are shown; anything else stays empty
                var value = ""
                clientForm[group.name]?.get(field.name!!)?.let {
                    if (it is String) {
                        // A string value is wrapped in quotes, so abc becomes "abc" with the quote
                        // characters included.
                        value = "\"$it\""
                    } else if (it is Double) {
                        // A Double is truncated toward zero, so 3.7 becomes "3".
                        value = it.toInt().toString()
                    } else {
                        it.toString()
                    }
                }

                details.add(ItemDetail(field.id, field.name, value))

                break
            }
        }

        return details
    }

}
