/*
 * Opens one of two hard-coded messaging apps from an activity, or shows an AlertUtils message when
 * that app isn't installed. getQQApi checks first by scanning the installed packages. getWechatApi
 * just tries an explicit launcher intent and treats ActivityNotFoundException as absence.
 */
package com.pridelia.bigproject.utils

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity

object KotlinUtils {
    fun getQQApi(activity: FragmentActivity) {
        if (isQQClientAvailable(activity)) {
            activity.startActivity(activity.packageManager.getLaunchIntentForPackage("com.tencent.mobileqq"))
        } else {
            AlertUtils.alert("发现您手机没有安装QQ耶")
        }
    }

    /**
     * Scans every installed package for an exact name match, and returns false on a null list or
     * when nothing matches.
     */
    fun isQQClientAvailable(context: Context): Boolean {
        val pm = context.packageManager
        val pinfo = pm.getInstalledPackages(0)
        if (pinfo != null) {
            for (info in pinfo) {
                val pn = info.packageName
                if (pn != null && pn == "com.tencent.mobileqq") {
                    return true
                }
            }
        }
        return false
    }

    fun getWechatApi(activity: FragmentActivity) {
        try {
            // Builds an explicit MAIN/LAUNCHER intent to one named component, and NEW_TASK starts
            // that component in its own task.
            val intent = Intent(Intent.ACTION_MAIN)
            val cmp =
                ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.component = cmp
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            AlertUtils.alert("发现您手机没有安装微信耶")
        }
    }
}
