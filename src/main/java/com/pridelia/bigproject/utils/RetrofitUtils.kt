/*
 * Builds one shared OkHttp client when the lazily created singleton is first touched, then hands
 * out Retrofit service proxies that all use it. The client caches responses on disk and chains the
 * CacheInterceptors pair with RetryInterceptor. getApi reuses one Gson-based Retrofit, while
 * getStringApi builds a fresh scalars-based one on every call.
 */
package com.pridelia.bigproject.utils

import com.pridelia.bigproject.App
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * retrofit+OKHTTP3单例类
 */
class RetrofitUtils {
    private var retrofit: Retrofit? = null
    private val connectTime = 15
    private val readTime = 15
    private val writeTime = 15
    private var okHttpClient: OkHttpClient? = null

    /**
     * RetrofitUtilsProvider creates this once, under a lock, on first access.
     */
    companion object {
        val instance: RetrofitUtils by lazy(
            LazyThreadSafetyMode.SYNCHRONIZED,
            RetrofitUtilsProvider
        )
    }

    init {
        okHttpClient = initOkHttpClient()
    }


    private fun initOkHttpClient(): OkHttpClient {
        val context = App.app
        val builder = OkHttpClient.Builder()
        val getDir = context.externalCacheDir
        val jsonCacheDir = File(getDir, "json")
        if (!jsonCacheDir.exists()) {
            jsonCacheDir.mkdirs()
        }
        // The cache cap is 1024*1024*500 = 524,288,000 bytes (500 MiB), kept in the json folder of
        // the external cache directory.
        builder.cache(Cache(jsonCacheDir, (1024 * 1024 * 500).toLong()))
        builder.connectTimeout(connectTime.toLong(), TimeUnit.SECONDS)
        builder.readTimeout(readTime.toLong(), TimeUnit.SECONDS)
        builder.writeTimeout(writeTime.toLong(), TimeUnit.SECONDS)
        builder.retryOnConnectionFailure(true)
        builder.addNetworkInterceptor(CacheInterceptors.NetworkInterceptor())
        builder.addInterceptor(CacheInterceptors.AppInterceptor())
        // Application interceptors run in the order they are added, so retries happen beneath
        // AppInterceptor and each attempt passes through NetworkInterceptor again.
        builder.addInterceptor(RetryInterceptor(3))
        return builder.build()
    }

    fun <T> getApi(c: Class<T>): T {
        // Built on the first call and then reused; the base URL only matters for relative paths in
        // the service.
        if (retrofit == null) {
            retrofit = Retrofit.Builder()
                .baseUrl("http://www.apiokzy.com/")
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build()
        }
        return retrofit!!.create(c)
    }

    /**
     * Uses the scalars converter, so response bodies come back as raw String instead of Gson
     * objects.
     */
    fun <T> getStringApi(c: Class<T>): T {
        val retrofit = Retrofit.Builder()
            .baseUrl("http://www.apiokzy.com/")
            .client(okHttpClient)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
        return retrofit.create(c)
    }
}
