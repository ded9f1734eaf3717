/*
 * Fetches the font catalogue from v2/font and turns the JSON reply into a FontListResult. Both
 * entry points build the same query map, call the lazily created Retrofit service and pass the
 * reply to parseResponse. queryFontList runs on its own coroutine, races the request against a
 * 30-second watchdog and publishes to resultLiveData. queryFontListCo suspends in the caller and
 * returns the result instead.
 */
package com.bravonex.app.cloud.fontlist

import android.content.Context
import android.os.Build
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.bravonex.app.api.error.ApiException
import com.bravonex.app.api.error.ApiErrorConverter
import com.bravonex.app.network.ApiClient
import com.bravonex.app.release.font.FontData
import com.bravonex.baselib.AppConfig
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.config.CrashReporter
import com.bravonex.baselib.config.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

class FontListRepository {

    companion object {
    }

    private val apiClient = ApiClient()
    /**
     * Built on first access, so the Retrofit service is only created once a query runs; production
     * uses the CDN URL, and dev and mock both use the dev URL.
     */
    private val apiService: FontListApi by lazy {
        // the client argument and the trailing flag keep their default values
        apiClient.createService(
            FontListApi::class.java,
            productionUrl = AppConfig.cdnApiUrl,
            devUrl = AppConfig.devApiUrl,
            mockUrl = AppConfig.devApiUrl
        )
    }

    /**
     * Written only by queryFontList, on the main thread, with a Success, an Error or the timeout
     * Error carrying code 124.
     */
    val resultLiveData = MutableLiveData<FontListResult>()

    fun getApi(): FontListApi {
        return apiService
    }

    /**
     * Keyed by the CoroutineExceptionHandler companion, so coroutine contexts treat this element
     * as their exception handler and uncaught failures in queryFontList are logged rather than
     * passed to the thread's uncaught handler.
     */
    private val exceptionHandler = CoroutineErrorHandler(CoroutineExceptionHandler)

    /**
     * Country, locale and app version come from DialogUtils; the platform name is fixed and the OS
     * release string is added.
     */
    fun buildQueryParams(context: Context): Map<String, String> {
        return mapOf(
            Pair("country", DialogUtils.getCountry()),
            Pair("locale", DialogUtils.getLocale()),
            Pair("version", DialogUtils.getVersion(context)),
            Pair("platform", "android"),
            Pair("platform_version", Build.VERSION.RELEASE)
        )
    }

    private fun parseResponse(response: JsonObject, sessionId: String): FontListResult.Success? {
        // A missing code becomes 111, so a reply like {"data": []} counts as a failure and raises
        // ApiException(111).
        val code = response["code"]?.asInt ?: 111
        val previewUrl = response["preview_url"]?.asString ?: ""
        return if (code == 0) {
            // With code 0 but no data member, the let is skipped and null is returned;
            // queryFontList then publishes nothing.
            response["data"]?.asJsonArray?.let { jsonArray ->
                val type = object : TypeToken<FontData>() {}.type
                val list = arrayListOf<FontData>()
                val gson = Gson()
                // Elements are decoded one by one, so a malformed entry is reported and skipped: a
                // three-item array with one bad item yields a two-item Success.
                jsonArray.forEach { jsonElement ->
                    try {
                        list.add(gson.fromJson(jsonElement, type))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        CrashReporter.reportException(Throwable("FontListRepository json error $e"))
                    }
                }

                FontListResult.Success(
                    result = list,
                    archiveUrlPrefix = previewUrl,
                    sessionId = sessionId
                )
            }
        } else {
            // Carries the server's code: queryFontList reports it as is, while queryFontListCo
            // replaces it with 111.
            throw ApiException(code)
        }
    }

    fun queryFontList(context: Context, sessionId: String): Job {
        // Main is needed because resultLiveData.value may only be set on the main thread; the
        // returned Job lets the caller cancel the whole query.
        return GlobalScope.launch(Dispatchers.Main + exceptionHandler) {

            val queryParams: Map<String, String> = buildQueryParams(context)

            val queryDeferred = getApi().queryFontList(queryParams)

            // fails the request with a timeout error if it has not finished within 30 seconds
            val jobMonitor = launch {
                Logger.debug(
                    "FontListRepository coroutine run monitor"
                )
                delay(30_000)
                // The timeout Error is published before the throw so that observers still hear
                // about it.
                resultLiveData.value = FontListResult.Error(
                    errorCode = 124,
                    errorException = ApiException(124),
                    sessionId = sessionId
                )
                // This exception fails the parent coroutine, cancelling the request wait; the
                // handler then only logs it.
                throw ApiException(124)
            }

            jobMonitor.invokeOnCompletion {
                Logger.debug(
                    "FontListRepository coroutine monitor complete " +
                            "isActive ${jobMonitor.isActive}, " +
                            "isCompleted ${jobMonitor.isCompleted}, " +
                            "isCancelled ${jobMonitor.isCancelled}"
                )
            }

            // Waiting and parsing run on the IO dispatcher. An ApiException keeps its code and any
            // other exception is converted by ApiErrorConverter, so the block yields an Error
            // instead of throwing.
            val result: FontListResult? = withContext(Dispatchers.IO) {

                try {
                    val queryResultJson: JsonObject = queryDeferred.await()

                    parseResponse(queryResultJson, sessionId)
                } catch (e: Exception) {
                    val ex = if (e is ApiException) e else ApiErrorConverter.toApiException(e)
                    FontListResult.Error(
                        errorCode = ex.code,
                        errorException = ex,
                        sessionId = sessionId
                    )
                }
            }

            // Stopping the watchdog before publishing keeps a late timeout Error from replacing
            // the real result.
            jobMonitor.cancel()

            result?.let {
                resultLiveData.value = it
            }
        }
    }

    /**
     * Leaves resultLiveData untouched. A missing data array and every caught exception both become
     * Error 111.
     */
    suspend fun queryFontListCo(context: Context, sessionId: String): FontListResult {
        GlobalScope + exceptionHandler
        return try {
            val queryParams: Map<String, String> = buildQueryParams(context)

            val queryResultJson: JsonObject =
                apiService.queryFontList(queryParams).await()

            parseResponse(queryResultJson, sessionId) ?: FontListResult.Error(
                errorCode = 111,
                errorException = ApiException(111),
                sessionId = sessionId
            )
        } catch (ex: Exception) {
            Logger.debug("queryFontListCo ex $ex")
            FontListResult.Error(
                errorCode = 111,
                errorException = ApiException(111),
                sessionId = sessionId
            )
        }
    }
}
