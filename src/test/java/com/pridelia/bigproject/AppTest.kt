/*
 * Base class for the Robolectric tests. Before each test it clears the SPUtils data that tests
 * change and starts a server on the leancloud_server address; after each test it stops the server.
 * It also gives three helpers. waitFor turns the main looper until a condition holds. background
 * runs blocking work on its own thread through waitFor. follow builds the screen that an activity
 * last started.
 */
package com.pridelia.bigproject

import android.app.Activity
import android.os.Looper
import com.pridelia.bigproject.utils.SPUtils
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/**
 * Each test runs the app against a fresh stand-in server: LeanCloud at the app's leancloud_server setting,
 * the timestamp API through the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StandInServer

    @Before
    fun startServer() {
        // SPUtils is a singleton that outlives each test's App: the data that the tests change is reset here.
        SPUtils.INSTANCE.logout()
        // Tests that wait for a time sync check currentTime > 0, so it starts at 0. With showPay
        // at 1, the purchase entry stays visible unless a test changes it.
        SPUtils.INSTANCE.isAlreadyTry = false
        SPUtils.INSTANCE.showPay = 1
        SPUtils.INSTANCE.currentTime = 0
        val url = App.app.getString(R.string.leancloud_server)
        server = StandInServer(url)
        System.setProperty("http.proxyHost", "127.0.0.1")
        // Plain-HTTP clients that honour the JVM proxy properties now reach the same local port as
        // the server.
        System.setProperty("http.proxyPort", java.net.URI.create(url).port.toString())
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Runs the main looper until the condition holds, while background work (network, timers) goes on. */
    fun waitFor(condition: () -> Boolean) {
        // 400 rounds with a 25 ms sleep each give about 10 s before the test fails.
        repeat(400) {
            // Idling runs the main-thread tasks that background work has posted, such as callbacks
            // that observe on the main thread.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    /** Runs a blocking SDK call off the main thread, which it needs for its answer. */
    fun <T> background(block: () -> T): T {
        var result: Result<T>? = null
        // runCatching keeps any exception so that getOrThrow rethrows it on the test thread.
        // Meanwhile the main looper keeps turning for work the call posts there.
        Thread { result = runCatching(block) }.start()
        waitFor { result != null }
        return result!!.getOrThrow()
    }

    /** Starts the screen that an activity has asked for, as Android would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        // nextStartedActivity removes the intent it returns, so each started screen is followed
        // only once. The screen built is the given type, and the intent supplies its extras.
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
