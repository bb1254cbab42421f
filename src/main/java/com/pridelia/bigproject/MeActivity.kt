/*
 * Shows the account screen: login state, membership expiry, a pay or renew button, the app
 * version, store and WeChat links, and an interstitial ad for non-VIP users. refreshAccountView
 * redraws all of this from values in SPUtils.INSTANCE. It is called from onCreate, onResume,
 * logout and the PayResultEvent handler. Clicks from every registered view arrive in one onClick
 * that branches on view id.
 */
package com.pridelia.bigproject

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.ClipboardManager
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.pridelia.bigproject.base.BaseActivity
import com.pridelia.bigproject.event.PayResultEvent
import com.pridelia.bigproject.R.id as ViewIds
import com.pridelia.bigproject.user.LoginActivity
import com.pridelia.bigproject.utils.AlertUtils
import com.pridelia.bigproject.utils.AppUtils
import com.pridelia.bigproject.utils.CommonUtils
import com.pridelia.bigproject.utils.KotlinUtils
import com.pridelia.bigproject.utils.SPUtils
import com.pridelia.bigproject.utils.VipUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import lib.ui.dialog.ConfirmDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 我的相关
 */
class MeActivity : BaseActivity(), View.OnClickListener {

    /**
     * Only written in onCreate, where it receives the app version text.
     */
    private var versionTextView: TextView? = null
    /**
     * Stays null for VIP users because initInterstitialAd returns before creating it.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * Picks one of three layouts: logged out; logged in with vipTime in the future (member); or
     * logged in without a future vipTime. Because the same views are reused across calls, each
     * branch sets the visibility of the text views it relies on.
     */
    private fun refreshAccountView() {
        var name = SPUtils.INSTANCE.email

        if (VipUtils.checkLogin()) {
            findViewById<TextView>(ViewIds.logout_tv).visibility = View.VISIBLE

            val vipTime = SPUtils.INSTANCE.vipTime
            // name!! throws if no email is stored while logged in. The email is cut to its first
            // 30 characters, so a 45-character address shows only 30.
            if (name!!.length > 30) {
                name = name.substring(0, 30)
            }

            // vipTime is in seconds, so it is compared with the current time divided by 1000 and
            // multiplied by 1000 before formatting. A vipTime one day ahead (now plus 86400)
            // selects the member view.
            if (vipTime > System.currentTimeMillis() / 1000) {
                findViewById<TextView>(ViewIds.login_tv).visibility = View.GONE
                findViewById<TextView>(ViewIds.free_time_tv).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.user_email_tv).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.pay_money_tv).visibility = View.VISIBLE

                Glide.with(this).load(R.mipmap.user_login2).into(findViewById<ImageView>(ViewIds.account_iv))
                findViewById<TextView>(ViewIds.user_email_tv).text = "会员 $name"
                findViewById<TextView>(ViewIds.pay_money_tv).text = "续费"
                val time = CommonUtils.timeStamp2Date(vipTime * 1000)
                findViewById<TextView>(ViewIds.free_time_tv).text = "有效期限: $time"
            } else {
                findViewById<TextView>(ViewIds.login_tv).visibility = View.GONE
                findViewById<TextView>(ViewIds.user_email_tv).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.free_time_tv).visibility = View.GONE

                Glide.with(this).load(R.mipmap.logo).into(findViewById<ImageView>(ViewIds.account_iv))
                findViewById<TextView>(ViewIds.user_email_tv).setText(name)

                // A showPay of 0 hides the pay button entirely. Any other value shows it with the
                // open-membership label.
                if (SPUtils.INSTANCE.showPay == 0) {
                    findViewById<TextView>(ViewIds.pay_money_tv).visibility = View.GONE
                } else {
                    findViewById<TextView>(ViewIds.pay_money_tv).visibility = View.VISIBLE
                    findViewById<TextView>(ViewIds.pay_money_tv).text = "开通会员"
                }
            }
        } else {
            findViewById<TextView>(ViewIds.login_tv).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.free_time_tv).visibility = View.GONE
            findViewById<TextView>(ViewIds.user_email_tv).visibility = View.GONE
            // Set visible first, then possibly hidden again by the showPay check below.
            findViewById<TextView>(ViewIds.pay_money_tv).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.logout_tv).visibility = View.GONE

            Glide.with(this).load(R.drawable.account).into(findViewById<ImageView>(ViewIds.account_iv))
            findViewById<TextView>(ViewIds.user_email_tv).setText("点击登录")

            if (SPUtils.INSTANCE.showPay == 0) {
                findViewById<TextView>(ViewIds.pay_money_tv).visibility = View.GONE
            } else {
                findViewById<TextView>(ViewIds.pay_money_tv).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.pay_money_tv).text = "开通会员"
            }
        }
    }

    /**
     * Skips VIP users. Otherwise it initializes MobileAds, builds an interstitial for the
     * start-use ad unit and shows it from onAdLoaded as soon as it loads.
     */
    private fun initInterstitialAd() {
        if (VipUtils.checkIsVipUser()) {
            return
        }

        MobileAds.initialize(this, resources.getString(R.string.ADMOB_APP_ID_NEW))

        interstitialAd = InterstitialAd(this)
        interstitialAd?.adUnitId = resources.getString(R.string.INTERSTITIAL_AD_ID_START_USE)

        val adRequest = AdRequest.Builder().build()
        interstitialAd?.loadAd(adRequest)
        interstitialAd?.adListener = object : AdListener() {
            override fun onAdClosed() {
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                Log.d("MainActivity", "initInterstitialAd onAdFailedToLoad errorCode=$errorCode")
            }

            override fun onAdLeftApplication() {
            }

            override fun onAdOpened() {
            }

            override fun onAdLoaded() {
                interstitialAd?.show()
            }

            override fun onAdClicked() {
            }
        }
    }

    private fun handlePayClick() {
        // Logged-in users get showPurchaseFragment. Others are sent to LoginActivity, and onResume
        // redraws the account view when they return.
        if (VipUtils.checkLogin()) {
            showPurchaseFragment()
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
        }
    }

    private fun openMarket() {
        val uri = Uri.parse("market://details?id=" + packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)

        // NO_HISTORY keeps the store out of this task's back stack, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it as its own document task.
        goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        )
        try {
            startActivity(goToMarket)
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$packageName")))
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
        }
    }

    override fun onClick(view: View?) {
        // Both the rate-us and feedback rows lead to openMarket. Unlisted ids fall to the empty
        // else branch.
        when (view!!.id) {
            R.id.history_back_iv -> {
                finish()
            }
            R.id.rate_us_layout -> openMarket()
            R.id.feed_back_ll -> openMarket()
            R.id.login_tv -> {
                startActivity(Intent(this, LoginActivity::class.java))
            }
            R.id.logout_tv -> {
                // Stored login is cleared before refreshAccountView so the redraw shows the logged-out
                // state.
                SPUtils.INSTANCE.logout()
                refreshAccountView()
                AlertUtils.alert("退出登录成功!")
            }
            R.id.pay_money_tv -> {
                handlePayClick()
            }
            R.id.wx_ll -> {
                // 获取剪贴板管理器：
                val cm = App.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Setting text replaces the clipboard contents with the wx_num string before the
                // dialog appears, whether or not the user confirms.
                cm.text = getString(R.string.wx_num)

                val alertDialog = ConfirmDialog(
                        this,
                        getString(R.string.wx_title),
                        getString(R.string.wx_content),
                        getString(R.string.wx_yes),
                        getString(R.string.wx_no),
                        object : ConfirmDialog.Listener {
                            override fun onCancel() {
                            }

                            override fun onConfirm() {
                                // Only confirming hands off to KotlinUtils.getWechatApi. The
                                // onCancel callback does nothing.
                                KotlinUtils.getWechatApi(this@MeActivity)
                            }
                        }
                )
                alertDialog.show()
            }
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById calls below, whose results are used
        // without null checks.
        setContentView(R.layout.activity_about)
        findViewById<LinearLayout>(R.id.rate_us_layout).setOnClickListener(this)
        findViewById<ImageView>(R.id.history_back_iv).setOnClickListener(this)

        findViewById<LinearLayout>(ViewIds.wx_ll).setOnClickListener(this)

        versionTextView = findViewById<TextView>(R.id.app_version)

        findViewById<LinearLayout>(ViewIds.feed_back_ll).setOnClickListener(this)

        findViewById<TextView>(ViewIds.pay_money_tv).setOnClickListener(this)
        findViewById<TextView>(ViewIds.logout_tv).setOnClickListener(this)
        findViewById<TextView>(ViewIds.login_tv).setOnClickListener(this)

        versionTextView?.text = AppUtils.getAppVersion(this)

        // Registered before refreshAccountView and paired with the unregister in onDestroy.
        EventBus.getDefault().register(this)

        // Called here and again by onResume, so the first display is drawn twice.
        refreshAccountView()

        initInterstitialAd()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Picks up login or logout done in LoginActivity while this screen was hidden.
        refreshAccountView()
    }

    /**
     * Delivered on the main thread because refreshAccountView touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPaySuccess(payResultEvent: PayResultEvent) {
        refreshAccountView()
    }
}
