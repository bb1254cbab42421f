/*
 * Home screen inflated from activity_main whose two taps each start another activity with a plain
 * intent. One opens the account screen. The other opens the how-to-use screen without the register
 * extra, so its video waits for a tap there.
 */
package com.pridelia.bigproject.main

import android.content.Intent
import android.view.View
import com.pridelia.bigproject.MeActivity
import com.pridelia.bigproject.R
import com.pridelia.bigproject.StartUseActivity
import com.pridelia.bigproject.base.BaseActivity

/**
 * 首页: entries to the account screen and to the how-to-use screen.
 */
class MainActivity : BaseActivity() {

    override fun getLayoutId(): Int? {
        return R.layout.activity_main
    }

    override fun initViews() {
        findViewById<View>(R.id.me_tv).setOnClickListener {
            startActivity(Intent(this, MeActivity::class.java))
        }
        findViewById<View>(R.id.start_use_tv).setOnClickListener {
            startActivity(Intent(this, StartUseActivity::class.java))
        }
    }
}
