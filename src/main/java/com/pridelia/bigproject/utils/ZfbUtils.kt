/*
 * Starts an external app through a fixed view URI from any context, and reports whether anything
 * could handle it.
 */
package com.pridelia.bigproject.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

object ZfbUtils {
    /**
     * Opens Alipay's transfer page; false when nothing on the device can open it.
     */
    fun openAlipayPayPage(context: Context?): Boolean {
        if (context == null) return false
        // NEW_TASK lets a non-activity context, such as the application, start the page.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startapp?appId=20000123"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Checking resolution first means that, when no app handles the scheme, nothing is started
        // and false is returned.
        if (intent.resolveActivity(context.packageManager) == null) return false
        context.startActivity(intent)
        return true
    }
}
