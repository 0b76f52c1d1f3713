/*
 * Models every outcome of parsing a universal link: no match, an article, an edition chosen by id
 * or by title and product tag with a page number, a podcast episode or series, a section front by
 * tab id or by URL, and section or web view assets. Callers branch over the sealed hierarchy to
 * pick a destination. Only SectionFrontUrl carries behaviour: it builds a complete URL string from
 * its path and parameters, and it can be written to and rebuilt from a Parcel. Its read order
 * mirrors its write order.
 */
package fi.selbenix.maggio.library.util

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

sealed interface UniversalLinkParserResult {
    object None : UniversalLinkParserResult

    class Article(val id: String) : UniversalLinkParserResult

    sealed class Edition : UniversalLinkParserResult {
        /**
         * @param page The number of the page that should be shown.
         */
        data class Id(val id: String, val page: Int) : Edition()

        /**
         * @param page The number of the page that should be shown.
         */
        data class Title(val title: String, val productTag: String, val page: Int) : Edition()
    }

    class PodcastEpisode(val id: String) : UniversalLinkParserResult

    class PodcastSeries(val url: String) : UniversalLinkParserResult

    class SectionFront(val tabId: String) : UniversalLinkParserResult

    /**
     * Parameter values are kept as Any, so both URL building and parcelling must handle arbitrary
     * value types.
     */
    class SectionFrontUrl(val path: String, val params: Map<String, Any>) : UniversalLinkParserResult, Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * With a base URL, the path is appended as already-encoded segments under the base.
         * Without one, the path is parsed as the whole URI. In both cases each parameter becomes a
         * query pair through toString, so a params entry of page to 3 appends page=3, in map
         * iteration order.
         */
        fun urlWithBase(baseUrl: String?): String {
            baseUrl?.let {
                val url = Uri.parse(baseUrl).buildUpon()
                url.appendEncodedPath(path)
                params.entries.forEach { param ->
                    url.appendQueryParameter(param.key, param.value.toString())
                }
                return url.build().toString()
            } ?: run {
                val url = Uri.parse(path).buildUpon()
                params.entries.forEach { param ->
                    url.appendQueryParameter(param.key, param.value.toString())
                }
                return url.build().toString()
            }
        }

        /**
         * Layout is the path, then the entry count, then key and value pairs; createFromParcel
         * reads them back in exactly this order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(path)
            dest.writeInt(params.size)
            for (param in params) {
                dest.writeString(param.key)
                dest.writeValue(param.value)
            }
        }

        class Creator : Parcelable.Creator<SectionFrontUrl> {
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(parcel: Parcel): SectionFrontUrl {
                // The path is read first and asserted non-null, matching the first field written
                // by writeToParcel.
                val path = parcel.readString()!!
                val paramSize = parcel.readInt()
                // A LinkedHashMap sized to the stored count keeps the entries in the order they
                // were written.
                val params = LinkedHashMap<String?, Any?>(paramSize)
                for (index in 0 until paramSize) {
                    val key = parcel.readString()
                    // The class's own class loader is passed so readValue can resolve the value
                    // types written by writeValue.
                    val value = parcel.readValue(SectionFrontUrl::class.java.classLoader)
                    params[key] = value
                }
                return SectionFrontUrl(
                    path = path,
                    params = params as Map<String, Any>
                )
            }

            override fun newArray(size: Int): Array<SectionFrontUrl?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            /**
             * JvmField exposes CREATOR as a static field, which is where the Parcelable machinery
             * looks for it.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<SectionFrontUrl> = SectionFrontUrl.Creator()
        }
    }

    class SectionAsset(val name: String) : UniversalLinkParserResult

    class WebViewAsset(val name: String, val fragment: String?) : UniversalLinkParserResult
}
