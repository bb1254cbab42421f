/*
 * Derives login and membership status only from values stored in SPUtils.INSTANCE, formats the
 * stored price string, and opens the purchase dialog. Every check re-reads preferences on each
 * call, so results follow SPUtils updates immediately.
 */
package com.pridelia.bigproject.utils

import android.text.TextUtils
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import com.pridelia.bigproject.ActivationCodeDialog

object VipUtils {
    /**
     * @return -1:未登录 1:vip过期 0:可用
     */
    fun checkCanUse(): Int {
        // For example, currentTime 1,700,000,000,999 ms becomes 1,700,000,000 s. A vipTime equal
        // to that returns 1, and one second more returns 0.
        return if (!checkLogin()) -1 else if (SPUtils.INSTANCE.vipTime <= SPUtils.INSTANCE.currentTime / 1000L) 1 else 0
    }

    /**
     * @return true:vip, false:normal
     */
    fun checkIsVipUser(): Boolean {
        return checkLogin() && SPUtils.INSTANCE.vipTime > SPUtils.INSTANCE.currentTime / 1000L
    }

    fun checkLogin(): Boolean {
        val pwd = SPUtils.INSTANCE.pwd
        val email = SPUtils.INSTANCE.email
        val loginId = SPUtils.INSTANCE.loginId
        return !TextUtils.isEmpty(email) && !TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(loginId)
    }

    //解析价格
    fun parsePriceList(): ArrayList<String>? {
        // Each part is a price in tenths, so "100&15" gives ["10", "1.5"], with the decimal mark
        // following the default locale. A non-integer part throws and is caught, and any part
        // count other than two gives null.
        return try {
            val temp = ArrayList<String>()
            val priceStr = SPUtils.INSTANCE.payPriceStr
            val prices = priceStr.split("&")
            if (prices.isEmpty() || prices.size != 2) {
                return null
            }
            val length = prices.size
            for (index in 0 until length) {
                val s = prices[index]
                val intValue = s.toInt()
                val priceStr = if ((intValue % 10) == 0) {
                    (intValue / 10).toString()
                } else {
                    String.format("%.1f", intValue / 10f)
                }
                temp.add(priceStr)
            }
            temp
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun showBuyDialog(activity: FragmentActivity?, type: Int) {
        if (activity == null) {
            return
        }
        // Returns silently when the activity is finishing or destroyed, so no transaction is
        // started on it.
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        val transaction: FragmentTransaction = activity.supportFragmentManager.beginTransaction()
        val previous: Fragment? =
            activity.supportFragmentManager.findFragmentByTag("tag_fragment_please")
        // Removing any dialog under the same tag keeps only one on screen. With addToBackStack,
        // popping the stack reverses both the removal and the new show.
        if (previous != null) {
            transaction.remove(previous)
        }
        transaction.addToBackStack(null)
        val dialogFragment = ActivationCodeDialog.newInstance(type)
        dialogFragment.show(transaction, "tag_fragment_please")
    }
}
