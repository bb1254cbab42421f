/*
 * Device and app helpers that read through the App.app application context: connectivity, the
 * system settings screen, strings, the version name, and screen sizes in pixels.
 */
package com.pridelia.bigproject.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import com.pridelia.bigproject.App

object AppUtils {
    fun isConnected(): Boolean {
        val manager = App.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network info counts as offline, just like a network that is not connected.
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun openSettingUI(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_SETTINGS))
    }

    fun getLocalString(id: Int): String = App.app.getString(id)

    fun getAppVersion(context: Context): String? =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName

    fun deviceHeight(): Int = App.app.resources.displayMetrics.heightPixels

    fun getStatusBarHeight(): Int {
        val id = App.app.resources.getIdentifier("status_bar_height", "dimen", "android")
        // Returns 0 when the platform has no status_bar_height dimension, so layout math still
        // works.
        return if (id > 0) App.app.resources.getDimensionPixelSize(id) else 0
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 140 dp at density 2.625 gives
     * 367.5 + 0.5 = 368.
     */
    fun dp2px(dp: Float): Int = (dp * App.app.resources.displayMetrics.density + 0.5f).toInt()
}
