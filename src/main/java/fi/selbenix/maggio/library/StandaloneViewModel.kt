/*
 * Holds the latest window insets for observers as a read-only StateFlow, starting from
 * Insets.NONE.
 */
package fi.selbenix.maggio.library

import androidx.core.graphics.Insets
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class StandaloneViewModel : ViewModel() {
    private val _insets = MutableStateFlow(Insets.NONE)
    val insets: StateFlow<Insets> = _insets.asStateFlow()

    fun setInsets(insets: Insets) {
        _insets.value = insets
    }

    /**
     * Resets to the initial value, so collectors see zero insets again.
     */
    fun clear() {
        _insets.value = Insets.NONE
    }
}
