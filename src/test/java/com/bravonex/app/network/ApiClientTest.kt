/*
 * Calls ApiClient services against the StandIn server and checks the headers each request carried,
 * rebuilding the expected X-AuthKey from those headers. The signed text is the request time, the
 * path, the MCC, then either the country (with default params) or the device id (without), plus
 * the first 50 body characters for a POST. Only characters 6 to 37 of the signature are compared.
 */
package com.bravonex.app.network

import android.provider.Settings
import com.bravonex.app.apiservices.DownloadApiService
import com.bravonex.baselib.AppConfig
import com.bravonex.baselib.config.Crypto
import com.bravonex.baselib.release.GdprCheckUtils
import com.bravonex.testing.StandIn
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Every test then expects X-DeviceID to read "android-1".
        Settings.System.putString(app.contentResolver, Settings.System.ANDROID_ID, "android-1")
    }

    @Test
    fun serviceCallsTheAppServerWithSignedHeaders() {
        val service = ApiClient().createService(DownloadApiService::class.java)
        val body = runBlocking { service.getFile("files/net/hello.txt").await() }
        assertEquals("stand-in file\n", body.string())

        val headers = StandIn.request("/files/net/hello.txt").getAsJsonObject("headers")
        // Names are lowercased before lookup, since the recorded headers are read under lowercase
        // keys.
        fun h(name: String) = headers.get(name.lowercase()).asString
        assertEquals("1.0", h("X-Version"))
        assertEquals("916242", h("X-AppID"))
        assertEquals("android-1", h("X-DeviceID"))
        assertEquals(AppConfig.trackingId, h("X-Channel"))
        val signed = h("X-RequestTime") + "^$^" + "/files/net/hello.txt" + "fu#$#" + h("X-MCC") + GdprCheckUtils.getCountry()
        // substring(6, 38) takes 32 characters of the signature, the length X-AuthKey is compared
        // at.
        assertEquals(Crypto.sign(signed, Crypto.getKey(app), Charsets.ISO_8859_1).substring(6, 38), h("X-AuthKey"))
    }

    @Test
    fun postBodySignsWithItsFirst50Bytes() {
        // The body is 71 characters; its first 50 are the 49 'a's and the 'b', so the 'c' at index
        // 50 lies outside the signed part.
        val body = "a".repeat(49) + "bc" + "d".repeat(20)
        val service = ApiClient().createService(DownloadApiService::class.java)
        // The call's failure is swallowed; the headers are read from what StandIn recorded.
        runCatching {
            runBlocking { service.getFileWithPost("upload", emptyMap(), RequestBody.create(null, body)).await() }
        }

        val headers = StandIn.request("/upload").getAsJsonObject("headers")
        fun h(name: String) = headers.get(name.lowercase()).asString
        val signed = h("X-RequestTime") + "^$^" + "/upload" + "fu#$#" + h("X-MCC") + GdprCheckUtils.getCountry() + body.substring(0, 50)
        assertEquals(Crypto.sign(signed, Crypto.getKey(app), Charsets.ISO_8859_1).substring(6, 38), h("X-AuthKey"))
    }

    @Test
    fun withoutDefaultParamsRequestsAreSignedByDevice() {
        val service = ApiClient().createService(DownloadApiService::class.java, addDefaultParams = false)
        runCatching { runBlocking { service.getFile("device-signed").await() } }

        val headers = StandIn.request("/device-signed").getAsJsonObject("headers")
        fun h(name: String) = headers.get(name.lowercase()).asString
        val signed = h("X-RequestTime") + "^$^" + "/device-signed" + "fu#$#" + h("X-MCC") + "android-1"
        // Without default params the signature uses Crypto.encrypt and ends with the device id,
        // not the country.
        assertEquals(Crypto.encrypt(signed, Crypto.getKey(app)).substring(6, 38), h("X-AuthKey"))
        assertEquals("android-1", h("X-DeviceID"))
    }

    @Test
    fun aGetOfAMalformedUrlReportsAnError() {
        var code = 0
        com.bravonex.baselib.network.StringRequest("not a url", object : com.bravonex.baselib.network.StringRequest.StringCallback {
            override fun onSuccess(response: String?) {}
            override fun onError(httpCode: Int, e: Exception?) { code = httpCode }
        }).run()
        // A string that isn't a URL reaches onError with code -1.
        assertEquals(-1, code)
    }
}
