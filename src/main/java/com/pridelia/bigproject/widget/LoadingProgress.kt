/*
 * A ProgressBar whose showing state is its visibility alone. show sets VISIBLE, hide sets GONE so
 * the bar takes no layout space, and isShowing reads the state back.
 */
package com.pridelia.bigproject.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar

/**
 * Spinner shown while a request runs; screens check isShowing() so that a second tap waits for it.
 */
class LoadingProgress(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs) {

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }

    fun isShowing(): Boolean = visibility == View.VISIBLE
}
