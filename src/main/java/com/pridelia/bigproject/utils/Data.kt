/*
 * Holds the timestamp string nested in TimeStampBean's data field.
 */
package com.pridelia.bigproject.utils

data class Data(
    val t: String?//当前时间戳
)
