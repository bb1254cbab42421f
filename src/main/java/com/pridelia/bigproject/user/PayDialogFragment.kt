/*
 * Centered dialog that lists two price options read from stored preferences. Tapping one passes
 * its position to the hosting BaseActivity's showPayDialog and closes the dialog. onCreateView
 * inflates the layout. onViewCreated fills priceItems before creating PayAdapter over that list
 * and wiring its click. onStart sizes the window once the dialog exists.
 */
package com.pridelia.bigproject.user

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import com.pridelia.bigproject.App
import com.pridelia.bigproject.R
import com.pridelia.bigproject.R.id as ViewIds
import com.pridelia.bigproject.base.BaseActivity
import com.pridelia.bigproject.utils.SPUtils

class PayDialogFragment : DialogFragment() {

  private lateinit var viewRoot: View

  private var adapter: PayAdapter? = null

  private var priceItems: ArrayList<PayItem>? = null

  private var cancelable = true

  override fun onCreateView(
    layoutInflater: LayoutInflater,
    viewGroup: ViewGroup?,
    bundle: Bundle?
  ): View? {
    // This must be requested before content is attached, so it is done here.
    dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    viewRoot = LayoutInflater.from(activity)
      .inflate(R.layout.fragment_google, viewGroup, false)
    return viewRoot
  }

  override fun onStart() {
    super.onStart()
    dialog?.apply {
      setCancelable(cancelable)
      // Outside taps never close it; back does, because cancelable stays true.
      setCanceledOnTouchOutside(false)
      val dm = DisplayMetrics()
      activity!!.windowManager.defaultDisplay.getMetrics(dm)
      window?.apply {
        setDimAmount(0.8f)
        setGravity(Gravity.CENTER)
        // The width is 88% of the screen width, truncated, so 1080 px gives 950.
        setLayout((dm.widthPixels * 0.88f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
      }
    }
  }

  override fun onViewCreated(view: View, bundle: Bundle?) {
    super.onViewCreated(view, bundle)
    initPriceItems()
    // initPriceItems assigns an empty list before parsing, so this is non-null even if parsing
    // fails.
    adapter = PayAdapter(priceItems!!)
    requireView().findViewById<RecyclerView>(ViewIds.pay_rv).apply {
      adapter = this@PayDialogFragment.adapter
    }
    adapter?.listener = object : PayAdapter.OnPayClickListener {
      override fun onItemClick(position: Int) {
        activity?.let {
          // showPayDialog is only called on a live BaseActivity; the dialog is dismissed either
          // way.
          if (!it.isFinishing && !it.isDestroyed && it is BaseActivity) {
            it.showPayDialog(position)
          }
        }
        dismiss()
      }
    }
  }

  private fun initPriceItems() {
    try {
      priceItems = ArrayList()
      val payStr = SPUtils.INSTANCE.payPriceStr
      val stringArray = payStr.split("&")
      // Needs exactly two values split on "&"; otherwise the list stays empty.
      if (stringArray.isEmpty() || stringArray.size != 2) return
      val desArray = App.getInstance().resources.getStringArray(R.array.price_list)
      for (i in stringArray.indices) {
        val intNum = Integer.parseInt(stringArray[i])
        // Stored prices are in tenths: 99 gives "9.9" and 100 gives "10".
        val price = if (intNum % 10 == 0) "${(intNum / 10)}" else String.format("%.1f", intNum / 10.0f)
        // Entry i takes description i from price_list, and the first entry is the recommended one.
        priceItems?.add(PayItem(price = price, description = desArray[i], isRecommended = i == 0))
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  companion object {

    fun newInstance(): PayDialogFragment {
      return PayDialogFragment()
    }
  }
}
