/*
 * Data class for a titled, colored list of editorial product identifiers.
 */
package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup

/**
 * Gson fills these properties from the JSON keys title, title_color and editorial_products.
 */
data class SpringboardEditorialProductsConfig(
    @SerializedName("title") val title: String,
    @SerializedName("title_color") val titleColor: ColorGroup,
    @SerializedName("editorial_products") val products: List<String>
)
