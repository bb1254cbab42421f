/*
 * Gson model of the timestamp response; every field is nullable.
 */
package com.pridelia.bigproject.utils

data class TimeStampBean(
    val api: String?,//mtop.common.getTimestamp
    val `data`: Data?,
    val ret: List<String?>?, //调用结果
    val v: String?
)
