// Stand-in for Fuel 1.x's android Json (not Fuel's code): JSON text, read through org.json.
package com.github.kittinunf.fuel.android.core

import org.json.JSONObject

class Json(val content: String) {
    fun obj() = JSONObject(content)
}
