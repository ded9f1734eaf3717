package com.bravonex.app.common

import android.content.Context
import android.os.Build
import androidx.lifecycle.MutableLiveData
import com.bravonex.app.cloud.layouts.CloudLayoutsApi
import com.bravonex.app.cloud.layouts.CloudLayoutsResponse
import com.bravonex.app.cloud.layouts.CloudLayoutsResult
import com.bravonex.app.network.ApiClient
import com.bravonex.app.config.Platform
import com.bravonex.app.api.error.ApiException
import com.bravonex.app.api.error.ApiErrorConverter
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.config.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.Response

class CloudGridLayoutRepository {
    private val apiClient = ApiClient()
    private val cloudLayoutsApi: CloudLayoutsApi
    private val layoutsLiveData = MutableLiveData<CloudLayoutsResult>()
    private val exceptionHandler = CoroutineErrorHandler()
    private val repositoryScope = GlobalScope + exceptionHandler

    // prepare api where HeaderInterceptor would insert extra header for us in each request
    init {
        val headerInterceptor = HeaderInterceptor()
        // The condition is fixed, so the production CDN host branch is the one that runs.
        cloudLayoutsApi = when ("".isEmpty()) {
            false -> apiClient.createService(CloudLayoutsApi::class.java, listOf(headerInterceptor), "", "", "")
            true -> apiClient.createService(CloudLayoutsApi::class.java, listOf(headerInterceptor), Platform.getProductionCdnHost())
        }
    }

    fun getLayouts() : MutableLiveData<CloudLayoutsResult> { return layoutsLiveData }

    fun loadLayoutListWithJob(context: Context): Job {
        // define exception handler so that occurred exception during coroutine could be received
        val loadErrorHandler = LoadErrorHandler()
        // Errors that escape the launched coroutine, including the timeout, end up in this handler
        // and reach the live data as an error.
        val scope = GlobalScope + loadErrorHandler

        // 1. use job to control coroutine
        // 2. define exception handler so that exception during coroutines could be received
        return scope.launch(Dispatchers.Main) {
            val layoutsResponse = cloudLayoutsApi.queryCloudLayouts(buildCommonParams(context))
            // create job so that time out monitoring job could be invoked
            val job = launch {
                Logger.debug("CloudGridLayoutRepository coroutine run monitor")
                // Watchdog: if the response has not arrived within 30,000 ms, it throws error 124,
                // which fails the parent job.
                delay(30000)
                // throw api exception when timeout happened
                throw ApiException(124)
            }

            job.invokeOnCompletion {
                Logger.debug("CloudGridLayoutRepository coroutine monitor complete isActive ${job.isActive}, isCompleted ${job.isCompleted}, isCancelled ${job.isCancelled}")
            }

            // await the response and extract the layouts off the launching dispatcher
            val layoutResult: Any? = withContext(Dispatchers.IO) {
                try {
                    extractLayouts(layoutsResponse.await())
                } catch (e: Throwable) {
                    val apiException = e as? ApiException ?: ApiErrorConverter.toApiException(e)
                    CloudLayoutsResult.Error(apiException.code, apiException)
                }
            }

            // The watchdog is cancelled once the result is in, so a finished load does not later
            // report a timeout.
            job.cancel()

            // Only CloudLayoutsResult values are posted; a failure from the catch block arrives
            // here as a CloudLayoutsResult.Error.
            when (layoutResult) {
                is CloudLayoutsResult.Error -> layoutsLiveData.setValue(layoutResult)
                is CloudLayoutsResult.Success -> layoutsLiveData.setValue(layoutResult)
                else -> {}
            }
        }
    }

    private fun buildCommonParams(context: Context) : Map<String, String> {
        // 1. ml
        val multiLanguage = "1"
        // 2. new
        val newOrUmc = "0"
        // 3. country
        val country = DialogUtils.getCountry()
        // 4. locale
        val locale = DialogUtils.getLocale()
        // 5. Current application version
        val version = DialogUtils.getAppVersion(context)
        // 6. Operating system platform
        val platform = "android"
        // 7. platform_version (Operating system version)
        val platformVersion = Build.VERSION.RELEASE

        // The same set of query parameters goes with every layout request.
        return mapOf(
                 "ml" to multiLanguage
                , "new" to newOrUmc
                , "country" to country
                , "locale" to locale
                , "version" to version
                , "platform" to platform
                , "platform_version" to platformVersion
        )
    }

    private fun extractLayouts(response : CloudLayoutsResponse): Any? {
        val code = response.code

        // Any nonzero server code becomes an ApiException carrying that code.
        if (code != 0) {
            throw ApiException(code)
        }

        val layoutsList = response.data?.packages

        // A zero code with no packages is turned into error 111 rather than an empty success.
        return (if (layoutsList != null) CloudLayoutsResult.Success(layoutsList) else null)
                ?: CloudLayoutsResult.Error(111, ApiException(111))
    }

    inner class LoadErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger.debug("CloudGridLayoutRepository coroutine loading ex $exception")

            // step1 convert to ApiException for consistency exception handling in following step
            val apiException = ApiErrorConverter.toApiException(exception)

            // step2 set error value to livedata and notify observer update UI to user
            layoutsLiveData.postValue(CloudLayoutsResult.Error(apiException.code, apiException))
        }
    }

    /**
     * Only logs; errors on the repository scope never reach the live data.
     */
    class CoroutineErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger.debug("CloudGridLayoutRepository coroutine got ex $exception")
        }
    }

    class HeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val newRequest = chain.request().newBuilder()
                    .addHeader("X-UniqueID", "0")
                    .addHeader("X-SessionToken", "")
                    .build()
            return chain.proceed(newRequest)
        }
    }
}
