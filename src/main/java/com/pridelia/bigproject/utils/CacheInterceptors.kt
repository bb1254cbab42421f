/*
 * A pair of OkHttp interceptors for a response cache. AppInterceptor asks for cached answers only
 * when AppUtils reports no connection. NetworkInterceptor rewrites each answer's cache headers so
 * that it may be stored. Together, online requests reach the network and offline ones fall back to
 * what was stored.
 */
package com.pridelia.bigproject.utils

import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptors for RetrofitUtils' response cache: answers are stored, and served from it when offline.
 */
object CacheInterceptors {
    class NetworkInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            return chain.proceed(chain.request()).newBuilder()
                .removeHeader("Pragma")
                .header("Cache-Control", "public, max-age=0")
                .build()
        }
    }

    class AppInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            if (!AppUtils.isConnected()) {
                // FORCE_CACHE answers from the cache only; when nothing is stored, OkHttp returns
                // a 504 answer instead of going to the network.
                request = request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build()
            }
            return chain.proceed(request)
        }
    }
}
