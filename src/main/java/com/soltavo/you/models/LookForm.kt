/*
 * Form definition whose value is kept as JSON text in valueJson. setValue encodes it, and getValue
 * and hasValue decode it, through the shared SimpleGson instance.
 */
package com.soltavo.you.models

import com.soltavo.you.utils.SimpleGson

class LookForm
{
    lateinit var type: String
    var multiple: Boolean = false
    var helpText : String? = null
    var helpImageUrl: String? = null
    var suggestions: List<String>? = null
    var validations: LookFormValidation? = null

    var selfService: LookForm? = null

    var valueJson: String? = null

    fun <T> getValue(clazz: Class<T>): T?
    {
        val gson = SimpleGson.gson
        return gson.fromJson(this.valueJson, clazz)
    }

    // Unlike ItemDetail.setValue, a null value leaves any existing valueJson untouched.
    fun setValue(value: Any?)
    {
        if (value == null)
        {
            return
        }

        val gson = SimpleGson.gson
        this.valueJson = gson.toJson(value)
    }

    // Null or empty text gives false. Otherwise the text is decoded as Any, so "null" gives false
    // and "\"x\"" gives true. Malformed text throws rather than returning false.
    fun hasValue(): Boolean
    {
        if (this.valueJson == null || this.valueJson?.length == 0)
        {
            return false
        }
        else if (this.getValue(Any::class.java) != null)
        {
            return true
        }

        return false
    }
}
