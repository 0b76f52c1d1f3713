/*
 * Holds one color for dark theme and one for light, chooses between them at runtime and passes
 * both through a Parcel as two ints. colorForCurrentTheme returns dark only when a resource flag
 * allows dark colors and dark mode is on; a null context gives light.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.R
import fi.selbenix.common.utils.isDarkModeEnabled

data class ColorGroup(
    val dark: Int,
    val light: Int,
) : Parcelable {

    /**
     * Uses the same color for both themes, as transparent does below.
     */
    constructor(commonColor: Int) : this(commonColor, commonColor)

    override fun describeContents(): Int = 0

    /**
     * Writes dark before light, and createFromParcel must read them in this same order or the two
     * colors swap.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(dark)
        dest.writeInt(light)
    }

    fun colorForCurrentTheme(context: Context?): Int {
        return if (context == null) {
            light
        } else {
            if (allowDarkColors(context) && isDarkModeEnabled(context)) dark else light
        }
    }

    companion object {

        /**
         * Filled from resources on the first call and then kept for the process, so a null value
         * means the flag has not been read yet.
         */
        private var allowDarkColors: Boolean? = null

        @JvmField
        val CREATOR = object : Parcelable.Creator<ColorGroup> {
            override fun createFromParcel(parcel: Parcel): ColorGroup {
                return ColorGroup(
                    dark = parcel.readInt(),
                    light = parcel.readInt(),
                )
            }

            override fun newArray(size: Int): Array<ColorGroup?> {
                return arrayOfNulls(size)
            }
        }

        val defaultForeground = ColorGroup(Color.WHITE, Color.BLACK)
        val defaultBackground = ColorGroup(Color.BLACK, Color.WHITE)
        val transparent = ColorGroup(Color.TRANSPARENT)

        fun allowDarkColors(context: Context): Boolean {
            return allowDarkColors ?: context
                .getResources()
                .getBoolean(R.bool.richie_allow_dark_mode)
                .also { allowDarkColors = it }
        }
    }
}
