/*
 * Reads and writes string values in one private SharedPreferences file that every instance shares.
 */
package com.soltavo.you.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Strings kept in the app's one preferences file, e.g. "baseUrl" and "LastActivity".
 */
class PreferenceUtils(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("you-preferences", Context.MODE_PRIVATE)

    fun saveString(key: String, value: String) {
        // apply writes to disk in the background, but reads in the same process see the new value
        // immediately.
        prefs.edit().putString(key, value).apply()
    }

    fun getStringFromPreference(key: String, defaultValue: String): String? {
        // The result is nullable because the platform getString is; the default comes back only
        // when the key is absent.
        return prefs.getString(key, defaultValue)
    }

    // Used by AppService.restart to forget everything saved here.
    fun clear() {
        prefs.edit().clear().apply()
    }
}
