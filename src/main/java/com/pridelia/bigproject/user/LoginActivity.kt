/*
 * Login screen that checks an email and password against the Login records and, on a match, stores
 * the session in SPUtils. BaseActivity.updateVipTime later needs the stored loginId to save a VIP
 * expiry. initViews, run by BaseActivity.onCreate after the layout is set, wires the buttons and
 * starts an interstitial ad for non-VIP users. attemptLogin validates input locally before any
 * network call, and the loading view both shows progress and blocks repeated taps.
 */
package com.pridelia.bigproject.user

import android.content.Context
import android.content.Intent
import android.text.ClipboardManager
import android.text.TextUtils
import android.util.Log

import cn.leancloud.AVObject
import cn.leancloud.AVQuery

import com.pridelia.bigproject.App
import com.pridelia.bigproject.R
import com.pridelia.bigproject.base.BaseActivity
import com.pridelia.bigproject.utils.AlertUtils
import com.pridelia.bigproject.utils.CommonUtils
import com.pridelia.bigproject.utils.KotlinUtils
import com.pridelia.bigproject.utils.SPUtils
import com.pridelia.bigproject.utils.VipUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_login.*

import lib.ui.dialog.ConfirmDialog

class LoginActivity: BaseActivity() {
    private var interstitialAd: InterstitialAd?=null

    override fun getLayoutId(): Int? {
        return R.layout.activity_login
    }

    override fun initViews() {
        super.initViews()
        login_bt.setOnClickListener{
            // Taps while a query is running are ignored, so only one lookup from this button is in
            // flight at a time.
            if(!loadingView.isShowing()){
                attemptLogin(email_et.text.toString().trim(),pwd_et.text.toString().trim())
            }
        }
        register_tv.setOnClickListener{
            startActivity(Intent(this,RegisterActivity::class.java))
            // Finishing here means Back from registration does not return to this screen.
            finish()
        }
        login_forget_tv.setOnClickListener {
            openWechatDialog()
        }
        back_iv.setOnClickListener{
            finish()
        }
        initInterstitialAd()
    }



    private fun attemptLogin(email:String,pwd:String){
        if(TextUtils.isEmpty(email)||TextUtils.isEmpty(pwd)){
            AlertUtils.alert("Email或密码为空!")
            return
        }
        // Lengths are checked after trimming: a 7-character password or either field over 36 is
        // rejected, while 8 to 36 moves on to the email format check.
        if(email.length>36||pwd.length>36||pwd.length<8){
            AlertUtils.alert("Email或密码长度不合法!")
            return
        }
        if(!CommonUtils.checkEmail(email)){
            AlertUtils.alert("Email格式不正确!")
            return
        }
        loadingView.show()
        // Looks up records by email; if several match, only the first one returned is compared.
        val query = AVQuery<AVObject>("Login")
        query.whereEqualTo("email", email)
        query.findInBackground().subscribe(object : Consumer<List<AVObject>> {
            override fun accept(avObjects: List<AVObject>?) {
                loadingView.hide()
                if (avObjects != null && !avObjects.isEmpty()) {
                    val clazz = avObjects[0]
                    val pwdFromServe = clazz.getString("pwd")
                    val vipTime = clazz.getLong("vipTime")
                    val id = clazz.getObjectId()
                    // A wrong password and an unknown email give the same alert.
                    if(pwd!=pwdFromServe){
                        AlertUtils.alert("账号或者密码输入有误,请重试!")
                    }else{
                        // The email, password, object id and expiry stored here are what the VIP
                        // logic reads later.
                        SPUtils.INSTANCE.email = email
                        SPUtils.INSTANCE.pwd = pwdFromServe
                        SPUtils.INSTANCE.loginId = id
                        SPUtils.INSTANCE.vipTime = vipTime
                        finish()
                        AlertUtils.alert("登录成功!")
                    }
                } else {
                    AlertUtils.alert("账号或者密码输入有误,请重试!")
                }
            }
        }, object : Consumer<Throwable> {
            override fun accept(throwable: Throwable) {
                loadingView.hide()
                AlertUtils.alert("网络异常,请重试!")
            }
        }).isDisposed
    }

    private fun openWechatDialog(){
        // Copies the wx_num string resource to the clipboard before asking whether to open the
        // messaging app through KotlinUtils.getWechatApi.
        val cm = App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setText(getString(R.string.wx_num))
        ConfirmDialog(this,"提示","微信号已经复制到粘贴板,跳转到微信联系客服?","去微信添加","算了",object : ConfirmDialog.Listener{
            override fun onCancel() {}

            override fun onConfirm() {
                KotlinUtils.getWechatApi(this@LoginActivity)
            }
        }).show()
    }

    /**
     * 广告初始化
     */
    private fun initInterstitialAd(){
        // VIP users never initialize or load the ad.
        if(VipUtils.checkIsVipUser()){
            return
        }
        MobileAds.initialize(this, resources.getString(R.string.ADMOB_APP_ID_NEW))
        interstitialAd = InterstitialAd(this)
        interstitialAd?.apply {
            this.setAdUnitId(resources.getString(R.string.INTERSTITIAL_AD_ID_START_USE))
            loadAd(AdRequest.Builder().build())
            adListener=object : AdListener(){
                // The ad is shown as soon as it loads, with no further trigger.
                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    interstitialAd?.show()
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    // Failures only log the error code, and the screen works the same without the
                    // ad.
                    Log.d("MainActivity", "initInterstitialAd onAdFailedToLoad errorCode=$errorCode")
                }

                override fun onAdOpened() {
                    // Code to be executed when the ad is displayed.
                }

                override fun onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                }
                override fun onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                }

                override fun onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                }
            }
        }
    }
}
