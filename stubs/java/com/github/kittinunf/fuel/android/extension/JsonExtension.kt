// Stand-in for Fuel 1.x's android responseJson (not Fuel's code): a blocking call through the served Fuel 2's
// responseString, its text wrapped in Json.
package com.github.kittinunf.fuel.android.extension

import com.github.kittinunf.fuel.android.core.Json
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.github.kittinunf.result.map

fun Request.responseJson(): Triple<Request, Response, Result<Json, FuelError>> {
    val (request, response, result) = responseString()
    return Triple(request, response, result.map { Json(it) })
}
