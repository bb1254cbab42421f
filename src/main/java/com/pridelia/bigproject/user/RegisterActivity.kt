/*
 * Registration screen. register_bt validates the trimmed input, and validateInput checks the cloud
 * "Login" table for the email. saveAccount then creates the record, stores the credentials
 * locally, grants first-time trial time and opens StartUseActivity. The loading view acts as the
 * busy flag: it is shown before the lookup and hidden on every end path, and taps are ignored
 * while it shows. Non-VIP users also get an interstitial ad, loaded when the views are set up and
 * shown as soon as it loads.
 */
package com.pridelia.bigproject.user

import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import cn.leancloud.AVObject
import cn.leancloud.AVQuery

import com.pridelia.bigproject.R
import com.pridelia.bigproject.StartUseActivity
import com.pridelia.bigproject.R.id as ViewIds
import com.pridelia.bigproject.base.BaseActivity
import com.pridelia.bigproject.utils.AlertUtils
import com.pridelia.bigproject.utils.CommonUtils
import com.pridelia.bigproject.utils.SPUtils
import com.pridelia.bigproject.utils.VipUtils
import com.pridelia.bigproject.widget.LoadingProgress
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

import io.reactivex.functions.Consumer

//注册页
class RegisterActivity : BaseActivity() {

  //插屏广告管理
  private var interstitialAd: InterstitialAd? = null

  //初始化插屏广告,加载完成后直接展示
  private fun initInterstitialAd() {
    //会员用户
    if (VipUtils.checkIsVipUser()) return

    MobileAds.initialize(this, resources.getString(R.string.ADMOB_APP_ID_NEW))
    interstitialAd = InterstitialAd(this)
    interstitialAd?.adUnitId = resources.getString(R.string.INTERSTITIAL_AD_ID_START_USE)
    interstitialAd?.loadAd(AdRequest.Builder().build())

    interstitialAd?.adListener = object : AdListener() {
      override fun onAdLoaded() {
        // The ad is shown right away on load, with no user action.
        interstitialAd?.show()
      }

      override fun onAdFailedToLoad(errorCode: Int) {
        Log.d("MainActivity", "initInterstitialAd onAdFailedToLoad errorCode=$errorCode")
      }

      override fun onAdOpened() {
      }

      override fun onAdLeftApplication() {
      }

      override fun onAdClosed() {
      }

      override fun onAdClicked() {
      }
    }
  }

  override fun getLayoutId(): Int? {
    return R.layout.activity_register
  }

  override fun initViews() {
    super.initViews()
    findViewById<TextView>(ViewIds.register_bt).setOnClickListener {
      //正在验证
      if (findViewById<LoadingProgress>(ViewIds.loadingView).isShowing()) return@setOnClickListener
      // Both values are trimmed, so blank fields fail the empty check.
      val email = findViewById<EditText>(ViewIds.email_et).text.toString().trim()
      val pwd = findViewById<EditText>(ViewIds.pwd_et).text.toString().trim()
      validateInput(email, pwd)
    }
    findViewById<ImageView>(ViewIds.back_iv).setOnClickListener {
      finish()
    }
    //插屏广告
    initInterstitialAd()
  }

  private fun saveAccount(email: String, pwd: String) {

    val avObject = AVObject("Login")
    avObject.put("email", email)
    avObject.put("pwd", pwd)
    avObject.put("pwd", pwd)
    // The loading view is hidden first on both paths, and a null result counts as a network
    // failure.
    avObject.saveInBackground().subscribe(Consumer { t ->
      findViewById<LoadingProgress>(ViewIds.loadingView).hide()
      if (t == null) {
        AlertUtils.alert("网络异常,请重试!")
        return@Consumer
      }
      AlertUtils.alert("注册成功!")
      //保存文件
      SPUtils.INSTANCE.email = email
      SPUtils.INSTANCE.pwd = pwd
      // loginId keeps the server objectId of the new record.
      SPUtils.INSTANCE.loginId = t.objectId
      //首次注册赠送试用时间
      if (!SPUtils.INSTANCE.isAlreadyTry) {
        // vipTime is in seconds: currentTime in ms divided by 1000, plus two hours, so
        // 1,000,000,000 ms gives 1,007,200. isAlreadyTry stops a later registration on this device
        // from granting it again.
        SPUtils.INSTANCE.vipTime = SPUtils.INSTANCE.currentTime / 1000 + 2L * 3600
        SPUtils.INSTANCE.isAlreadyTry = true
      }
      val intent = Intent(this@RegisterActivity, StartUseActivity::class.java)
      intent.putExtra("register", true)
      startActivity(intent)
      // The screen is closed so back does not return to the form.
      finish()
    }, Consumer { e ->
      findViewById<LoadingProgress>(ViewIds.loadingView).hide()
      AlertUtils.alert("网络异常,请重试!")
    }).isDisposed
  }

  private fun validateInput(email: String, pwd: String) {
    if (TextUtils.isEmpty(email) || TextUtils.isEmpty(pwd)) {
      AlertUtils.alert("Email或密码为空!")
      return
    }
    // Both values must be at most 36 chars and the password at least 8, so a 7-char password is
    // rejected.
    if (email.length > 36 || pwd.length > 36 || pwd.length < 8) {
      AlertUtils.alert("Email或密码长度不合法!")
      return
    }
    //验证Email
    if (!CommonUtils.checkEmail(email)) {
      AlertUtils.alert("Email格式不正确!")
      return
    }

    //验证Email是否已经存在
    findViewById<LoadingProgress>(ViewIds.loadingView).show()
    // No match means the email is free. The loading view stays shown through saveAccount, which
    // hides it when saving ends. Any match hides it and shows an alert.
    AVQuery<AVObject>("Login").whereEqualTo("email", email).findInBackground().subscribe(Consumer { t ->
      if (t.isNullOrEmpty()) {
        saveAccount(email, pwd)
        return@Consumer
      }
      findViewById<LoadingProgress>(ViewIds.loadingView).hide()
      AlertUtils.alert("Email已经存在,请登录或者更换Email注册")
    }, Consumer { e ->
      findViewById<LoadingProgress>(ViewIds.loadingView).hide()
      AlertUtils.alert("网络异常,请重试!")
    }).isDisposed
  }
}
