/*
 * Re-sends a request whose response isn't 2xx, up to maxRetry extra times, and closes each failed
 * response before the next try.
 */
package com.pridelia.bigproject.utils

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class RetryInterceptor : Interceptor {
    private var maxRetry = 3  // 默认重试的次数 3 次
    private val isRetry = true    // 请求失败时是否重试

    /**
     * A zero or negative value keeps the default of 3.
     */
    constructor(maxRetry: Int){
        if(maxRetry>0) this.maxRetry = maxRetry
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var retryNum = 0  // 假如设置为3次重试的话，则最大可能请求4次（默认1次+3次重试）
        //正常请求
        val request = chain.request()
        // An IOException here propagates without any retry, because only unsuccessful status codes
        // loop. With 3 retries and four 500 replies, four calls run and the last 500 is returned.
        var response = chain.proceed(request)
        if(!isRetry)return response
        // 请求结果为不成功时，重试
        while (!response.isSuccessful && retryNum < maxRetry) {
            //retryNum 请求一次 就启动一次
            retryNum++
            //第二次重试之前，先关闭上一次的请求
            response.close()
            //response 值在改变，重试
            response = chain.proceed(request)
        }
        return response
    }

}
