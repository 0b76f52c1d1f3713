package fi.selbenix.common

import java.util.UUID

/**
 * A GUID in its 8-4-4-4-12 hexadecimal form; [toString] gives that form back in lower case.
 */
data class Guid private constructor(private val uuid: UUID) {
    override fun toString(): String = uuid.toString()

    companion object {
        private val format = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

        /**
         * Null unless [string] is a GUID in the 8-4-4-4-12 form.
         */
        @JvmStatic
        fun newGuid(string: String): Guid? =
            if (format.matches(string)) Guid(UUID.fromString(string)) else null
    }
}
