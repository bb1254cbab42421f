/*
 * Tests services around the screens: time sync, the retry interceptor, the offline notice, the
 * how-to-use video, the WeChat, market and feedback links, and ad loading for non-members. Most
 * checks click a view and then read what Robolectric recorded, such as the last dialog, toast,
 * clipboard text or started intent. Where a fallback is tested, checkActivities(true) makes
 * starting an unresolvable intent fail, so the app's fallback runs.
 */
package com.pridelia.bigproject

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.text.ClipboardManager
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import com.pridelia.bigproject.base.CurrentTimeApi
import com.pridelia.bigproject.main.MainActivity
import com.pridelia.bigproject.user.LoginActivity
import com.pridelia.bigproject.utils.AppUtils
import com.pridelia.bigproject.utils.RetryInterceptor
import com.pridelia.bigproject.utils.SPUtils
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

class ServicesTest : AppTest() {

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun confirm() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs whatever the confirm listener posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun resumeSyncsTimeFromTheTimestampApi() {
        // Building a screen syncs the time. The stored value must lie between clock readings taken
        // before and after, so it is in real milliseconds.
        val before = System.currentTimeMillis()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { SPUtils.INSTANCE.currentTime > 0 }
        assertTrue(SPUtils.INSTANCE.currentTime in before..System.currentTimeMillis())
        // Screens run with a Simplified Chinese locale whatever the device setting.
        assertEquals(Locale.SIMPLIFIED_CHINESE, home.resources.configuration.locales[0])
    }

    @Test
    fun failedTimeSyncReportsAndLeavesStoredTime() {
        // With the server down, only onFailure runs, so the stored 42 must survive.
        server.stop()
        SPUtils.INSTANCE.currentTime = 42
        var failure: Int? = null
        CurrentTimeApi().request(object : CurrentTimeApi.Callback {
            override fun onFailure(code: Int) {
                failure = code
            }

            override fun onSuccess(currentTime: Long) {
                SPUtils.INSTANCE.currentTime = currentTime
            }
        })
        waitFor { failure != null }
        assertEquals(42L, SPUtils.INSTANCE.currentTime)
    }

    @Test
    fun retryInterceptorRetriesFailedAnswersUpToItsCount() {
        var calls = 0
        var code = 500
        // The inner interceptor answers every call without a network, counting calls and returning
        // the current code.
        val client = OkHttpClient.Builder().addInterceptor(RetryInterceptor(2)).addInterceptor { chain ->
            calls++
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("")
                .body("".toResponseBody()).build()
        }.build()
        val request = Request.Builder().url("http://127.0.0.1/").build()
        assertEquals(500, client.newCall(request).execute().code)
        // RetryInterceptor(2) tries once and retries twice on a failed answer, giving 3 calls. A
        // 200 is returned after a single call.
        assertEquals(3, calls)
        code = 200
        calls = 0
        assertEquals(200, client.newCall(request).execute().code)
        assertEquals(1, calls)
    }

    @Test
    fun offlineResumeShowsNoticeThatOpensSettings() {
        val connectivity = App.app.getSystemService(ConnectivityManager::class.java)
        // A null active network makes AppUtils.isConnected report offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // Setting up the home screen offline shows a notice at once, and confirming it opens the
        // system settings.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("网络连接异常,请开启网络", latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(home).nextStartedActivity.action)
    }

    @Test
    fun howToUsePlaysPausesAndCloses() {
        // The register extra makes StartUseActivity show the how-to-use dialog during setup.
        val intent = Intent(App.app, StartUseActivity::class.java).putExtra("register", true)
        val activity = Robolectric.buildActivity(StartUseActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag("tag_fragment_how_to_use") as HowToUseFragment
        val view = fragment.requireView()
        val frame = view.findViewById<View>(R.id.video_fl).layoutParams
        // The frame's height is screen height minus status bar minus 140 dp, and its width is half
        // of that. With 1920, 75 and density 3.0, the height is 1920 − 75 − 420 = 1425 and the
        // width is 712.
        assertEquals(AppUtils.deviceHeight() - AppUtils.getStatusBarHeight() - AppUtils.dp2px(140f), frame.height)
        assertEquals(frame.height / 2, frame.width)

        val video = shadowOf(view.findViewById<VideoView>(R.id.video_view))
        val play = view.findViewById<View>(R.id.play_iv)
        // Pins the raw id so that the expected URI string below stays in step with it.
        assertEquals(2131689472, R.raw.how_to_use)
        assertEquals("android.resource://com.pridelia.bigproject/2131689472", video.videoURIString)
        // Playback starts on its own, and the button shows tv_play while the video plays.
        assertTrue(view.findViewById<VideoView>(R.id.video_view).isPlaying)
        assertEquals(R.mipmap.tv_play, shadowOf(play.background).createdFromResId)

        // Seeking before the pause shows that pausing and then playing resumes from 1500 ms rather
        // than restarting.
        view.findViewById<VideoView>(R.id.video_view).seekTo(1500)
        play.performClick()
        assertFalse(view.findViewById<VideoView>(R.id.video_view).isPlaying)
        assertEquals(R.mipmap.tv_pause, shadowOf(play.background).createdFromResId)
        play.performClick()
        assertTrue(view.findViewById<VideoView>(R.id.video_view).isPlaying)
        assertEquals(1500, view.findViewById<VideoView>(R.id.video_view).currentPosition)

        // click_tv dismisses the dialog; idling completes the removal before the tag lookup.
        view.findViewById<View>(R.id.click_tv).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("tag_fragment_how_to_use"))
    }

    @Test
    fun wechatContactCopiesIdAndOpensWechat() {
        val clipboard = App.app.getSystemService(ClipboardManager::class.java)
        val me = Robolectric.buildActivity(MeActivity::class.java).setup().get()
        // The WeChat entry copies the id and shows a notice; confirming it starts an intent for
        // the WeChat package.
        me.findViewById<View>(R.id.wx_ll).performClick()
        assertEquals(me.getString(R.string.wx_num), clipboard.text.toString())
        assertEquals(me.getString(R.string.wx_content), latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm()
        assertEquals("com.tencent.mm", shadowOf(me).nextStartedActivity.component!!.packageName)

        clipboard.text = ""
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.login_forget_tv).performClick()
        assertEquals(me.getString(R.string.wx_num), clipboard.text.toString())
        // With activity checks on, starting WeChat fails because nothing resolves it, and the app
        // shows a not-installed toast instead.
        shadowOf(App.app).checkActivities(true)
        confirm()
        assertEquals("发现您手机没有安装微信耶", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rateAndFeedbackOpenTheMarketElseTheWebPage() {
        val me = Robolectric.buildActivity(MeActivity::class.java).setup().get()
        me.findViewById<View>(R.id.rate_us_layout).performClick()
        // Rate opens a market URI for the app's own package.
        assertEquals("market://details?id=com.pridelia.bigproject", shadowOf(me).nextStartedActivity.dataString)

        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.pridelia.bigproject"))
        shadowOf(App.app.packageManager).addResolveInfoForIntent(web, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        // Only the web page resolves now, so with checks on the market intent fails and feedback
        // falls back to the web page.
        shadowOf(App.app).checkActivities(true)
        me.findViewById<View>(R.id.feed_back_ll).performClick()
        assertEquals(web.dataString, shadowOf(me).nextStartedActivity.dataString)
    }

    @Test
    fun onlyNonMembersLoadAnAd() {
        // Counts logged ad load failures, which tell whether a screen asked for an ad.
        val failedLoads = { ShadowLog.getLogsForTag("MainActivity").count { it.msg.contains("onAdFailedToLoad") } }
        Robolectric.buildActivity(MeActivity::class.java).setup()
        // A non-member's account screen asks for one ad.
        waitFor { failedLoads() == 1 }

        SPUtils.INSTANCE.email = "vip@example.com"
        SPUtils.INSTANCE.pwd = "password1"
        SPUtils.INSTANCE.loginId = "some-id"
        SPUtils.INSTANCE.vipTime = System.currentTimeMillis() / 1000 + 3600
        // An active member's login screen asks for none, so the count stays at 1.
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, failedLoads())
    }
}
