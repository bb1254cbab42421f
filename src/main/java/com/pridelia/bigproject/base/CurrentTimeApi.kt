/*
 * Turns a field of HomeApi's fetchVipList answer into a Long and hands it to a two-method
 * Callback. The request runs on an IO thread and the callback runs on the main thread. Callers
 * decide what to store, so a failure leaves their own state as it was.
 */
package com.pridelia.bigproject.base

import com.pridelia.bigproject.utils.HomeApi
import com.pridelia.bigproject.utils.RetrofitUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException

/**
 * 获取服务器时间(毫秒),回调在主线程
 */
class CurrentTimeApi {

    interface Callback {
        fun onFailure(code: Int)

        fun onSuccess(currentTime: Long)
    }

    fun request(callback: Callback) {
        RetrofitUtils.instance.getApi(HomeApi::class.java).fetchVipList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A missing data, a missing t or a t that is not a number all count as failure
                // with code -1.
                val time = it.data?.t?.toLongOrNull()
                if (time == null) callback.onFailure(-1) else callback.onSuccess(time)
            }, {
                // An HTTP error passes its status code on; any other error, such as an unreachable
                // host, gives -1.
                callback.onFailure((it as? HttpException)?.code() ?: -1)
            }).isDisposed
    }
}
