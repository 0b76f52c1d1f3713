package fi.selbenix.editions.internal

import java.util.UUID

/**
 * Which covers the cover cache keeps when it makes room. [prepare] runs before each purge.
 */
internal interface KeepInCachePolicy {
    fun keepInCache(id: UUID): Boolean

    fun prepare()
}
