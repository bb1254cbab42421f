/*
 * Application subclass that stores itself in a static field at startup, then initializes the
 * LeanCloud SDK with this context and a server string resource.
 */
package com.pridelia.bigproject

import androidx.multidex.MultiDexApplication
import cn.leancloud.AVOSCloud

class App : MultiDexApplication() {

    companion object {

        lateinit var app: App

        fun getInstance(): App = app
    }

    /**
     * 初始化网络请求服务
     */
    private fun initLeanCloud() {
        AVOSCloud.initialize(this, "YOUR_LEANCLOUD_APP_ID", "YOUR_LEANCLOUD_APP_KEY", getString(R.string.leancloud_server))
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        initLeanCloud()
    }
}
