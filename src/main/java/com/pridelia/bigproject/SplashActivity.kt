/*
 * Shows the splash layout for one second, then opens MainActivity and finishes itself so the
 * splash is not left on the back stack.
 */
package com.pridelia.bigproject

import android.content.Intent
import android.os.Bundle
import com.pridelia.bigproject.base.BaseActivity
import com.pridelia.bigproject.main.MainActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

class SplashActivity : BaseActivity() {

    /**
     * timer disposable
     */
    private var countdownDisposable: Disposable? = null

    private fun startCountdown() {
        // The timer emits once after 1000 ms. observeOn moves the callback to the main thread,
        // where the activity is started.
        countdownDisposable = Observable
                .timer(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Long> {
                    override fun accept(aLong: Long) {
                        this@SplashActivity.startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                        finish()
                    }
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        startCountdown()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing cancels the pending timer, so closing the splash within the first second skips
        // the jump to MainActivity.
        countdownDisposable?.dispose()
    }
}
