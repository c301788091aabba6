/*
 * Realm-stored record holding only a type string, which must be set before it is read.
 */
package com.soltavo.you.models

import io.realm.RealmObject

open class SelfService : RealmObject() {
    lateinit var type: String
}
