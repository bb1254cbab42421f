/*
 * Wraps an AppCompat AlertDialog that is built once, at construction, and shown on demand.
 * ConfirmDialog and ChoiceDialog reuse it and differ only in their Listener type. LoadingDialog is
 * a separate progress dialog that the user cannot dismiss. Button taps call the listener, and
 * AlertDialog then dismisses itself.
 */
package lib.ui.dialog

import android.app.ProgressDialog
import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * A titled message with a confirm button and, when cancel is not null, a cancel button.
 */
open class NoticeDialog(
    context: Context,
    title: String?,
    message: String?,
    confirm: String?,
    cancel: String?,
    listener: Listener?,
    cancelable: Boolean = true
) {
    interface Listener {
        fun onCancel()

        fun onConfirm()
    }

    /**
     * With no cancel label, no negative button exists. A back press or an outside tap, when
     * cancelable, closes the dialog without calling either listener method.
     */
    private val dialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(cancelable)
        .setPositiveButton(confirm) { _, _ -> listener?.onConfirm() }
        .apply { if (cancel != null) setNegativeButton(cancel) { _, _ -> listener?.onCancel() } }
        .create()

    fun show() {
        dialog.show()
    }
}

/** Asks the user to confirm an action. */
class ConfirmDialog(context: Context, title: String?, message: String?, confirm: String?, cancel: String?, listener: Listener?) :
    NoticeDialog(context, title, message, confirm, cancel, listener) {
    /**
     * Adds nothing to NoticeDialog.Listener, so implementers write the same onCancel and
     * onConfirm.
     */
    interface Listener : NoticeDialog.Listener
}

/** Lets the user choose between two ways. */
class ChoiceDialog(context: Context, title: String?, message: String?, confirm: String?, cancel: String?, listener: Listener?) :
    NoticeDialog(context, title, message, confirm, cancel, listener) {
    interface Listener : NoticeDialog.Listener
}

/** A spinner with a message while something loads. */
class LoadingDialog(context: Context, message: String?) : ProgressDialog(context) {
    init {
        setMessage(message)
        // Not cancelable: the back key leaves it showing until code dismisses it.
        setCancelable(false)
    }
}
