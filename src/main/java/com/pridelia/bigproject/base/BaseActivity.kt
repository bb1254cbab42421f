/*
 * Base screen that applies the wrapped locale context, sets an optional layout, and then runs
 * initData before initViews. It also drives a Google Play in-app purchase that extends a VIP
 * expiry time. startPurchase builds the billing client, queries one SKU and launches the flow.
 * Results return through onPurchasesUpdated, which consumes each new purchase and computes a new
 * expiry from SPUtils.currentTime; syncTime refreshes that value on every resume. updateVipTime
 * writes the expiry, in seconds, to the user's Login object and to local storage, and subclasses
 * react through the onActivationStart and refreshVipState hooks.
 */
package com.pridelia.bigproject.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity

import cn.leancloud.AVObject

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.pridelia.bigproject.event.PayResultEvent
import com.pridelia.bigproject.user.LoginActivity
import com.pridelia.bigproject.user.PayDialogFragment
import com.pridelia.bigproject.utils.AlertUtils
import com.pridelia.bigproject.utils.AppUtils
import com.pridelia.bigproject.utils.LanguageUtils
import com.pridelia.bigproject.utils.SPUtils
import com.pridelia.bigproject.utils.VipUtils

import io.reactivex.functions.Consumer

import lib.ui.dialog.ChoiceDialog
import lib.ui.dialog.LoadingDialog
import lib.ui.dialog.NoticeDialog

import org.greenrobot.eventbus.EventBus

abstract class BaseActivity : AppCompatActivity(), PurchasesUpdatedListener {
    private var progressDialog: LoadingDialog?=null
    private var networkDialog: NoticeDialog?=null
    /**
     * Assigned anew by each startPurchase call; handlePurchase relies on it, which holds because
     * purchase updates only reach this activity through a client built there with this activity as
     * listener.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Only 0 selects the yearly SKU and a 120-month period; every other value, including this
     * default of 3, means the monthly SKU and 1 month.
     */
    private var payType: Int = 3

    private fun getPeriod(): Int{
        return if(payType==0){
            120
        }else{
            1
        }
    }

    open fun getLayoutId(): Int? {
        return null
    }

    protected open fun initViews() {}

    protected open fun initData(){}

    /**
     * On success the server time is stored in SPUtils.currentTime; on failure the previous value
     * stays and is still used by the pay dialog and the expiry arithmetic.
     */
    private fun syncTime(){
        CurrentTimeApi().request(CurrentTimeCallback())
    }

    override fun attachBaseContext(newBase: Context?) {
        val context = LanguageUtils.wrapContext(newBase)
        super.attachBaseContext(context)
    }

    fun startPurchase(type:Int){
        payType = type
        val id = getSkuId(type)
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases() // enable pending purchases
                .setListener(this)
                .build()
        billingClient.startConnection(object : BillingClientStateListener{
            override fun onBillingServiceDisconnected() {
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val skuList = ArrayList<String>()
                    val skuDetailsParamsBuilder=SkuDetailsParams.newBuilder()
                    skuList.add(id)
                    skuDetailsParamsBuilder.setSkusList(skuList).setType("inapp")
                    billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),object : SkuDetailsResponseListener{
                        override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList:List<SkuDetails>?) {
                            if(billingResult.responseCode==BillingClient.BillingResponseCode.OK&&skuDetailsList!=null){
                                for(sku in skuDetailsList){
                                    val id2=sku.sku
                                    val skuPrice=sku.price
                                    // Launches the flow only for the detail whose id matches the
                                    // requested one; a failed or empty query does nothing.
                                    if(id==id2){
                                        val billingParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(sku)
                                        val params = billingParams.build()
                                        billingClient.launchBillingFlow(this@BaseActivity, params)
                                    }
                                }
                            }
                        }
                    })
                }
            }
        })
    }

    fun showPayDialog(type:Int){
        // The secondary button's label and action depend on whether the synced time is past a
        // fixed cutoff: after it, that button opens VipUtils' alternative buy dialog, and before
        // it, the button only dismisses.
        val cancelBt = if(SPUtils.INSTANCE.currentTime>1587454135000) "支付宝/微信" else "取消"
        ChoiceDialog(this,"提示","请选择支付方式","Google内购",cancelBt,object : ChoiceDialog.Listener{
            override fun onCancel() {
                if(SPUtils.INSTANCE.currentTime>1587454135000){
                    VipUtils.showBuyDialog(this@BaseActivity,type)
                }
            }
            override fun onConfirm() {
                startPurchase(type)
            }
        }).show()
    }

    override fun onResume() {
        super.onResume()
        if(!AppUtils.isConnected()){
            // Built once and reused, so repeated resumes while offline reshow one dialog instead
            // of stacking new ones; confirm opens the system settings.
            if(networkDialog==null){
                networkDialog = NoticeDialog(this,"提示","网络连接异常,请开启网络","确定",null,object : NoticeDialog.Listener{
                    override fun onCancel() {
                    }

                    override fun onConfirm() {
                        AppUtils.openSettingUI(this@BaseActivity)
                    }
                },false)
            }
            networkDialog?.show()
        }
        syncTime()
    }

    /**
     * One loading dialog is created lazily and shared with dismissProgress, which does nothing if
     * it was never shown.
     */
    protected fun showProgress(){
        if(progressDialog ==null){
            progressDialog = LoadingDialog(this,"初始化中")
        }
        progressDialog?.show()
    }

    open fun onActivationStart(){}

    protected fun dismissProgress(){
        progressDialog?.dismiss()
    }

    fun showPurchaseFragment(){
        showGoogleFragment(this)
    }

    fun showGoogleFragment(activity: FragmentActivity?){
        if(activity==null){
            return
        }
        if(!activity.isFinishing&&!activity.isDestroyed){
            val transaction = activity.supportFragmentManager.beginTransaction()
            // Any dialog already under the tag is removed in the same transaction, so at most one
            // PayDialogFragment shows; the back stack entry lets Back undo it.
            val fragment = activity.supportFragmentManager.findFragmentByTag("tag_fragment_google")
            if(fragment!=null){
                transaction.remove(fragment)
            }
            transaction.addToBackStack(null)
            PayDialogFragment.newInstance().show(transaction,"tag_fragment_google")
        }
    }

    /**
     * The layout is set first, so initData and then initViews can reach the views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layoutId = getLayoutId()
        if(layoutId!=null){
            setContentView(layoutId)
        }
        initData()
        initViews()
    }

    class CurrentTimeCallback: CurrentTimeApi.Callback{
        override fun onFailure(code: Int) {
        }

        override fun onSuccess(currentTime: Long) {
            SPUtils.INSTANCE.currentTime = currentTime
        }
    }

    /**
     * google内购回调
     */
    override fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?) {
        // Only an OK result with a non-null list is processed; cancellation and errors are
        // ignored.
        if(billingResult==null) return
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (purchases != null) {
                    for (purchase in purchases) {
                        handlePurchase(purchase)
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
            }
            else -> {
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            runOnUiThread {
                onActivationStart()
                AlertUtils.alert("正在激活中,请稍等")
            }
            // A new, unacknowledged purchase is consumed so the product can be bought again. Only
            // a successful consume extends the expiry; a failed consume or an already acknowledged
            // purchase just refreshes the shown state. Purchases not in the PURCHASED state, such
            // as pending ones, are skipped entirely.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .setDeveloperPayload(purchase.developerPayload)
                        .build()
                billingClient.consumeAsync(acknowledgePurchaseParams,object : ConsumeResponseListener{
                    override fun onConsumeResponse(billingResult: BillingResult, token:String?) {
                        if(billingResult.responseCode==BillingClient.BillingResponseCode.OK){
                            // vipTime is kept in seconds and currentTime in milliseconds, so
                            // vipTime is scaled up first; a positive result means time is still
                            // left on the membership.
                            val remainTime = SPUtils.INSTANCE.vipTime*1000-SPUtils.INSTANCE.currentTime
                            // Months from getPeriod times 31 days in milliseconds: monthly gives
                            // 1*31*24*60*60*1000L = 2,678,400,000, and yearly's 120 gives
                            // 321,408,000 in Int before the final 1000L factor widens the product
                            // to Long.
                            val newTime = SPUtils.INSTANCE.currentTime+getPeriod()* 31*24*60*60*1000L
                            // Unexpired time carries over: with 5 days left, a monthly purchase
                            // ends 31 + 5 days from now; otherwise the new period starts now.
                            val vipTime = if(remainTime>0) newTime+remainTime else newTime
                            updateVipTime(vipTime/1000)
                        }else{
                            runOnUiThread {
                                refreshVipState()
                            }
                        }
                    }
                })
            } else {
                runOnUiThread {
                    refreshVipState()
                }
            }
        }
    }

    open fun refreshVipState(){}

    /**
     * Requires a logged-in user: with an empty loginId the session is cleared, LoginActivity opens
     * and the computed expiry is dropped without being stored.
     */
    private fun updateVipTime(vipTime:Long){
        val loginId = SPUtils.INSTANCE.loginId
        if(TextUtils.isEmpty(loginId)){
            SPUtils.INSTANCE.logout()
            //loginId为空,跳到登陆页
            startActivity(Intent(this, LoginActivity::class.java))
            AlertUtils.alert("请先登录后再激活!")
            return
        }
        val obj = AVObject.createWithoutData("Login", loginId)
        obj.put("vipTime", vipTime)
        // On success the local copy is updated, the screen refreshes and a PayResultEvent is
        // posted for EventBus subscribers.
        obj.saveInBackground().subscribe(object: Consumer<AVObject> {
            override fun accept(t: AVObject) {
                refreshVipState()
                SPUtils.INSTANCE.vipTime = vipTime
                AlertUtils.alert("恭喜你,激活会员成功!")
                EventBus.getDefault().post(PayResultEvent())
            }
        },object : Consumer<Throwable> {
            override fun accept(t: Throwable) {
                //谷歌账户激活会员成功但是保存到服务器失败,此时保存在本地激活成功
                SPUtils.INSTANCE.vipTime = vipTime
                refreshVipState()
                AlertUtils.alert("网络异常,激活失败,请重试")
            }
        }).isDisposed
    }

    /**
     * Maps 0 to the yearly product id and every other value to monthly, matching getPeriod.
     */
    private fun getSkuId(payType: Int):String{
        val id: String
        if(payType==0){
            id = "pay_year"
        }else{
            id = "pay_monthly"
        }
        return id
    }
}
