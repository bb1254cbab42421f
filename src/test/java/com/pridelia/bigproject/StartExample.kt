/*
 * Builds the launcher activity through Robolectric from the package's launch intent, then loops
 * over screens. Each pass prints the current screen's visible texts, waits for that screen to
 * start another activity, and builds that one with follow. The loop ends when waitFor throws an
 * AssertionError.
 */
package com.pridelia.bigproject

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: with the stand-in server running (AppTest), launches the app's launcher activity as
 * Android would, follows the screen it opens, and prints each screen's name and visible texts.
 */
class StartExample : AppTest() {

    @Test
    fun start() {
        val launch = App.app.packageManager.getLaunchIntentForPackage(App.app.packageName)!!
        // setup() runs create, start, resume and visible, so the view tree exists before texts
        // reads it.
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        while (true) {
            println("== ${activity.javaClass.simpleName}")
            texts(activity.window.decorView).forEach { println("   $it") }
            // A fixed reference, so the waitFor lambda and the peek below read the same activity
            // while activity is reassigned.
            val current = activity
            try {
                waitFor { shadowOf(current).peekNextStartedActivity() != null }
            } catch (e: AssertionError) {
                break
            }
            val next = shadowOf(current).peekNextStartedActivity()
            activity = follow(current, Class.forName(next.component!!.className).asSubclass(Activity::class.java))
        }
    }

    private fun texts(view: View): List<String> = when {
        // A hidden or gone view drops its whole subtree.
        view.visibility != View.VISIBLE -> emptyList()
        // An empty text view prints its hint in brackets, e.g. a blank field with hint Name prints
        // [Name], or [] with no hint.
        view is TextView -> listOf(view.text.toString().ifEmpty { "[${view.hint ?: ""}]" })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
