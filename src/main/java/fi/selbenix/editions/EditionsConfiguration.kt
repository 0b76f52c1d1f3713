package fi.selbenix.editions

import fi.selbenix.common.StorageOption

/**
 * Where downloaded editions, covers and the catalogue are kept.
 */
public data class EditionsConfiguration(
    val storageLocation: StorageOption = StorageOption.INTERNAL,
)
