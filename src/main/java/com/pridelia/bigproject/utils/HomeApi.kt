/*
 * Retrofit service whose single absolute-URL GET call emits a parsed TimeStampBean through RxJava.
 */
package com.pridelia.bigproject.utils

import io.reactivex.Observable
import retrofit2.http.GET

//获取真实时间戳
interface HomeApi {
    @GET("http://api.m.taobao.com/rest/api3.do?api=mtop.common.getTimestamp")
    fun fetchVipList(): Observable<TimeStampBean>
}
