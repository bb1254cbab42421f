/*
 * Shows a fixed list of PayItem purchase options in a RecyclerView, one item_google row each.
 * onBindViewHolder hands each item to the holder's bind, which fills the row and sets a click
 * handler that reports the row position to listener. The listener is read at click time, so it may
 * be set after binding.
 */
package com.pridelia.bigproject.user

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pridelia.bigproject.R

//支付adapter
class PayAdapter(private val items: List<PayItem>) : RecyclerView.Adapter<PayAdapter.PayViewHolder>() {

  //点击支付事件
  var listener: OnPayClickListener? = null

  override fun onBindViewHolder(
    holder: PayViewHolder,
    position: Int
  ) {
    holder.bind(items[position])
  }

  override fun getItemCount(): Int {
    return items.size
  }

  override fun onCreateViewHolder(
    parent: ViewGroup,
    viewType: Int
  ): PayViewHolder {
    val itemView = LayoutInflater.from(parent.context)
      .inflate(R.layout.item_google, parent, false)
    return PayViewHolder(itemView)
  }

  inner class PayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Nullable, so bind skips any of these views that the layout lacks.
     */
    private val priceTv: TextView? = itemView.findViewById(R.id.price_tv)

    private val descTv: TextView? = itemView.findViewById(R.id.des_tv)

    private val recommendTv: TextView? = itemView.findViewById(R.id.recommend_tv)

    fun bind(item: PayItem) { //如果推荐,展示推荐标签
      if (item.isRecommended) {
        recommendTv?.visibility = View.VISIBLE
      } else {
        recommendTv?.visibility = View.GONE
      }

      descTv?.text = item.description

      if (item.isRecommended) {
        // Recommended rows add a lifetime note, so price "9.9" shows " 9.9 美元(永久免费使用)".
        priceTv?.text= " " + item.price + " 美元(永久免费使用)"
      } else {
        priceTv?.text= " " + item.price + " 美元"
      }

      itemView.setOnClickListener(View.OnClickListener {
        // adapterPosition is read when the row is tapped, not when it is bound.
        listener?.onItemClick(adapterPosition)
      })
    }
  }

  interface OnPayClickListener {
    fun onItemClick(position: Int)
  }
}
