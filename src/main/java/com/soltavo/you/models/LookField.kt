/*
 * Describes one Look field. stringValue, valueJson and getValue all read the value from
 * clientForm.
 */
package com.soltavo.you.models

class LookField
{
    // Null when clientForm is null, because getValue uses a safe call on clientForm.
    val stringValue: String?
        get() = getValue(String::class.java)

    val valueJson: String?
        get()
        {
            return this.clientForm?.valueJson
        }

    lateinit var id: String
    lateinit var name: String
    var appButtonDisplayName: String? = null

    var group: LookGroup? = null

    var forms: LookForm? = null

    var clientForm: LookForm? = null

    var selfServiceForm: LookForm? = null


    fun <T> getValue(clazz: Class<T>): T?
    {
        return clientForm?.getValue(clazz)
    }
}
