/*
 * Tests the membership paths on the account screen: the plan list, the choice between in-app
 * billing and transfer, activation codes, and the Alipay transfer helper. logIn puts a Login
 * record on the server and mirrors it into SPUtils, because the app reads the account from SPUtils
 * and updates vipTime on the server by loginId. vipTime is in seconds, while SPUtils.currentTime
 * is the synced time in milliseconds. Most tests start from accountScreen, which waits for that
 * sync because purchases are counted from it.
 */
package com.pridelia.bigproject

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.ClipboardManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import cn.leancloud.AVObject
import cn.leancloud.AVQuery
import com.android.billingclient.api.BillingClient
import com.pridelia.bigproject.user.LoginActivity
import com.pridelia.bigproject.utils.SPUtils
import com.pridelia.bigproject.utils.VipUtils
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MembershipTest : AppTest() {
    /**
     * One day in seconds, 86,400, the unit of vipTime.
     */
    private val day = 24 * 60 * 60L

    /** A Login object on the server, stored as the logged-in account. */
    private fun logIn(vipTime: Long = 0L): String {
        val login = AVObject("Login")
        login.put("email", "member@example.com")
        login.put("pwd", "password1")
        login.put("vipTime", vipTime)
        // save blocks until the server answers, so it runs through background; objectId is read
        // after it returns.
        background { login.save() }
        SPUtils.INSTANCE.email = "member@example.com"
        SPUtils.INSTANCE.pwd = "password1"
        SPUtils.INSTANCE.loginId = login.objectId
        SPUtils.INSTANCE.vipTime = vipTime
        return login.objectId
    }

    /**
     * Reads back what the app wrote to the server, apart from SPUtils.
     */
    private fun serverVipTime(loginId: String) = background { AVQuery<AVObject>("Login").get(loginId).getLong("vipTime") }

    private fun accountScreen(): MeActivity {
        val me = Robolectric.buildActivity(MeActivity::class.java).setup().get()
        // Setting up the screen starts a time sync, and later purchase arithmetic needs the synced
        // value.
        waitFor { SPUtils.INSTANCE.currentTime > 0 }
        return me
    }

    private fun choiceDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun choose(which: Int) {
        choiceDialog().getButton(which).performClick()
        // A button click dismisses the dialog and calls the listener; idling runs whatever that
        // posts on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun fragment(activity: MeActivity, tag: String): DialogFragment? {
        // Runs pending commits first, so that a fragment just shown can be found by its tag.
        activity.supportFragmentManager.executePendingTransactions()
        return activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
    }

    @Test
    fun payEntryListsPlansAndOpensChoice() {
        val me = accountScreen()
        // With no stored login, the pay entry opens the login screen instead of listing plans.
        me.findViewById<View>(R.id.pay_money_tv).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(me).nextStartedActivity.component!!.className)

        logIn()
        me.findViewById<View>(R.id.pay_money_tv).performClick()
        // The plan list fills asynchronously, so the test waits until both plans are bound.
        val list = fragment(me, "tag_fragment_google")!!.requireView().findViewById<RecyclerView>(R.id.pay_rv)
        waitFor { list.childCount == 2 }
        val first = list.getChildAt(0)
        // Plan 0 is the permanent plan and the only item marked as recommended.
        assertEquals(" 10 美元(永久免费使用)", first.findViewById<TextView>(R.id.price_tv).text.toString())
        assertEquals("永久会员", first.findViewById<TextView>(R.id.des_tv).text.toString())
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.recommend_tv).visibility)
        assertEquals(" 1.5 美元", list.getChildAt(1).findViewById<TextView>(R.id.price_tv).text.toString())
        assertEquals(View.GONE, list.getChildAt(1).findViewById<View>(R.id.recommend_tv).visibility)

        // Tapping a plan asks how to pay. With the synced time, the negative button offers
        // transfer payment and opens the activation-code dialog.
        first.performClick()
        val choice = choiceDialog()
        assertEquals("Google内购", choice.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertEquals("支付宝/微信", choice.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        choose(DialogInterface.BUTTON_NEGATIVE)
        assertNotNull(fragment(me, "tag_fragment_please"))
    }

    @Test
    fun alipayChoiceOnlyAfterTheSwitchDate() {
        val me = accountScreen()
        // This fixed stored time lies before the switch named in the test, so the negative button
        // becomes a plain cancel that opens no code dialog.
        SPUtils.INSTANCE.currentTime = 1587454135000
        // Called directly, skipping the plan list.
        me.showPayDialog(0)
        assertEquals("取消", choiceDialog().getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        choose(DialogInterface.BUTTON_NEGATIVE)
        assertNull(fragment(me, "tag_fragment_please"))
    }

    @Test
    fun paidGooglePurchaseExtendsMembership() {
        val me = accountScreen()
        // remain is 10 days, 864,000 s, of membership left beyond the synced time.
        val remain = 10 * day
        val loginId = logIn(SPUtils.INSTANCE.currentTime / 1000 + remain)

        // Without payNextPurchase the billing flow ends unpaid, so vipTime must stay as it was.
        me.startPurchase(0)
        assertEquals("unpaid by default", SPUtils.INSTANCE.currentTime / 1000 + remain, SPUtils.INSTANCE.vipTime)

        // payNextPurchase makes the next purchase succeed. Plan 1, confirmed through the positive
        // button, goes to in-app billing.
        BillingClient.payNextPurchase()
        me.showPayDialog(1)
        choose(DialogInterface.BUTTON_POSITIVE)
        // Plan 1 adds 31 days on top of the time left, counted from the synced time. With
        // currentTime 1,000,000,000 ms that is 1,000,000 + 2,678,400 + 864,000 = 4,542,400. Exact
        // equality holds because both sides use the stored time.
        val expected = SPUtils.INSTANCE.currentTime / 1000 + 31 * day + remain
        waitFor { ShadowToast.getTextOfLatestToast() == "恭喜你,激活会员成功!" }
        assertEquals(expected, SPUtils.INSTANCE.vipTime)
        // The new value also reaches the server's Login record, and the open screen redraws as a
        // member without being rebuilt.
        assertEquals(expected, serverVipTime(loginId))
        assertEquals("会员 member@example.com", me.findViewById<TextView>(R.id.user_email_tv).text.toString())
    }

    @Test
    fun paidGooglePurchaseWithoutAccountAsksToLogIn() {
        val me = accountScreen()
        BillingClient.payNextPurchase()
        // A paid purchase with no stored login cannot be credited, so the app asks the user to log
        // in and opens the login screen.
        me.startPurchase(0)
        assertEquals("请先登录后再激活!", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, shadowOf(me).nextStartedActivity.component!!.className)
    }

    @Test
    fun activationCodeRedeemsOnce() {
        val me = accountScreen()
        val remain = 5 * day
        // Here the remainder is counted from the device clock, so the check below allows a few
        // seconds of slack.
        val loginId = logIn(System.currentTimeMillis() / 1000 + remain)
        // A Vip record holds one redeemable code and its number of months.
        background { AVObject("Vip").apply { put("code", "CODE-1"); put("month", 2) }.save() }

        VipUtils.showBuyDialog(me, 0)
        val dialog = fragment(me, "tag_fragment_please")!!
        val view = dialog.requireView()
        // Plan 0's code dialog names a transfer amount of 70.0.
        assertTrue(view.findViewById<TextView>(R.id.zfb_top_tv).text.contains("转账支付70.0元"))
        val code = view.findViewById<EditText>(R.id.pwd_code_et)
        val redeem = view.findViewById<View>(R.id.input_code_tv)

        // An empty code is refused at once, before any request, so no wait is needed.
        redeem.performClick()
        assertEquals("激活码不能为空", ShadowToast.getTextOfLatestToast())
        code.setText("WRONG")
        redeem.performClick()
        // An unknown code is refused only after a server lookup, hence the wait.
        waitFor { ShadowToast.getTextOfLatestToast() == "激活码错误1" }

        code.setText("CODE-1")
        val before = System.currentTimeMillis() / 1000
        redeem.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == me.getString(R.string.pay_success) }
        // gained should be 2 × 31 days = 5,356,800 s. ±5 s covers the gap between before and the
        // app's own clock reading.
        val gained = SPUtils.INSTANCE.vipTime - before - remain
        assertTrue("2 months of 31 days added to what remained: $gained", gained in 62 * day - 5..62 * day + 5)
        // The redeemed time is written to the server too.
        assertEquals(SPUtils.INSTANCE.vipTime, serverVipTime(loginId))
        // The used Vip record is deleted so the code works only once. The deletion may land after
        // the success toast, so it is polled.
        waitFor { background { AVQuery<AVObject>("Vip").find() }.isEmpty() }
        assertNull(fragment(me, "tag_fragment_please"))
        assertEquals("会员 member@example.com", me.findViewById<TextView>(R.id.user_email_tv).text.toString())
    }

    @Test
    fun activationCodeNeedsAnAccountAndASavedTime() {
        val me = accountScreen()
        // The code exists before both attempts, so the test can show that neither attempt consumes
        // it.
        background { AVObject("Vip").apply { put("code", "CODE-2"); put("month", 1) }.save() }
        VipUtils.showBuyDialog(me, 1)
        val view = fragment(me, "tag_fragment_please")!!.requireView()
        view.findViewById<EditText>(R.id.pwd_code_et).setText("CODE-2")
        view.findViewById<View>(R.id.input_code_tv).performClick()
        // With no loginId the code is refused and stays on the server.
        waitFor { ShadowToast.getTextOfLatestToast() == "请先登录后再激活!" }
        assertEquals(1, background { AVQuery<AVObject>("Vip").find() }.size)

        // A loginId with no Login record makes the server update fail. The app reports this as a
        // network error in a dialog, and the code is still not consumed.
        SPUtils.INSTANCE.loginId = "no-such-login"
        view.findViewById<View>(R.id.input_code_tv).performClick()
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals("网络异常,请刷新支付结果", choiceDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(1, background { AVQuery<AVObject>("Vip").find() }.size)
    }

    @Test
    fun buyDialogShowsOnceAndMayCloseMidRequest() {
        val me = accountScreen()
        logIn()
        // Two requests in a row, with transactions run between them, must still leave a single
        // ActivationCodeDialog.
        repeat(2) { VipUtils.showBuyDialog(me, 0); me.supportFragmentManager.executePendingTransactions() }
        assertEquals(1, me.supportFragmentManager.fragments.count { it is ActivationCodeDialog })

        val dialog = fragment(me, "tag_fragment_please")!!
        dialog.requireView().findViewById<EditText>(R.id.pwd_code_et).setText("CODE-3")
        // CODE-3 has no Vip record; its request is still running when the dialog closes.
        dialog.requireView().findViewById<View>(R.id.input_code_tv).performClick()
        val crashes = ArrayList<Throwable>()
        // Errors that Rx cannot deliver go to this handler, and the test requires that none arrive
        // while the request ends after dismissal.
        RxJavaPlugins.setErrorHandler { crashes.add(it) }
        dialog.dismiss()
        // About 1 s of looper turns gives the request time to end after the dialog is gone.
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        // Reset so that the handler does not carry over into other tests.
        RxJavaPlugins.reset()
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun buyCodeCopiesAccountAndOpensAlipayWithReminders() {
        val me = accountScreen()
        VipUtils.showBuyDialog(me, 1)
        val view = fragment(me, "tag_fragment_please")!!.requireView()
        // The WeChat entry copies the id in wx_num to the clipboard.
        view.findViewById<View>(R.id.click_wx_tv).performClick()
        val clipboard = App.app.getSystemService(ClipboardManager::class.java)
        assertEquals(me.getString(R.string.wx_num), clipboard.text.toString())

        // With nothing on the device able to open Alipay, the buy button only shows a toast.
        view.findViewById<View>(R.id.to_buy_tv).performClick()
        assertEquals("未能打开支付宝，请手动打开", ShadowToast.getTextOfLatestToast())

        val alipay = Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startapp?appId=20000123"))
        // Registering a resolver makes the Alipay intent resolvable, so a resolution check before
        // starting it passes.
        shadowOf(App.app.packageManager).addResolveInfoForIntent(alipay, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "alipay"; name = "Pay" }
        })
        view.findViewById<View>(R.id.to_buy_tv).performClick()
        // On success the transfer account is copied, and the intent is started from the
        // application context, where the test finds it.
        assertEquals("helper@pay.example", clipboard.text.toString())
        assertEquals("alipays", shadowOf(App.app).nextStartedActivity.data!!.scheme)
        // The reminders come as a series of toasts. After at least four, the latest names plan 1's
        // amount, 10.5.
        waitFor { ShadowToast.shownToastCount() >= 4 }
        assertEquals("请给探探小助手转账10.5，探探小助手很快会通过支付宝给您发送激活码", ShadowToast.getTextOfLatestToast())
    }
}
