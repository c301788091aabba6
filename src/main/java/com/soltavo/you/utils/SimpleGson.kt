/*
 * Holds one shared Gson instance built with GsonBuilder default settings.
 */
package com.soltavo.you.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object SimpleGson {
    var gson = GsonBuilder().create()
}
