@file:JvmName("EditionOpenerFragmentKt")

package fi.selbenix.maggio.library.ui.editions

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import fi.selbenix.maggio.library.standalone.R

/**
 * The title names the edition when info is a Title and is generic otherwise. onDismiss runs both
 * on OK and on cancel, so either path closes the opener.
 */
fun showEditionOpenErrorAlert(
    context: Context,
    info: EditionOpeningInfo? = null,
    onDismiss: (() -> Unit)? = null
) {
    val title =
        if (info is EditionOpeningInfo.Title) {
            context.getString(
                R.string.ui_error_issue_open_error,
                info.title
            )
        } else {
            context.getString(R.string.ui_error_generic_issue_open_error)
        }
    
    AlertDialog.Builder(context).apply {
        setTitle(title)
        
        setPositiveButton(context.getString(R.string.ui_ok)) { _: DialogInterface, _: Int ->
            onDismiss?.invoke()
        }
        
        setOnCancelListener {
            onDismiss?.invoke()
        }
    }.create().show()
}
