/*
 * Configures Glide for the whole app: memory cache and bitmap pool sizes, a disk cache directory
 * and limit, executors that report uncaught errors, and RGB_565 as the preferred default decode
 * format. Network loads of GlideUrl go through an OkHttp client with a host-redirect interceptor.
 */
package com.bravonex.app.common

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import com.bumptech.glide.load.engine.executor.GlideExecutor
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ViewTarget
import com.bravonex.app.R
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.config.CrashReporter
import com.bravonex.baselib.config.DeviceInfo
import com.bravonex.cloudlib.sns.GlideCacheHolder
import com.bravonex.cloudlib.sns.HostRedirectInterceptor
import okhttp3.OkHttpClient
import java.io.File
import java.io.InputStream

class PGGlideModule: AppGlideModule() {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // Glide keeps its request on the view tag under this dedicated id, so the app's own view
        // tags do not clash with it.
        ViewTarget.setTagId(R.id.glide_loader)
        val calculator = MemorySizeCalculator.Builder(context).setMemoryCacheScreens(2f).build()
        val errorLogger = ErrorLogger()
        // The cache and the pool both get the calculator's memory cache size, which is based on
        // two screens of pixels.
        builder.setMemoryCache(LruResourceCache(calculator.memoryCacheSize.toLong()))
                .setBitmapPool(LruBitmapPool(calculator.memoryCacheSize.toLong()))
                .setDiskCache(DiskLruCacheFactory(object : DiskLruCacheFactory.CacheDirectoryGetter {
                    override fun getCacheDirectory(): File {
                        return GlideCacheHolder.getImageCacheDir()
                    }
                }, 1024 * 1024 * 50L))
                .setDiskCacheExecutor(GlideExecutor.newDiskCacheExecutor(errorLogger)).setSourceExecutor(GlideExecutor.newSourceExecutor(errorLogger))
                .setDefaultRequestOptions(RequestOptions().format(DecodeFormat.PREFER_RGB_565))
    }

    @Suppress("OverridingDeprecatedMember")
    override fun isManifestParsingEnabled(): Boolean {
        // With this returning false, Glide skips modules declared in the manifest and uses only
        // this annotation-based module.
        return false
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // The interceptor is given whether the device is on a China carrier.
        val interceptor = HostRedirectInterceptor(DeviceInfo.isChinaCarrier(TheApplication.getAppContext()))
        val client = OkHttpClient.Builder()
                .addInterceptor(interceptor).build()
        // prepend puts this loader ahead of the default GlideUrl-to-InputStream loaders, so it is
        // tried first.
        registry.prepend(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(client))
    }

    /**
     * Sends throwables from Glide's executor threads to CrashReporter rather than letting them go
     * uncaught.
     */
    private class ErrorLogger: GlideExecutor.UncaughtThrowableStrategy {
        override fun handle(error: Throwable) {
            CrashReporter.reportException(error)
        }
    }
}
