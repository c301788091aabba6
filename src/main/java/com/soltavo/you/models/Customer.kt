/*
 * Realm-stored customer contact record keyed by a random UUID string. The no-arg constructor
 * presets the address, city, state and zip to fixed literal values. The seven-argument constructor
 * runs that one first and then replaces every contact field with its arguments.
 */
package com.soltavo.you.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

/**
 * Defines a customer stored in Realm
 */
open class Customer : RealmObject
{
    @PrimaryKey
    var id: String = UUID.randomUUID().toString()
    var name: String? = null
    var email: String? = null
    var mobilePhone: String? = null
    var address: String? = null
    var city: String? = null
    var state: String? = null
    var zip: String? = null

    // Delegates to the no-arg constructor first, so its fixed address values are overwritten here,
    // with null wherever null is passed.
    constructor(name: String?, email: String?, mobilePhone: String?, address: String?, city: String?, state: String?, zip: String?) : this()
    {
        this.name = name
        this.email = email
        this.mobilePhone = mobilePhone
        this.address = address
        this.city = city
        this.state = state
        this.zip = zip
    }

    // Only the four address fields get literals; name, email and mobilePhone stay null.
    constructor()
    {
        this.address = "1234 S. Of Nowhere"
        this.city = "Tulsa"
        this.state = "OK"
        this.zip = "74133"
    }
}
