/*
 * Shows an activation-code dialog that gives three ways to get VIP time: copy a WeChat ID, copy a
 * payment account and open Alipay, or enter a code. A code is looked up in the LeanCloud "Vip"
 * class, and its "month" value becomes an expiry in seconds that is written to the user's "Login"
 * record. After that write succeeds, the expiry is also stored locally, a PayResultEvent is
 * posted, the used code is deleted in the background and the dialog closes. Server callbacks reach
 * the loading view through requireView(), so requests are disposed together with the view.
 */
package com.pridelia.bigproject

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.ClipboardManager
import android.text.Html
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import cn.leancloud.AVObject
import cn.leancloud.AVQuery

import com.pridelia.bigproject.event.PayResultEvent
import com.pridelia.bigproject.utils.AlertUtils
import com.pridelia.bigproject.utils.AppUtils
import com.pridelia.bigproject.utils.SPUtils
import com.pridelia.bigproject.utils.VipUtils
import com.pridelia.bigproject.utils.ZfbUtils
import com.pridelia.bigproject.widget.LoadingProgress
import com.pridelia.bigproject.R.id as ViewIds

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import lib.ui.dialog.ConfirmDialog
import org.greenrobot.eventbus.EventBus

import java.util.concurrent.TimeUnit

class ActivationCodeDialog : DialogFragment(), View.OnClickListener {
    companion object {
        /**
         * The position is read back in onCreateView, which uses 1 when the argument is absent.
         */
        fun newInstance(payPosition: Int): ActivationCodeDialog {
            return ActivationCodeDialog().apply {
                arguments = Bundle().apply {
                    putInt(
                        "key_pay_position",
                        payPosition
                    )
                }
            }
        }
    }

    private lateinit var viewRoot: View
    private var payPosition: Int = 1
    /**
     * Display price shown in the tips and reminders; onCreateView replaces it with the scaled
     * server price.
     */
    private var price: String = "7"
    private var cancelable = true
    /**
     * pollDisposable owns the Alipay reminder loop and requestDisposable the latest server call;
     * each new assignment overwrites the previous reference.
     */
    private var pollDisposable: Disposable? = null
    private var requestDisposable: Disposable? = null
    /**
     * transferred picks which reminder the next tick shows, and pollCount limits the reminders to
     * three per launch.
     */
    private var transferred = false
    private var pollCount = 0


    private fun copyWxNumber() {
        App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE).let {
            (it as ClipboardManager).run {
                this.text = getString(R.string.wx_num)
                AlertUtils.alert("探探小助手微信号helper_wx001已经复制到您的粘贴板")
            }
        }
    }


    /**
     * 购买码
     */
    private fun launchAlipay() {
        // Resetting before restarting stops a second tap from stacking loops and gives every
        // launch the full three reminders.
        pollDisposable?.dispose()
        pollCount = 0
        transferred = false
        App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE).let {
            (it as ClipboardManager).run {
                this.text = "helper@pay.example"
            }
        }
        ZfbUtils.openAlipayPayPage(context).also {
            if (it) {
                AlertUtils.alert1("探探小助手支付宝账号helper@pay.example已经复制到您的粘贴板")
                // Ticks at 2 s, 4 s and 6 s show the transfer prompt, then the account prompt,
                // then the transfer prompt again, because transferred starts false and flips each
                // time; the tick at 8 s disposes the loop.
                pollDisposable =
                    Observable.interval(2L, 2L, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<Long> {
                            if (pollCount < 3) {
                                if (transferred) {
                                    AlertUtils.alert1("探探小助手支付宝账号helper@pay.example已经复制到您的粘贴板")
                                } else {
                                    AlertUtils.alert1("请给探探小助手转账${price}，探探小助手很快会通过支付宝给您发送激活码")
                                }
                                pollCount++
                                transferred = !transferred
                            } else {
                                pollDisposable?.dispose()
                            }
                        })

            } else {
                AlertUtils.alert("未能打开支付宝，请手动打开")
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.click_wx_tv -> copyWxNumber()
            R.id.to_buy_tv -> launchAlipay()
            R.id.input_code_tv -> {
                //防止加载窗显示的时候，再次提交结果
                if (!requireView().findViewById<LoadingProgress>(ViewIds.loadingView)
                        .isShowing()
                ) {
                    verifyActivationCode()
                }
            }
        }

    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE) //设置无标题
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Inflated with the activity's inflater; not attached here, the dialog attaches it.
        viewRoot = LayoutInflater.from(activity).inflate(R.layout.fragment_please, container, false)
        viewRoot.findViewById<View>(R.id.input_code_tv).setOnClickListener(this)
        viewRoot.findViewById<View>(R.id.click_wx_tv).setOnClickListener(this)
        viewRoot.findViewById<View>(R.id.to_buy_tv).setOnClickListener(this)

        payPosition = arguments?.getInt(
            "key_pay_position",
            1
        )
            ?: 1

        //动态拉取的价格
        val priceArray = VipUtils.parsePriceList()

        // A missing or short price list gives "1". With list ["1","2","3"] and position 1, the
        // value is "2".
        val priceStr = if (priceArray.isNullOrEmpty() || payPosition >= priceArray.size) "1" else priceArray[payPosition]

        // The price is the list value times 7 with one decimal, so "2" becomes "14.0" and the
        // default "1" becomes "7.0". Only an unparsable value falls back to "7". String.format
        // uses the default locale, so the decimal separator follows the device.
        price = try {
            String.format(
                "%.1f",
                priceStr.toFloat() * 7)
        } catch (e: Exception) {
            e.printStackTrace()
            "7"
        }

        // HTML so the button name appears bold and black inside the tip.
        val zfb_tips =
            "使用支付宝购买激活码,您需点击「<strong>" + "<font color=\"#000000\" st>" + "购买激活码" + "</font>" + "</strong>" + "」按钮跳转到支付宝，并转账支付${price}元"

        viewRoot.findViewById<TextView>(R.id.zfb_top_tv).text =
            Html.fromHtml(zfb_tips)
        return viewRoot
    }

    /**
     * The reminder loop runs on intervals rather than on view callbacks, so it is disposed only
     * when the fragment itself is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        pollDisposable?.dispose()
    }

    override fun onStart() {
        super.onStart()
        // Returns without changes when no dialog is attached.
        val dialog: Dialog = dialog ?: return

        dialog.setCancelable(cancelable)
        // Touching outside never closes the dialog, even while back-press cancelling is allowed.
        dialog.setCanceledOnTouchOutside(false)
        val metrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(metrics)
        dialog.window?.apply {
            setDimAmount(0.8f)
            setGravity(Gravity.CENTER)
            // Width is 88% of the screen, so on a 1080 px display the window is 950 px wide.
            setLayout(
                (metrics.widthPixels * 0.88f).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    private fun isActivityAlive(): Boolean {
        return activity != null && !activity!!.isFinishing && !activity!!.isDestroyed
    }

    private fun verifyActivationCode() {
        // Requires the view to exist and is reached only from onClick.
        val codeEt = requireView().findViewById<EditText>(ViewIds.pwd_code_et)
        val code = codeEt.text.toString().trim()
        if (TextUtils.isEmpty(code)) {
            AlertUtils.alert("激活码不能为空")
            return
        }
        requireView().findViewById<LoadingProgress>(ViewIds.loadingView).show()
        // Only the first record whose "code" matches is used. The loading view stays visible until
        // saveVipTime finishes or fails.
        requestDisposable = AVQuery<AVObject>("Vip")
            .whereEqualTo("code", code).findInBackground()
            .subscribe({
                if (it == null || it.isEmpty()) {
                    requireView().findViewById<LoadingProgress>(ViewIds.loadingView).hide()
                    AlertUtils.alert("激活码错误1")
                } else {
                    val day = it[0].getInt("month")
                    // Each "month" counts as 31 days in milliseconds, so 3 gives 3 × 2,678,400,000
                    // = 8,035,200,000 ms.
                    val vipTime = day * 31L * 24 * 60 * 60 * 1000
                    // The stored vipTime is in seconds, so it is scaled to milliseconds. A
                    // positive result means VIP is still running, and that remaining time is added
                    // to the new period instead of being lost.
                    val remainTime = SPUtils.INSTANCE.vipTime * 1000L - System.currentTimeMillis()
                    val endTime =
                        if (remainTime > 0) System.currentTimeMillis() + vipTime + remainTime else System.currentTimeMillis() + vipTime
                    // The result is turned back into seconds to match the stored format.
                    val value = endTime / 1000
                    saveVipTime(value, it[0].objectId)
                }
            },
                {
                    requireView().findViewById<LoadingProgress>(ViewIds.loadingView).hide()
                    AlertUtils.alert("网络异常,请重试")
                })

    }


    /**
     * Both buttons retry the same save with the same values, so the user can repeat until it
     * succeeds. Nothing is shown if the activity is finishing or destroyed.
     */
    private fun showNetworkErrorDialog(vipTime: Long, vipId: String) {
        if (isActivityAlive()) {
            ConfirmDialog(
                requireActivity(), AppUtils.getLocalString(R.string.dialog_title), "网络异常,请刷新支付结果", AppUtils.getLocalString(R.string.confirm), null,
                object : ConfirmDialog.Listener {
                    override fun onCancel() {
                        saveVipTime(vipTime, vipId)
                    }

                    override fun onConfirm() {
                        saveVipTime(vipTime, vipId)
                    }

                }).show()
        }
    }

    private fun saveVipTime(vipTime: Long, vipId: String) {
        val loginId = SPUtils.INSTANCE.loginId
        if (TextUtils.isEmpty(loginId)) {
            requireView().findViewById<LoadingProgress>(ViewIds.loadingView).hide()
            AlertUtils.alert("请先登录后再激活!")
        } else {
            // Refers to the existing Login record by ID without fetching it, so the save updates
            // only vipTime.
            val vipJson = AVObject.createWithoutData("Login", loginId)
            vipJson.put("vipTime", vipTime)
            requestDisposable = vipJson.saveInBackground().subscribe(
                {
                    requireView().findViewById<LoadingProgress>(ViewIds.loadingView).hide()
                    // The local expiry is updated only after the server accepts it. The code is
                    // deleted only after that, so a failed save keeps the code usable for the
                    // retry.
                    SPUtils.INSTANCE.vipTime = vipTime
                    AlertUtils.alert(getString(R.string.pay_success))
                    EventBus.getDefault().post(PayResultEvent())
                    deleteVipCode(vipId)
                    dismiss()
                },
                {
                    requireView().findViewById<LoadingProgress>(ViewIds.loadingView).hide()
                    showNetworkErrorDialog(vipTime, vipId)
                }
            )
        }
    }

    private fun deleteVipCode(vipId: String) {
        // Runs the delete on the IO thread and ignores its result and errors. The dialog is
        // dismissed right after, so nothing waits on this call.
        Observable.create(VipCodeDeleter(vipId))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(EmptyNextConsumer, EmptyErrorConsumer).isDisposed
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Callbacks on pending requests call requireView(), which would throw once the view is
        // gone.
        requestDisposable?.dispose()
    }

    /**
     * delete() is a blocking call, which is why this runs through subscribeOn(Schedulers.io()). An
     * empty ID skips the delete but still emits a value.
     */
    private class VipCodeDeleter(private val vipId: String) : ObservableOnSubscribe<Int> {
        override fun subscribe(emitter: ObservableEmitter<Int>) {
            if (!TextUtils.isEmpty(vipId)) {
                AVObject.createWithoutData("Vip", vipId).delete()
            }
            if (!emitter.isDisposed) {
                emitter.onNext(1)
            }
        }
    }

    /**
     * Stops a failed delete from reaching RxJava's global error handler.
     */
    private object EmptyErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
        }
    }

    private object EmptyNextConsumer : Consumer<Int> {
        override fun accept(t: Int) {
        }
    }
}
