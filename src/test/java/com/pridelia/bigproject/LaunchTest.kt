/*
 * Checks the launch path and the home screen's two entries. The launcher intent opens
 * SplashActivity, which starts the next screen only later and then finishes. The home screen
 * starts the account and how-to-use screens, and the how-to-use dialog appears there only on tap.
 */
package com.pridelia.bigproject

import androidx.fragment.app.FragmentActivity
import com.pridelia.bigproject.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {

    @Test
    fun splashGivesWayToHome() {
        val launch = App.app.packageManager.getLaunchIntentForPackage(App.app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        assertNotNull(splash.findViewById(R.id.ad_root))
        // Nothing has been started right after setup, so the move to home comes from later work
        // that waitFor lets run.
        assertNull(shadowOf(splash).peekNextStartedActivity())
        waitFor { shadowOf(splash).peekNextStartedActivity() != null }
        assertTrue(splash.isFinishing)
        // Builds MainActivity from the splash's started intent; the test fails if its setup
        // throws.
        follow(splash, MainActivity::class.java)
    }

    @Test
    fun homeOpensAccountAndHowToUse() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<android.view.View>(R.id.me_tv).performClick()
        follow(home, MeActivity::class.java)
        home.findViewById<android.view.View>(R.id.start_use_tv).performClick()
        val startUse = follow(home, StartUseActivity::class.java)
        // Opened from home without the register extra, the how-to-use dialog is not shown until
        // its entry is tapped.
        assertNull(howToUse(startUse))
        startUse.findViewById<android.view.View>(R.id.how_to_use_tv).performClick()
        assertNotNull(howToUse(startUse))
    }

    private fun howToUse(activity: FragmentActivity): HowToUseFragment? {
        // DialogFragment.show commits asynchronously, so pending transactions run before the tag
        // lookup.
        activity.supportFragmentManager.executePendingTransactions()
        return activity.supportFragmentManager.findFragmentByTag("tag_fragment_how_to_use") as HowToUseFragment?
    }
}
