/*
 * Turns a Look JSON object into a Look in two passes. First, plain Gson fills the Look
 * reflectively. Then, when a "schema" is present, its fields list is rebuilt from schema.fields.
 * Groups are walked recursively, and their leaf fields are linked to the group and flattened into
 * one list. Each leaf field gets its client and selfService forms. The client form takes its value
 * from the top-level forms.client map, which nests one map level per group name.
 */
package com.soltavo.you.deserializers

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.soltavo.you.models.Look
import com.soltavo.you.models.LookField
import com.soltavo.you.models.LookForm
import com.soltavo.you.models.LookGroup
import java.lang.reflect.Type

class LookDeserializer : JsonDeserializer<Look> {
    /**
     * A fresh Gson with no adapters registered, so parsing Look here does not recurse back into
     * this deserializer.
     */
    private val gson: Gson = GsonBuilder().create()

    override fun deserialize(json: JsonElement, typeOfT: Type,
                             context: JsonDeserializationContext): Look {
        val jsonObject = json.asJsonObject
        // Default reflective parse; the fields list it sets may be replaced below.
        var look = gson.fromJson(json, Look::class.java)

        if (jsonObject.has("schema")) {
            val schema = jsonObject.getAsJsonObject("schema")
            val fields = schema.getAsJsonArray("fields")
            val forms = gson.fromJson(jsonObject.get("forms"), Forms::class.java)
            val clientForm = forms.client

            if (fields != null) {
                look.fields = createFields(fields, look, null, clientForm)
            }
        }

        return look
    }

    private fun createFields(jsonFields: JsonArray, look: Look, parentGroup: LookGroup?,
                             clientForm: Map<String, *>?): List<LookField> {
        var fields = mutableListOf<LookField>()

        for (element in jsonFields) {
            val fieldJson = element.asJsonObject

            if (isGroup(fieldJson)) {
                val group = gson.fromJson(fieldJson, LookGroup::class.java)
                group.look = look
                group.parentGroup = parentGroup
                val jsonArray = fieldJson.getAsJsonArray("fields")
                var groupForm: Map<String, *>? = null
                // Group values sit in a nested map under the group name; e.g. client {"address":
                // {"street": "Main"}} passes {"street": "Main"} down, so the field street gets the
                // value Main.
                if (clientForm != null && clientForm.containsKey(group.name)) {
                    @Suppress("UNCHECKED_CAST")
                    groupForm = clientForm[group.name] as Map<String, Any>
                }
                val groupFields = createFields(jsonArray, look, group, groupForm)
                group.fields = groupFields
                // Only the group's leaf fields are added here; the group object itself never
                // enters the flat list and is reached through each field's group.
                fields.addAll(groupFields)
            } else {
                val field = gson.fromJson(fieldJson, LookField::class.java)
                field.group = parentGroup
                var formJson = getForm(fieldJson, "client")
                val form = gson.fromJson(formJson, LookForm::class.java)

                // A value is applied only when the field defines a client form and the client map
                // holds an entry under the field's name.
                if (clientForm != null && form != null && clientForm.containsKey(field.name)) {
                    form.setValue(clientForm[field.name])
                }
                field.clientForm = form

                formJson = getForm(fieldJson, "selfService")
                val selfForm = gson.fromJson(formJson, LookForm::class.java)
                field.selfServiceForm = selfForm

                fields.add(field)
            }
        }

        return fields
    }

    private fun isGroup(field: JsonObject): Boolean {
        if (field.has("type")) {
            val type = field.get("type")
            if (type.asString.equals("group")) {
                return true
            }
        }

        return false
    }

    private fun getForm(field: JsonObject, formName: String) : JsonElement? {
        return if (!field.has("forms")) {
            null
        } else if (field.getAsJsonObject("forms").has(formName)) {
            field.getAsJsonObject("forms").get(formName)
        } else {
            null
        }
    }

    private class Forms {
        internal var client: Map<String, *>? = null
    }
}
