/*
 * Realm-stored suggestion text; the default empty value gives Realm its no-argument constructor.
 */
package com.soltavo.you.models

import io.realm.RealmObject

open class Suggestion(value: String = ""): RealmObject() {
    var value: String = value
}
