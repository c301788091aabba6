// Stand-in for Realm Java's io.realm (not Realm's code; its native engine cannot run on the JVM): an
// in-memory object store. Managed objects are the stored instances themselves, so they stay live;
// copies and queries work by reflection over the models' declared fields.
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.IdentityHashMap
import java.util.concurrent.locks.ReentrantLock

data class RealmConfiguration(val schemaVersion: Long) {
    class Builder {
        private var version = 0L
        fun schemaVersion(version: Long) = apply { this.version = version }
        // The store starts empty in each process, so there is never a migration to skip.
        fun deleteRealmIfMigrationNeeded() = this
        fun build() = RealmConfiguration(version)
    }
}

abstract class RealmObject {
    @Transient internal var realm: Realm? = null

    fun deleteFromRealm() = checkNotNull(realm) { "Object is not managed by a Realm" }.delete(this)
}

/** A managed list (one held by a stored object) stores what is added to it, as Realm does. */
class RealmList<E> : ArrayList<E>() {
    @Transient internal var realm: Realm? = null

    @Suppress("UNCHECKED_CAST")
    private fun own(e: E): E = realm.let { r ->
        if (r != null && e is RealmObject && e.realm !== r) r.copyToRealmOrUpdate(e as RealmObject) as E else e
    }

    override fun add(element: E) = super.add(own(element))
    override fun add(index: Int, element: E) = super.add(index, own(element))
    override fun addAll(elements: Collection<E>) = super.addAll(elements.map { own(it) })
    override fun set(index: Int, element: E) = super.set(index, own(element))
}

class RealmResults<E : RealmObject> internal constructor(items: List<E>) : ArrayList<E>(items) {
    fun sort(fieldName: String) =
        RealmResults(sortedWith(compareBy<E> { Realm.field(it.javaClass, fieldName).get(it) as Comparable<*>? }))
}

class RealmQuery<E : RealmObject> internal constructor(private val table: List<RealmObject>) {
    private val conditions = ArrayList<(Any) -> Boolean>()

    fun equalTo(fieldName: String, value: String?) =
        apply { conditions.add { Realm.field(it.javaClass, fieldName).get(it) == value } }

    @Suppress("UNCHECKED_CAST")
    fun findAll() = RealmResults(table.filter { o -> conditions.all { it(o) } } as List<E>)

    fun findFirst(): E? = findAll().firstOrNull()
}

class Realm private constructor() {
    fun interface Transaction {
        fun execute(realm: Realm)
    }

    private val tables = LinkedHashMap<Class<*>, MutableList<RealmObject>>()
    private val lock = ReentrantLock()

    private fun table(cls: Class<*>) = tables.getOrPut(cls) { ArrayList() }

    /**
     * Calls nest on one thread here, since the lock is reentrant, whereas Realm throws when a
     * transaction is already open.
     */
    fun beginTransaction() = lock.lock()

    fun commitTransaction() = lock.unlock()

    /**
     * A throw inside leaves every change made so far in place, whereas Realm cancels the
     * transaction.
     */
    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
        } finally {
            commitTransaction()
        }
    }

    /**
     * Nothing here checks for an open transaction, nor do managed objects' setters, unlike Realm,
     * which throws outside one. A clashing primary key throws IllegalArgumentException, not
     * Realm's primary key exception.
     */
    fun <E : RealmObject> copyToRealm(obj: E): E = store(obj, false, IdentityHashMap())

    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E = store(obj, true, IdentityHashMap())

    @Suppress("UNCHECKED_CAST")
    fun <E : RealmObject> copyFromRealm(obj: E): E = detach(obj, IdentityHashMap()) as E

    fun <E : RealmObject> createObject(cls: Class<E>, primaryKey: Any?): E =
        copyToRealm(newInstance(cls).also { primaryKeyField(cls)!!.set(it, primaryKey) })

    fun <E : RealmObject> where(cls: Class<E>) = RealmQuery<E>(table(cls))

    fun deleteAll() {
        tables.values.forEach { t -> t.forEach { it.realm = null } }
        tables.clear()
    }

    /** Writes every stored object as a line of text, links shown as Class#primaryKey (or #row). */
    fun writeCopyTo(file: File) = file.writeText(tables.values.flatten().joinToString("\n") { o ->
        fields(o.javaClass).joinToString(", ", "${ref(o)} {", "}") { "${it.name}=${show(it.get(o))}" }
    })

    private fun show(v: Any?): String = when (v) {
        is RealmObject -> ref(v)
        is RealmList<*> -> v.joinToString(", ", "[", "]") { show(it) }
        else -> v.toString()
    }

    private fun ref(o: RealmObject) =
        o.javaClass.simpleName + "#" + (primaryKeyField(o.javaClass)?.get(o) ?: table(o.javaClass).indexOf(o))

    /**
     * Stores obj's graph: an unmanaged object becomes a new stored instance, or with update the stored one
     * of the same primary key gets its field values (so references to it stay live). A managed object is
     * walked too, so unmanaged objects set on it since are stored.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <E : RealmObject> store(obj: E, update: Boolean, seen: IdentityHashMap<Any, Any>): E {
        seen[obj]?.let { return it as E }
        var target = obj
        if (obj.realm !== this) {
            val key = primaryKeyField(obj.javaClass)
            val stored = key?.let { k -> table(obj.javaClass).firstOrNull { k.get(it) == k.get(obj) } } as E?
            require(stored == null || update) { "Primary key already stored: ${key!!.get(obj)}" }
            target = stored ?: newInstance(obj.javaClass).also { it.realm = this; table(obj.javaClass).add(it) }
        }
        seen[obj] = target
        for (f in fields(obj.javaClass)) {
            val v = f.get(obj)
            f.set(target, when (v) {
                is RealmObject -> store(v, update, seen)
                is RealmList<*> -> {
                    val items = v.map { if (it is RealmObject) store(it, update, seen) else it }
                    val list = (f.get(target) as? RealmList<Any?>)?.takeIf { it.realm === this }
                        ?: RealmList<Any?>().also { it.realm = this }
                    list.apply { clear(); addAll(items) }
                }
                else -> v
            })
        }
        return target
    }

    /** A detached deep copy; an object met twice is copied once. */
    private fun detach(v: Any?, seen: IdentityHashMap<Any, Any>): Any? = when (v) {
        is RealmObject -> seen[v] ?: newInstance(v.javaClass).also { c ->
            seen[v] = c
            fields(v.javaClass).forEach { it.set(c, detach(it.get(v), seen)) }
        }
        is RealmList<*> -> RealmList<Any?>().apply { v.forEach { add(detach(it, seen)) } }
        else -> v
    }

    /** Removes obj and every link to it: list entries drop it, single links become null. */
    internal fun delete(obj: RealmObject) {
        table(obj.javaClass).remove(obj)
        obj.realm = null
        for (o in tables.values.flatten()) for (f in fields(o.javaClass)) {
            val v = f.get(o)
            if (v === obj) f.set(o, null)
            if (v is RealmList<*>) (v as MutableList<Any?>).removeAll { it === obj }
        }
    }

    companion object {
        private val stores = HashMap<RealmConfiguration, Realm>()

        // Nothing to open: the store lives in memory.
        fun init(context: Context) {}

        @Synchronized
        fun getInstance(configuration: RealmConfiguration) = stores.getOrPut(configuration) { Realm() }

        internal fun fields(cls: Class<*>): List<Field> = generateSequence<Class<*>>(cls) { it.superclass }
            .takeWhile { it != RealmObject::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }
            .toList()

        internal fun field(cls: Class<*>, name: String) = fields(cls).first { it.name == name }

        private fun primaryKeyField(cls: Class<*>) = fields(cls).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

        private fun <E> newInstance(cls: Class<E>): E = cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    }
}
