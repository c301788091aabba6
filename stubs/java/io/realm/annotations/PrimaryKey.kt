// Stand-in for Realm Java's @PrimaryKey (not Realm's code): marks the field the in-memory store upserts by.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
