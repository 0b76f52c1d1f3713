/*
 * Collects (state, color) pairs in insertion order and turns them into a ColorStateList. The
 * companion build function runs a configuration block on a fresh builder.
 */
package fi.selbenix.common.utils

import android.content.res.ColorStateList
import android.util.StateSet

import androidx.annotation.AttrRes
import androidx.annotation.ColorInt

class ColorStateListBuilder {

    private val states: MutableList<Pair<IntArray, Int>> = mutableListOf()

    fun addState(@AttrRes state: Int? = null, @ColorInt color: Int) {
        // A null state becomes the wildcard set, which matches any state. ColorStateList uses the
        // first matching entry, so entries added after a wildcard are never reached.
        val stateSet: IntArray = if (state != null) intArrayOf(state) else StateSet.WILD_CARD
        states.add(Pair(stateSet, color))
    }

    fun build(): ColorStateList {
        return ColorStateList(
            states.map { it.first }.toTypedArray(),
            states.map { it.second }.toIntArray(),
        )
    }

    companion object {
        inline fun build(block: ColorStateListBuilder.() -> Unit): ColorStateList {
            val builder = ColorStateListBuilder()
            builder.block()
            return builder.build()
        }
    }
}
