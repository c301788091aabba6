/*
 * Gson-mapped Look whose JSON "_id" fills id. Its lateinit fields throw if read before they are
 * set.
 */
package com.soltavo.you.models

import com.google.gson.annotations.SerializedName

class Look
{
    @SerializedName("_id")
    lateinit var id: String

    lateinit var status: String

    lateinit var schema: LookSchema

    lateinit var fields: List<LookField>

    lateinit var forms: Map<String, Map<String, Map<String, Any>>>
}
