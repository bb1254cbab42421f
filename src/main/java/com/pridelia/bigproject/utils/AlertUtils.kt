/*
 * Shows toasts through the App.app application context, short for alert and long for alert1, so
 * callers need no activity.
 */
package com.pridelia.bigproject.utils

import android.widget.Toast
import com.pridelia.bigproject.App

object AlertUtils {
    fun alert(message: String) {
        Toast.makeText(App.app, message, Toast.LENGTH_SHORT).show()
    }

    fun alert1(message: String) {
        Toast.makeText(App.app, message, Toast.LENGTH_LONG).show()
    }
}
