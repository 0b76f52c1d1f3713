package fi.selbenix.maggio.library.books

import androidx.core.graphics.Insets
import androidx.core.view.updatePadding
import fi.selbenix.maggio.library.standalone.databinding.MButtonsTabbarContentBinding

/**
 * Pads the top bar below the system bars by each emitted [Insets]' top inset.
 */
fun MButtonsTabbarContentBinding.setTopBarInsets(): suspend (Any?) -> Unit = { insets ->
    if (insets is Insets) {
        root.updatePadding(top = insets.top)
    }
}
