/*
 * Drives the login, register and account screens through their views against the local server. It
 * checks toasts, the next started screen and what SPUtils stores. The account calls finish
 * asynchronously and report either by toast or by finishing the screen, so helpers fill email_et
 * and pwd_et, click, and then wait. Each test begins logged out with the trial unused, as AppTest
 * prepares it.
 */
package com.pridelia.bigproject

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.pridelia.bigproject.user.LoginActivity
import com.pridelia.bigproject.user.RegisterActivity
import com.pridelia.bigproject.utils.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {

    /**
     * Works for both screens because their layouts share the email_et and pwd_et ids; the button
     * id picks the action.
     */
    private fun submit(activity: Activity, button: Int, email: String, pwd: String) {
        activity.findViewById<EditText>(R.id.email_et).setText(email)
        activity.findViewById<EditText>(R.id.pwd_et).setText(pwd)
        activity.findViewById<View>(button).performClick()
    }

    /**
     * Resetting first ensures the returned text comes from this action and not an earlier one. If
     * no toast appears, waitFor fails the test after its time limit.
     */
    private fun toastAfter(action: () -> Unit): String {
        ShadowToast.reset()
        action()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Waits for either outcome, since success finishes the screen and failure toasts. The default
     * password passes the input checks that inputChecksOnLoginAndRegister probes.
     */
    private fun register(email: String, pwd: String = "password1"): RegisterActivity {
        ShadowToast.reset()
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        submit(activity, R.id.register_bt, email, pwd)
        waitFor { activity.isFinishing || ShadowToast.getTextOfLatestToast() != null }
        return activity
    }

    /**
     * Returns without waiting, so each test chooses whether to wait for a toast or for finishing.
     */
    private fun login(email: String, pwd: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        submit(activity, R.id.login_bt, email, pwd)
        return activity
    }

    @Test
    fun registerStoresAccountGrantsTrialAndOpensHowToUse() {
        val activity = register("new@example.com")
        assertTrue(activity.isFinishing)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(StartUseActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("register", false))
        assertEquals("new@example.com", SPUtils.INSTANCE.email)
        // vipTime is in seconds and currentTime in milliseconds. A synced time of 1,000,000 ms
        // gives 1,000 + 7,200 = 8,200, a trial of two hours.
        assertEquals("a 2-hour trial from the synced time", SPUtils.INSTANCE.currentTime / 1000 + 7200, SPUtils.INSTANCE.vipTime)

        // Logging out keeps the once-only trial mark, so the next new account gets vipTime 0.
        SPUtils.INSTANCE.logout()
        register("second@example.com")
        assertEquals("the trial is granted once", 0L, SPUtils.INSTANCE.vipTime)
        // The first account still exists on the server, so registering its email again is refused
        // by toast.
        assertEquals("Email已经存在,请登录或者更换Email注册", toastAfter { register("new@example.com") })
    }

    @Test
    fun loginWithRightPasswordStoresAccountAndAccountScreenShowsIt() {
        register("user@example.com", "password1")
        // Kept to show that a later login restores the same server id that registration stored.
        val loginId = SPUtils.INSTANCE.loginId
        SPUtils.INSTANCE.logout()

        // A wrong password and an unknown email give one and the same message, and neither stores
        // an id.
        assertEquals("账号或者密码输入有误,请重试!", toastAfter { login("user@example.com", "password2") })
        assertEquals("账号或者密码输入有误,请重试!", toastAfter { login("nobody@example.com", "password1") })
        assertNull(SPUtils.INSTANCE.loginId)

        // The check finishes asynchronously, so the test waits for the screen to finish before
        // reading SPUtils.
        val activity = login("user@example.com", "password1")
        waitFor { activity.isFinishing }
        assertEquals("登录成功!", ShadowToast.getTextOfLatestToast())
        assertEquals(loginId, SPUtils.INSTANCE.loginId)
        assertEquals("password1", SPUtils.INSTANCE.pwd)
        // A freshly built account screen shows the stored email, so login wrote it where
        // MeActivity reads it.
        val me = Robolectric.buildActivity(MeActivity::class.java).setup().get()
        assertEquals("user@example.com", me.findViewById<TextView>(R.id.user_email_tv).text.toString())
    }

    @Test
    fun inputChecksOnLoginAndRegister() {
        // Both screens share the same input checks and messages. Each bad input below breaks a
        // single rule, so its expected message is fixed.
        for (button in listOf(R.id.login_bt, R.id.register_bt)) {
            val type = if (button == R.id.login_bt) LoginActivity::class.java else RegisterActivity::class.java
            val activity = Robolectric.buildActivity(type).setup().get()
            assertEquals("Email或密码为空!", toastAfter { submit(activity, button, "", "password1") })
            // The five-letter password fails the length check, while the nine-letter password1
            // passes it.
            assertEquals("Email或密码长度不合法!", toastAfter { submit(activity, button, "a@example.com", "short") })
            assertEquals("Email格式不正确!", toastAfter { submit(activity, button, "not-an-email", "password1") })
            // None of the bad inputs may finish the screen.
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun serverDownGivesNetworkError() {
        // With the server stopped, both calls fail, and both screens report it with the same
        // network message.
        server.stop()
        assertEquals("网络异常,请重试!", toastAfter { login("user@example.com", "password1") })
        assertEquals("网络异常,请重试!", toastAfter { register("user@example.com") })
    }

    @Test
    fun accountScreenStatesAndLogout() {
        // With no login stored, the screen shows the login entry, hides the email, offers to buy,
        // and shows the app's version name.
        val me = Robolectric.buildActivity(MeActivity::class.java).setup().get()
        val email = me.findViewById<TextView>(R.id.user_email_tv)
        val pay = me.findViewById<TextView>(R.id.pay_money_tv)
        assertEquals(View.VISIBLE, me.findViewById<View>(R.id.login_tv).visibility)
        assertEquals(View.GONE, email.visibility)
        assertEquals("开通会员", pay.text.toString())
        assertEquals("1.0", me.findViewById<TextView>(R.id.app_version).text.toString())

        // A vipTime one hour past the device clock, in seconds, makes an active membership.
        SPUtils.INSTANCE.email = "vip@example.com"
        SPUtils.INSTANCE.pwd = "password1"
        SPUtils.INSTANCE.loginId = "some-id"
        SPUtils.INSTANCE.vipTime = System.currentTimeMillis() / 1000 + 3600
        SPUtils.INSTANCE.showPay = 0
        // A new screen is built for each state so that its setup reads the changed SPUtils values.
        val member = Robolectric.buildActivity(MeActivity::class.java).setup().get()
        assertEquals("会员 vip@example.com", member.findViewById<TextView>(R.id.user_email_tv).text.toString())
        assertEquals("续费", member.findViewById<TextView>(R.id.pay_money_tv).text.toString())
        assertTrue(member.findViewById<TextView>(R.id.free_time_tv).text.startsWith("有效期限: "))

        // A vipTime of 1 second lies far in the past, so the member prefix goes and only the email
        // stays.
        SPUtils.INSTANCE.vipTime = 1
        val lapsed = Robolectric.buildActivity(MeActivity::class.java).setup().get()
        assertEquals("vip@example.com", lapsed.findViewById<TextView>(R.id.user_email_tv).text.toString())
        assertEquals("showPay 0 hides the purchase", View.GONE, lapsed.findViewById<View>(R.id.pay_money_tv).visibility)

        // Logout clears the stored email and switches the same screen to its logged-out views
        // without rebuilding it.
        assertEquals("退出登录成功!", toastAfter { lapsed.findViewById<View>(R.id.logout_tv).performClick() })
        assertNull(SPUtils.INSTANCE.email)
        assertEquals(View.VISIBLE, lapsed.findViewById<View>(R.id.login_tv).visibility)
        assertEquals(View.GONE, lapsed.findViewById<View>(R.id.logout_tv).visibility)
    }
}
