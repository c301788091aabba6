// Stand-in for Anko 0.10's AnkoInternals (not Anko's code): builds an Intent for a class with extras.
package org.jetbrains.anko.internals

import android.content.Context
import android.content.Intent
import java.io.Serializable

object AnkoInternals {
    @JvmStatic
    fun <T> createIntent(ctx: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent =
        Intent(ctx, clazz).apply { params.forEach { (key, value) -> putExtra(key, value as Serializable?) } }
}
