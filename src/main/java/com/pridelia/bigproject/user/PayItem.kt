package com.pridelia.bigproject.user

/**
 * 支付信息
 */
class PayItem (
  var price: String? = null,
  var description: String? = null,
  var isRecommended: Boolean = false
)
