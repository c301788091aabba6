/*
 * Realm object that keeps a keyed, named value as JSON text. getValue and setValue convert that
 * text through the shared SimpleGson instance. stringValue is a lenient read of the same text.
 */
package com.soltavo.you.models

import com.soltavo.you.utils.SimpleGson
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class ItemDetail : RealmObject
{
    @PrimaryKey
    var id: String = UUID.randomUUID().toString()

    var key: String = ""

    var name: String? = null

    var valueJson: String? = null

    // Any exception while decoding, such as malformed JSON, yields null instead of propagating.
    val stringValue: String?
        get() = try
        {
            getValue(String::class.java)
        }
        catch (e: Exception)
        {
            null
        }

    // Leaves key as "", name null and valueJson null.
    constructor() : this(null, null)
    {
    }

    // Runs the two-argument constructor first, then sets key, which that constructor leaves at "".
    constructor(key: String, name: String, valueJson: String) : this(name, valueJson)
    {
        this.key = key
    }

    constructor(name: String?, valueJson: String?)
    {
        this.name = name
        this.valueJson = valueJson
    }

    // Decodes valueJson into clazz on each call. Malformed text throws here, unlike in
    // stringValue.
    fun <T> getValue(clazz: Class<T>): T
    {
        val gson = SimpleGson.gson
        return gson.fromJson(this.valueJson, clazz)
    }

    // A null value clears valueJson to null rather than storing JSON text. For example,
    // setValue("abc") stores "abc" including its quotes.
    fun setValue(value: Any?)
    {
        var json: String? = null

        if (value != null)
        {
            val gson = SimpleGson.gson
            json = gson.toJson(value)
        }

        this.valueJson = json
    }
}
