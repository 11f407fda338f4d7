package com.renviza.permissionutils

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Displays a alert dialog for rationale.
 *
 * @receiver this will be [AppCompatActivity]
 * @param title is the rationale title
 * @param message is the rationale message
 * @param onClickListener is an instance of [DialogInterface.OnClickListener]
 * @param onCancelListener is an instance of [DialogInterface.OnCancelListener]
 */
fun AppCompatActivity.showRationaleDialog(
    title: String,
    message: String,
    onClickListener: DialogInterface.OnClickListener,
    onCancelListener: DialogInterface.OnCancelListener
) {
    with(AlertDialog.Builder(this)) {
        setTitle(title)
        setMessage(message)
        // Back press or touching outside cancels the dialog, which goes to onCancelListener, not
        // onClickListener.
        setCancelable(true)
        setPositiveButton("Allow", onClickListener)
        // Both buttons share one listener, which tells them apart by the which argument.
        setNegativeButton("Deny", onClickListener)
        setOnCancelListener(onCancelListener)
        create().show()
    }
}
