/*
 * Calls a backend over HTTP for a "look": it fetches the look, gets a signed upload URL, uploads a
 * photo and sends form, confirmation and conversion updates, and it also reads Branch link data
 * and a regional config file. Relative paths go through Fuel, whose shared FuelManager base path
 * setUrl sets from the saved "baseUrl" preference before each call. The saved value comes from
 * retrieveJsonFile, so it must finish first for a regional host to be used. The bearer token kept
 * in this object is added by setDefaultHeaders. Upload is two steps: retrieveFileUploadUrlAsync
 * returns a signed URL that uploadPhotoAsync then PUTs the file to.
 */
package com.soltavo.you.services

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.github.kittinunf.fuel.android.core.Json
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.httpPut
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.soltavo.you.App
import com.soltavo.you.R
import com.soltavo.you.deserializers.LookDeserializer
import com.soltavo.you.models.BranchLinkData
import com.soltavo.you.models.FormSubmission
import com.soltavo.you.models.Look
import com.soltavo.you.models.MediaGroup
import com.soltavo.you.models.SignedUrlResponse
import com.soltavo.you.utils.PreferenceUtils
import java.io.File
import java.util.Arrays
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import okhttp3.ConnectionSpec
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * A singleton, so the token and the Gson instance are shared by every caller.
 */
object ApiService {
    private var TAG = "API_SERVICE"

    /**
     * Only Look is parsed through LookDeserializer; other models such as SignedUrlResponse and
     * FormSubmission use Gson's default reflection.
     */
    private val gson: Gson = GsonBuilder().registerTypeAdapter(Look::class.java, LookDeserializer()).create()

    /**
     * Stays null until setToken is called, and while null requests carry no auth, content-type or
     * accept headers at all.
     */
    private var token: String? = null

    fun getToken(): String? {
        return token
    }

    fun setToken(token: String?) {
        this.token = token
    }

    // Headers are only added once a token is known
    fun Request.setDefaultHeaders(): Request {
        // Returns the request unchanged when no token is set, so all three headers are added
        // together or not at all.
        val currentToken = token ?: return this

        return header(
            "Authorization" to "Bearer $currentToken", "Content-Type" to "application/json",
            "Accept" to "application/json"
        )
    }

    /**
     * Reports through the callback instead of a Deferred; handler receives null on any request
     * failure.
     */
    fun retrieveLook(activity: Activity, lookId: String?, handler: (look: Look?) -> Unit) {
        // Must run before building the request, because "/looks/..." is resolved against the base
        // path that setUrl sets.
        setUrl(activity)
        "/looks/$lookId"
            .httpGet()
            .setDefaultHeaders()
            .responseString { _, _, result ->
                val look: Look? = when (result) {
                    is Result.Failure -> {
                        Log.e(TAG, "Failed to retrieve look")
                        null
                    }
                    is Result.Success -> {
                        val data = result.get()
                        System.out.print("Data from backend :"+data)
                        // Gson throws if the body is not valid JSON for Look, and that exception
                        // happens inside the callback rather than becoming a null result.
                        gson.fromJson(data, Look::class.java)
                    }
                }

                handler(look)
            }
    }

    /**
     * Sends {"fileName": fileName} and returns the parsed signed URL response, or null when the
     * request fails.
     */
    fun retrieveFileUploadUrlAsync(context: Context, lookId: String, fileName: String): Deferred<SignedUrlResponse?> {
        return CoroutineScope(Dispatchers.IO).async {
            setUrl(context)
            val jsonBodyObj = Json("{}").obj()
            jsonBodyObj.put("fileName", fileName)
            val jsonBodyStr = jsonBodyObj.toString()

            // The blocking responseString() form is used, which is why the work runs on
            // Dispatchers.IO.
            val (_, _, result) = "/looks/$lookId/forms/selfService/uploads"
                .httpPost()
                .setDefaultHeaders()
                .body(jsonBodyStr)
                .responseString()

            when (result) {
                is Result.Success -> gson.fromJson(result.get(), SignedUrlResponse::class.java)
                else -> null
            }
        }
    }

    /**
     * Uses an absolute signed URL, so neither setUrl nor the bearer headers apply; a separate
     * OkHttp client sends the file as the PUT body.
     */
    fun uploadPhotoAsync(signedUrl: String, filePath: String): Deferred<Boolean> {
        return CoroutineScope(Dispatchers.IO).async {
            var result = false

            val file = File(filePath)
            // A missing file returns false without any network call.
            if (!file.exists()) {
                return@async result
            }

            // Runs before the client is built, so it finishes before the file is read for upload.
            AppService.tagPhoto(filePath)

            // Allows both modern TLS and cleartext connections, each with 60-second connect, read
            // and write timeouts.
            val client = OkHttpClient.Builder()
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()

            val requestBuilder = okhttp3.Request.Builder()
                .url(signedUrl)
                .put(RequestBody.create(MediaType.parse(""), file))

            val request = requestBuilder.build()

            // execute() blocks, and an IO exception is not caught here, so it is rethrown when the
            // caller awaits the Deferred.
            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                result = true
            }
            // Closing the response releases the connection, and it runs only when execute returned
            // normally.
            response.close()

            result
        }
    }

    fun submitSessionAsync(
        context: Context, lookId: String, primaryMediaGroup: MediaGroup,
        secondaryMediaGroup: MediaGroup?
    ): Deferred<Boolean> {

        return CoroutineScope(Dispatchers.IO).async {
            setUrl(context)
            var result = false
            // Serialized with the same Gson instance, so any placeholder keys it emits are then
            // rewritten as plain text in the JSON string.
            val formSubmission = FormSubmission(primaryMediaGroup, secondaryMediaGroup)
            val jsonBody = gson.toJson(formSubmission)
             println(jsonBody)

            // Replace the placeholder tab keys with the MediaGroup names
            var finalData = jsonBody.replace("secondary_tab", primaryMediaGroup.name!!)

            // With no secondary group, the "primary_tab" text is left in the body unchanged.
            if (secondaryMediaGroup != null) {
                finalData = finalData.replace("primary_tab", secondaryMediaGroup.name!!)
            }

            // The response body is ignored; only success or failure decides the Boolean.
            val (_, _, updateResult) = "/looks/$lookId/forms/selfService"
                .httpPut()
                .setDefaultHeaders()
                .body(finalData)
                .response()

            when (updateResult) {
                is Result.Success -> {
                    result = true
                }
                else -> {}
            }

            result
        }
    }

    /**
     * The map is serialized as a flat JSON object of string pairs and PUT to the confirmation
     * endpoint; true means an HTTP success.
     */
    fun confirmClientInfo(context: Context, lookId: String, clientInfo: MutableMap<String, String>): Deferred<Boolean> {
        return CoroutineScope(Dispatchers.IO).async {
            setUrl(context)
            var result = false
            val finalData = gson.toJson(clientInfo)

            val (_, _, updateResult) = "/looks/$lookId/selfService/confirmation"
                .httpPut()
                .setDefaultHeaders()
                .body(finalData)
                .response()

            when (updateResult) {
                is Result.Success -> {
                    result = true
                }
                else -> {}
            }

            result
        }
    }

    /**
     * Same request pattern as confirmClientInfo, but sent to the requestHelp endpoint.
     */
    fun confirmAddress(activity: Activity, lookId: String, clientInfo: MutableMap<String, String>): Deferred<Boolean> {
        return CoroutineScope(Dispatchers.IO).async {
            setUrl(activity)
            var result = false
            val finalData = gson.toJson(clientInfo)

            val (_, _, updateResult) = "/looks/$lookId/selfService/requestHelp"
                .httpPut()
                .setDefaultHeaders()
                .body(finalData)
                .response()

            when (updateResult) {
                is Result.Success -> {
                    result = true
                }
                else -> {}
            }

            result
        }
    }

    /**
     * Sends an empty JSON object, because this endpoint needs only the PUT itself.
     */
    fun confirmConversion(activity: Activity, lookId: String): Deferred<Boolean> {
        return CoroutineScope(Dispatchers.IO).async {
            setUrl(activity)
            var result = false

            val (_, _, updateResult) = "/looks/$lookId/selfService/conversion"
                .httpPut()
                .setDefaultHeaders()
                .body("{}")
                .response()

            when (updateResult) {
                is Result.Success -> {
                    result = true
                }
                else -> {}
            }

            result
        }
    }


    /**
     * Calls Branch's URL API with an absolute URL, so no base path or token is used. isLive picks
     * the production or staging link prefix, and code is appended to it.
     */
    fun retrieveBranchLinkData(activity: Activity, isLive: Boolean, branchKey: String?, code: String):
            Deferred<BranchLinkData?> {
        return CoroutineScope(Dispatchers.IO).async {
            var branchLinkData: BranchLinkData? = null
            val url = "https://api2.branch.io/v1/url?url=${if(isLive) activity.resources.getString(R.string.branch_prod_url)
            else activity.resources.getString(R.string.branch_stag_url)}$code&branch_key=$branchKey"
            val (_, _, result) = url
                .httpGet()
                .responseJson()

            when (result) {
                is Result.Success -> {
                    val jsonObj = result.get().obj()

                    // getJSONObject and getString throw when "data", "$look_id" or "$token" is
                    // missing, and that exception comes out on await instead of a null result;
                    // only "region" is optional.
                    val lookUrlParsedData = jsonObj.getJSONObject("data")
                    branchLinkData = BranchLinkData()
                    branchLinkData?.lookId = lookUrlParsedData.getString("\$look_id")
                    branchLinkData?.token = lookUrlParsedData.getString("\$token")
                    if (lookUrlParsedData.has("region")) {
                        branchLinkData?.region = lookUrlParsedData.getString("region")
                    }
                }
                else -> {}
            }

            branchLinkData
        }
    }

    /**
     * Looks up region in the config's "regions" array and saves the matching entry's baseUrl, with
     * a scheme added, for setUrl to read.
     */
    fun retrieveJsonFile(activity: Activity, region: String?, handler: () -> Unit) {
        val url = "https://files.example/config/app/config.json"
        url
            .httpGet()
            .responseString { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        Log.e(TAG, "Failed to retrieve config data")
                    }
                    is Result.Success -> {
                      val configJson = result.get()
                        System.out.print("Data from backend :"+configJson)
                        val jsonObject = JSONObject(configJson)
                        val regionJsonArray= jsonObject.getJSONArray("regions")
                        for (i in 0 until regionJsonArray.length()) {
                            val regionObject = regionJsonArray.getJSONObject(i)
                            val regionCode = regionObject.getString("regionCode")
                            // A null or empty region never matches, so no preference is written
                            // and any earlier saved baseUrl stays in place.
                            if ( !region.isNullOrEmpty() && region==regionCode)  {
                                val preferenceUtils = PreferenceUtils(activity)
                                preferenceUtils.saveString("baseUrl",httpsUrl(regionObject.getString("baseUrl")))
                                // Stops at the first matching regionCode, so later duplicates are
                                // ignored.
                                break
                            }

                        }

                    }
                }
                // Called after both success and failure, so callers continue even when no base URL
                // was saved.
                handler()
            }

    }

    fun httpsUrl(url:String): String {
        return "https://" + url
    }


    /**
     * Enables to change baseUrl by calling this method
     */
    fun setUrl(context: Context) {
        val preferenceUtils = PreferenceUtils(context)
        // An empty or missing preference falls back to the prod_url string resource. basePath is
        // global to FuelManager, so the change affects every Fuel request made afterwards.
        if (!TextUtils.isEmpty(preferenceUtils.getStringFromPreference("baseUrl", ""))) {
            val baseUrl = preferenceUtils.getStringFromPreference("baseUrl", "")
            FuelManager.instance.basePath = baseUrl;
        } else {
            FuelManager.instance.basePath = App.appInstance.getString(R.string.prod_url);
        }
    }
}
