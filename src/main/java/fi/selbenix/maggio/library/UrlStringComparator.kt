package fi.selbenix.maggio.library

import java.net.URL
import java.util.Comparator

// Orders URLs by their string form.
class UrlStringComparator : Comparator<Any?> {
    override fun compare(first: Any?, second: Any?): Int {
        // Both arguments must be non-null URLs; ordering is by their full strings.
        return compareValues((first as URL).toString(), (second as URL).toString())
    }
}
