/*
 * Gives screens a copy of their context whose resources resolve in Simplified Chinese; a null
 * context passes through as null.
 */
package com.pridelia.bigproject.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LanguageUtils {
    /**
     * Every text of the app is Simplified Chinese: each screen's context is set to that language.
     */
    fun wrapContext(context: Context?): Context? {
        if (context == null) return null
        // Copying the configuration leaves the original context's resources unchanged.
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.SIMPLIFIED_CHINESE)
        return context.createConfigurationContext(config)
    }
}
