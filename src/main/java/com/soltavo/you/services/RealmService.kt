/*
 * Keeps one Realm instance, opened when the object is first used, and exposes create, read, update
 * and delete calls for Session, MediaGroup, PhotoGroup, Photo and Customer records. The single
 * Session row is the root: its primary and secondary media groups hold photo groups, which hold
 * photos, so most primary/secondary lookups begin with getSession(). Writes go through Realm
 * transactions. Some reads return live managed objects and others return detached copies from
 * copyFromRealm, so callers must know which kind they hold. Photo deletion also removes the image
 * and thumbnail files through AppService.
 */
package com.soltavo.you.services

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import com.soltavo.you.models.Customer
import com.soltavo.you.models.MediaGroup
import com.soltavo.you.models.Photo
import com.soltavo.you.models.PhotoGroup
import com.soltavo.you.models.Session
import com.soltavo.you.ui.base.BaseActivity
import com.soltavo.you.ui.base.BaseFragment
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmObject
import io.realm.RealmResults
import java.io.File
import java.io.IOException
import java.util.Date

object RealmService {
    private const val TAG = "REALM_SERVICE"
    /**
     * Because the configuration uses deleteRealmIfMigrationNeeded, a schema change that needs
     * migration wipes the stored data instead of migrating it.
     */
    private var schemaVersion = 14L

    //region Realm Instance
    private var realm: Realm = Realm.getInstance(RealmConfiguration.Builder()
            .schemaVersion(schemaVersion)
            .deleteRealmIfMigrationNeeded()
    .build())

    init {
        print("init method called")
    }

    /**
     * With immutable true the managed object created by copyToRealm is returned. With the default
     * false, a detached copy is returned, and edits to it are not saved until written back.
     */
    private fun createObject(obj: RealmObject, immutable: Boolean = false): RealmObject {
        var returnObj: RealmObject? = null
        realm.executeTransaction {
            returnObj = realm.copyToRealm(obj)
        }
        if (immutable)
            return returnObj!!
        return realm.copyFromRealm(returnObj!!)
    }

    /**
     * The handler runs inside the same transaction before copyToRealmOrUpdate, so it may change
     * managed objects. copyToRealmOrUpdate needs obj's class to have a primary key.
     */
    fun updateObject(obj: RealmObject, handler: ()->Unit) {
        realm.executeTransaction {
            handler()
            realm.copyToRealmOrUpdate(obj)
        }
    }

    /**
     * map copies the live results into a fixed array, but each element is still a managed object.
     */
    private fun realmResultsPhotoGroupToArray(result: RealmResults<PhotoGroup>): Array<PhotoGroup> {
        return result.map {photoGroup -> photoGroup }.toTypedArray()
    }

    private fun realmResultsMediaGroupToArray(result: RealmResults<MediaGroup>): Array<MediaGroup> {
        return result.map {mediaGroup -> mediaGroup }.toTypedArray()
    }


//endregion


    fun exportDatabase(activity: Activity) {
        // The file name embeds Date().toString(), so each export normally gets a new name.
        val file = File(activity.externalCacheDir, "self-service-${Date()}.realm")

        try {
            // Any file already at this path is removed before writeCopyTo writes the copy.
            file.delete()
            realm.writeCopyTo(file)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "plain/text"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("devtest@mail.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Realm Database ${Date()}")
        // The authority must match a FileProvider declared as packageName + ".fileprovider", and
        // its paths must include externalCacheDir.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file))
        // Lets the app chosen from the chooser read the shared content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, "Realm Database ${Date()}"))
    }

    fun deleteAllData() {
        // this has to be done first or the photos may be emptied before they can be deleted
        realm.where(Photo::class.java).findAll().forEach { photo ->
            AppService.deleteThumbAndPhoto(photo)
        }

        realm.executeTransaction {
            realm.deleteAll()
        }
    }

    /**
     * Goes through deletePhoto for each id, so files are removed, and a derived secondary group is
     * removed when its last photo goes.
     */
    fun deleteAllPhotos() {
        realm.where(Photo::class.java).findAll().forEach { deletePhoto(it.id) }
    }

    fun deleteAllData(baseActivity: BaseActivity) {
        deleteAllData()
        // getSession() runs after the wipe, so it creates a fresh Session with primary key 0, and
        // the activity receives that new object.
        baseActivity.session = getSession()
    }

    fun deleteAllData(parentBaseActivity: BaseActivity, baseFragment: BaseFragment) {
        deleteAllData()
        val session = getSession()
        parentBaseActivity.session = session
        baseFragment.session = session
    }


    //region Session

    fun getSession(immutable: Boolean = true): Session {
        synchronized(realm){
            var session = realm.where(Session::class.java).findFirst()
            if (session == null) {
                realm.executeTransaction {
                    session = realm.createObject(Session::class.java, 0)
                }
            }
            if (session != null) {
                // session is a captured var changed inside the transaction lambda, so it needs !!
                // even after the null check.
                if (immutable) return session!!
                return realm.copyFromRealm(session!!)
            } else throw IOException()
        }
    }

    fun updateSession(session: Session) {
        realm.executeTransaction {
            realm.copyToRealmOrUpdate(session)
        }
    }

    //endregion

    //region MediaGroup

    fun listMediaGroups(): List<MediaGroup> {
        val mediaGroupsArray = arrayListOf<MediaGroup>()
        realm.where(MediaGroup::class.java).findAll().forEach {
            val newMediaGroup = realm.copyFromRealm(it)
            newMediaGroup.photoGroups.clear()
            var pgList = arrayListOf<PhotoGroup>()
            it.photoGroups.forEach {pg ->
                pgList.add(realm.copyFromRealm(pg))
            }
            newMediaGroup.photoGroups.addAll(pgList)
            mediaGroupsArray.add(newMediaGroup)
        }
        return mediaGroupsArray
    }

    //endregion

    //region PhotoGroup

    private fun createPhotoGroup(name: String, parentPgId: String? = null, parentPgHelpText: String? = null, multiple: Boolean = true): PhotoGroup {
        // Calling toString() on a null help text gives the string "null".
        val newPhotoGroup = PhotoGroup(name, parentPgId, multiple, parentPgHelpText.toString())
        getSession().secondaryMediaGroup?.let {  secondaryMediaGroup ->
            realm.executeTransaction {
                secondaryMediaGroup.photoGroups.add(newPhotoGroup)
                realm.copyToRealmOrUpdate(secondaryMediaGroup)
            }
        }
        return newPhotoGroup
    }

    /**
     * Returns a new photo group based on the given one
     * If similarly named groups exist, their count + 1 is appended to the name
     */
    fun getUniquePhotoGroup(photoGroup: PhotoGroup, isPrimary: Boolean = false): PhotoGroup {
        return getUniquePhotoGroup(photoGroup.name, photoGroup.id, photoGroup.helpText, isPrimary)
    }

    /**
     * Only groups that already hold photos are compared, because getMediaGroupPhotoGroups filters
     * out empty ones. For example, name "Kitchen" with existing "Kitchen" and "Kitchen 2" gives 2
     * matches, so the new group is "Kitchen 3". The match is a case-insensitive substring test,
     * and a group with a null name throws.
     */
    fun getUniquePhotoGroup(name: String, parentPgId: String?, parentHelpText: String?, isPrimary: Boolean = false): PhotoGroup {
        // get all pg similar to this pg
        val photoGroups = getMediaGroupPhotoGroups(isPrimary)
        if (photoGroups.isNotEmpty()) {
            var similarPhotoGroups = arrayListOf<PhotoGroup>()
            photoGroups.forEach { existing ->
                if (existing.name!!.toLowerCase().contains(name.toLowerCase()))
                    similarPhotoGroups.add(existing)
            }
            if (similarPhotoGroups.isNotEmpty()) {
                return createPhotoGroup("$name ${similarPhotoGroups.size + 1}", parentPgId, parentHelpText)
            }
        }
        return createPhotoGroup(name, parentPgId, parentHelpText)
    }

    /**
     * Returns a managed object, or null when no group has this id.
     */
    fun getPhotoGroupById(id: String): PhotoGroup? {
        return realm.where(PhotoGroup::class.java).equalTo("id", id).findFirst()
    }

    fun getPhotoGroupByKey(key: String): PhotoGroup? {
        return realm.where(PhotoGroup::class.java).equalTo("key", key).findFirst()
    }



    /**
     * Returns false when the session has no primary media group.
     */
    fun isPrimaryPhotoGroup(photoGroupId: String): Boolean {
        val primaryMediaGroup = getSession().primaryMediaGroup
            ?: return false
        return primaryMediaGroup.photoGroups.any { it.id == photoGroupId }
    }

    fun isSecondaryPhotoGroup(photoGroupId: String): Boolean {
        val secondaryMediaGroup = getSession().secondaryMediaGroup
            ?: return false
        return secondaryMediaGroup.photoGroups.any { it.id == photoGroupId }
    }

    /**
     * Covers every PhotoGroup in the realm, sorted by name, whatever media group it belongs to.
     */
    fun listAllPhotoGroups(): Array<PhotoGroup> {
        return realmResultsPhotoGroupToArray(realm.where(PhotoGroup::class.java).findAll().sort("name"))
    }

    fun listPrimaryPhotoGroups(): Array<PhotoGroup> {
        getSession().primaryMediaGroup?.let {
            return it.photoGroups.toTypedArray()
        }
        return arrayOf()
    }

    fun listSecondaryPhotoGroups(): Array<PhotoGroup> {
        getSession().secondaryMediaGroup?.let {
            return it.photoGroups.toTypedArray()
        }
        return arrayOf()
    }

    /**
     * Expects a managed group. Only the group object is deleted; its photos stay in the realm.
     */
    fun deletePhotoGroup(photoGroup: PhotoGroup) {
        realm.executeTransaction {
            photoGroup.deleteFromRealm()
        }
    }

    //endregion

    //region Photo

    fun createPhoto(photo: Photo, photoGroup: PhotoGroup): Photo {
        photo.pgId = photoGroup.id
        val newPhoto = createObject(photo, false) as Photo
        realm.executeTransaction {
            photoGroup.photos.add(newPhoto)
            realm.copyToRealmOrUpdate(photoGroup)
        }
        return newPhoto
    }

    /**
     * Returns a detached copy, or null when no photo matches.
     */
    fun getPhoto(id: String?): Photo? {
        synchronized(realm){
            val photo = realm.where(Photo::class.java).equalTo("id", id).findFirst() ?: return null

            return  realm.copyFromRealm(photo)
        }
    }

    /**
     * The returned photos are managed objects.
     */
    fun getAllPhotos(): Array<Photo> {
        return realm.where(Photo::class.java).findAll().map {it}.toTypedArray()
    }

    /**
     * Joins the managed photos of every group in the primary media group. The array is empty when
     * there is no primary group.
     */
    fun getPrimaryPhotos(): Array<Photo> {
        val photoArrayList: ArrayList<Photo> = ArrayList<Photo>()
        getSession().primaryMediaGroup?.photoGroups?.forEach {
            photoArrayList.addAll(it.photos)
        }
        return photoArrayList.toTypedArray()
    }

    fun getSecondaryPhotos(): Array<Photo> {
        val photoArrayList: ArrayList<Photo> = ArrayList<Photo>()
        getSession().secondaryMediaGroup?.photoGroups?.forEach {

            photoArrayList.addAll(it.photos)
        }
        return photoArrayList.toTypedArray()
    }

    /**
     * Keeps only groups with at least one photo. Returns empty when the selected media group is
     * missing.
     */
    fun getMediaGroupPhotoGroups(isPrimary: Boolean): Array<PhotoGroup> {
        val photoGroups: ArrayList<PhotoGroup> = arrayListOf()
        val mediaGroup = if (isPrimary) {
            getSession().primaryMediaGroup
        } else {
            getSession().secondaryMediaGroup
        }
        mediaGroup?.photoGroups?.forEach { pg ->
            if (pg.photos.size > 0)
                photoGroups.add(pg)
           }
        return photoGroups.toTypedArray()
    }

    fun updatePhoto(photo: Photo) {
        realm.executeTransaction {
            realm.copyToRealmOrUpdate(photo)
        }
    }

    /**
     * Everything about the group is read before the transaction because the photo's fields cannot
     * be read after deleteFromRealm. A secondary group with a parentPgId is removed along with its
     * last photo, which is when its photo count is 1.
     */
    fun deletePhoto(photoId: String) {
        synchronized(realm) {
            realm.where(Photo::class.java).equalTo("id", photoId).findFirst()?.let { photo ->

                // get reference to pg before deleting photo
                val pg = getPhotoGroupById(photo.pgId)
                val isSecondary = isSecondaryPhotoGroup(photo.pg?.id ?: "")
                val shouldDeletePg = isSecondary && photo.pg?.parentPgId != null && photo.pg?.photos?.size == 1

                realm.executeTransaction {
                    // The files are removed first, while the photo object is still valid.
                    AppService.deleteThumbAndPhoto(photo)
                    photo.deleteFromRealm()

                    if (shouldDeletePg) {
                        pg?.deleteFromRealm()
                    }
                }
            }
        }
    }

    fun listPrimaryPhotos(): Array<Photo> {
        getSession().primaryMediaGroup?.let {
            val photos: ArrayList<Photo> = ArrayList<Photo>();
            it.photoGroups.forEach { photoGroup -> photos.addAll(photoGroup.photos) }
            return photos.toTypedArray()
        }
        return arrayOf()
    }

    fun listSecondaryPhotos(): Array<Photo> {
        getSession().secondaryMediaGroup?.let {
            val photos: ArrayList<Photo> = ArrayList<Photo>();
            it.photoGroups.forEach { photoGroup -> photos.addAll(photoGroup.photos) }
            return photos.toTypedArray()
        }
        return arrayOf()
    }

    // region Photo Notes

    fun getPhotoNote(photoId: String): String? {
        // Returns null both when the photo is missing and when it has no note.
        return realm.where(Photo::class.java).equalTo("id", photoId).findFirst()?.note
    }

    /**
     * The note is stored with its HTML stripped by AppService. A null note clears the field. If
     * the photo is missing, the transaction changes nothing.
     */
    fun updatePhotoNote(photoId: String, note: String?) {
        val photo = realm.where(Photo::class.java).equalTo("id", photoId).findFirst()

        realm.executeTransaction {
            photo?.note = note?.let { AppService.stripHtml(it) }
        }
    }

    // endregion

    //endregion

    fun createCustomer(customer: Customer): Customer {
        // Returns a detached copy of the stored customer.
        return createObject(customer, false) as Customer
    }

    /**
     * Each media group is written in its own transaction and overwrites any stored group with the
     * same primary key.
     */
    fun saveToRealm(mediaGroups: ArrayList<MediaGroup>){
        for (mediaGroup in mediaGroups) {
            realm.beginTransaction()
            realm.copyToRealmOrUpdate(mediaGroup)
            realm.commitTransaction()
        }
    }
}
