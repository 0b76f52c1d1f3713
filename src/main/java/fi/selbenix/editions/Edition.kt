package fi.selbenix.editions

import java.util.Date
import java.util.UUID

/**
 * One edition of the catalogue: a product's issue of a date.
 */
public data class Edition(
    val id: UUID,
    val title: String,
    val productTag: String,
    val date: Date,
    val coverUrl: String,
)
