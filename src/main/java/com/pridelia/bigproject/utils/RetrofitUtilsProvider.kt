/*
 * Factory lambda that the lazy RetrofitUtils.instance calls once to construct it.
 */
package com.pridelia.bigproject.utils

internal object RetrofitUtilsProvider : () -> RetrofitUtils {
    override fun invoke(): RetrofitUtils = RetrofitUtils()
}
