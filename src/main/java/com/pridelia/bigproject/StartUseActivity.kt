/*
 * Screen inflated from activity_start_use that shows HowToUseFragment as a dialog under one fixed
 * tag. It shows it on each tap of how_to_use_tv, and once during initViews when the register extra
 * is true.
 */
package com.pridelia.bigproject

import android.view.View
import com.pridelia.bigproject.base.BaseActivity

/**
 * 开始使用: its entry shows the how-to-use video; after registering (extra register=true) it shows at once.
 */
class StartUseActivity : BaseActivity() {

    override fun getLayoutId(): Int? {
        return R.layout.activity_start_use
    }

    override fun initViews() {
        findViewById<View>(R.id.how_to_use_tv).setOnClickListener { showHowToUse() }
        if (intent.getBooleanExtra("register", false)) {
            showHowToUse()
        }
    }

    private fun showHowToUse() {
        HowToUseFragment.create().show(supportFragmentManager, "tag_fragment_how_to_use")
    }
}
