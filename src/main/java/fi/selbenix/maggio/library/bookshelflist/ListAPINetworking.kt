/*
 * Wraps ListAPI in RxJava. The items request runs through the download factory and is parsed as
 * UTF-8, while adding and removing run the blocking sends on the io scheduler.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.rx.UrlSingleFactory
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.IOException

class ListAPINetworking(
    private val listAPI: ListAPI,
    private val downloadSingleFactory: UrlSingleFactory,
    private val parser: ListAPIParser,
) {
    val hasCredentials: Boolean
        get() = listAPI.hasCredentials

    fun items(listId: String): Single<List<String>> =
        downloadSingleFactory.single(listAPI.itemsRequest(listId)).map { response ->
            if (response.statusCode !in 200..299) throw IOException("List $listId answered ${response.statusCode}")
            parser.parseItems(String(response.bytes, Charsets.UTF_8))
        }

    /**
     * subscribeOn(io) keeps the blocking HTTP call off the subscriber's thread. An IOException
     * from the send becomes the Completable's error.
     */
    fun add(listId: String, itemId: String): Completable =
        Completable.fromAction { listAPI.addItem(listId, itemId, parser) }.subscribeOn(Schedulers.io())

    fun remove(listId: String, itemId: String): Completable =
        Completable.fromAction { listAPI.removeItem(listId, itemId) }.subscribeOn(Schedulers.io())
}
