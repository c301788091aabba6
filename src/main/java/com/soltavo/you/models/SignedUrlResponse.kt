/*
 * Gson-parsed response with a signed URL and a URL read from the JSON key baseUrl.
 */
package com.soltavo.you.models

import com.google.gson.annotations.SerializedName

class SignedUrlResponse {
    lateinit var signedUrl: String

    @SerializedName("baseUrl")
    lateinit var url: String
}
