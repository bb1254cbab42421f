/*
 * Formats a millisecond time as local minute-precision text, and checks an email address's shape
 * by regex. The last dot-separated part must be two or more letters.
 */
package com.pridelia.bigproject.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CommonUtils {
    fun timeStamp2Date(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))

    fun checkEmail(email: String): Boolean =
        Regex("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$").matches(email)
}
