/*
 * Wraps a Retrofit search service built on the CDN base URL and offers one-shot requests for
 * labels, keyword results and auto-complete suggestions. Each request runs on the RxJava IO
 * scheduler and reports to a SearchCallback on the Android main thread. Errors carry one of the
 * companion's type codes. searchWithDefault chains an auto-complete request into a keyword search,
 * and callers share one instance through the companion.
 */
package com.bravonex.baselib.search

import com.bravonex.app.api.PathConfig
import com.bravonex.baselib.AppConfig
import com.bravonex.baselib.http.HttpClientFactory
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class SearchRepository : HttpClientFactory() {
    private val service: SearchRetrofitService

    /**
     * Must stay above the init block: Kotlin runs property initializers and init blocks in source
     * order, so moving this below would hand Retrofit an uninitialized value.
     */
    private val baseUrl: String = AppConfig.cdnApiUrl

    init {
        service = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(buildClient())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(SearchRetrofitService::class.java)
    }

    /**
     * Starts from the base class's builder and gives connect, read and write one shared timeout;
     * if PathConfig returns 20, each phase may last up to 20 seconds.
     */
    private fun buildClient(): OkHttpClient {

        val clientBuilder = createBuilder("SearchRetrofitHelper")
        clientBuilder.readTimeout(PathConfig.getTimeoutSeconds().toLong(), TimeUnit.SECONDS)
        clientBuilder.writeTimeout(PathConfig.getTimeoutSeconds().toLong(), TimeUnit.SECONDS)
        clientBuilder.connectTimeout(PathConfig.getTimeoutSeconds().toLong(), TimeUnit.SECONDS)
        return clientBuilder.build()
    }

    fun fetchLabels(callback: SearchCallback) {
        // The network call runs on an IO thread, but the callback fires on the main thread, so
        // receivers may touch views directly.
        service.getSearchLabels()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SearchLabelsResponse>{

                override fun onSubscribe(d: Disposable) {

                }

                override fun onNext(response: SearchLabelsResponse) {
                    // Labels take no keyword, so an empty string stands in its place.
                    callback.onResult(response, "")
                }

                override fun onError(e: Throwable) {
                    // The type code tells a shared callback which request failed; onResult carries
                    // no code, so receivers tell responses apart by their class.
                    callback.onError(e, "", SearchRepository.getTypeLabels())
                }

                override fun onComplete() {

                }
            })
    }

    fun searchKeyword(keyword: String, callback: SearchCallback) {
        service.getSearchResult(keyword)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SearchResultResponse>{

                override fun onSubscribe(d: Disposable) {

                }

                override fun onNext(response: SearchResultResponse) {
                    callback.onResult(response, keyword)
                }

                override fun onError(e: Throwable) {
                    callback.onError(e, keyword, SearchRepository.getTypeResult())
                }

                override fun onComplete() {

                }
            })

    }

    fun fetchAutoComplete(keyword: String, callback: SearchCallback) {
        service.getAutoComplete(keyword)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<AutoCompleteResponse>{

                override fun onSubscribe(d: Disposable) {

                }

                override fun onNext(response: AutoCompleteResponse) {
                    callback.onResult(response, keyword)
                }

                override fun onComplete() {

                }

                override fun onError(e: Throwable) {
                    callback.onError(e, keyword, SearchRepository.getTypeAutoComplete())
                }

            })

    }

    // Searches the first auto-complete suggestion, or defaultString when there is none.
    fun searchWithDefault(keyword: String, callback: SearchCallback, defaultString: String) {
        service.getAutoComplete(keyword)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<AutoCompleteResponse>{

                override fun onSubscribe(d: Disposable) {

                }

                override fun onNext(response: AutoCompleteResponse) {
                    // Example: suggests of ["apple pie", "apple"] searches "apple pie"; an empty
                    // list, a null list or null data searches defaultString. The follow-up search
                    // reports through the same callback, so only a SearchResultResponse reaches
                    // onResult.
                    val result = response.data?.suggests
                        if (result != null) {
                            if (result.size > 0) {
                                searchKeyword(result[0], callback)
                            } else {
                                searchKeyword(defaultString, callback)
                            }
                        } else {
                            searchKeyword(defaultString, callback)
                        }
                }

                override fun onComplete() {

                }

                override fun onError(e: Throwable) {
                    // Only a failed auto-complete request lands here, reported as a result error
                    // with the original keyword; a failed follow-up search reports the term
                    // actually searched.
                    callback.onError(e, keyword, SearchRepository.getTypeResult())
                }
            })
    }

    /**
     * The keyword argument echoes the searched term, so a receiver can drop answers for an
     * outdated query.
     */
    interface SearchCallback {
        fun onResult(response: BaseResponse, keyword: String)
        fun onError(e: Throwable, keyword: String, type: Int)
    }

    // Holds the lazily created shared instance.
    private object Holder {
        val instance = SearchRepository()
    }

    companion object {

        /**
         * These codes fill onError's type argument; being private, they are read through the
         * getters below.
         */
        private val TYPE_LABELS = 1
        private val TYPE_RESULT = 2
        private val TYPE_AUTO_COMPLETE = 3

        /**
         * Every read returns the same Holder instance, so all callers share one Retrofit service
         * and HTTP client.
         */
        val instance: SearchRepository
            get() = Holder.instance

        fun getTypeLabels(): Int {
            return TYPE_LABELS
        }

        fun getTypeResult(): Int {
            return TYPE_RESULT
        }

        fun getTypeAutoComplete(): Int {
            return TYPE_AUTO_COMPLETE
        }
    }
}
