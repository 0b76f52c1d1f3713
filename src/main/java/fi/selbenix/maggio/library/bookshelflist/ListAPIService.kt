/*
 * Keeps one list's item ids in a BehaviorSubject, seeded from the cache and exposed through items.
 * update replaces the set with the server's copy. add and remove apply the change locally first
 * and then queue the server request. Every new value passes through store, which also rewrites the
 * cache, so the subject and the cached text stay in step. Queued requests run through one
 * flatMapCompletable subscription made at construction and held by disposeBag.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * One list's items: the cached copy at first, then the server's. Changes show at once and are
 * sent to the server, at most [writeParallelism] at a time; a failed change is undone.
 */
class ListAPIService(
    private val listId: String,
    private val writeParallelism: Int,
    private val networking: ListAPINetworking,
    private val parser: ListAPIParser,
    private val cache: ListAPICache,
    private val disposeBag: CompositeDisposable,
) {
    /**
     * A cached copy that is missing or fails to parse falls back to an empty set instead of
     * failing construction.
     */
    private val subject: BehaviorSubject<Set<String>> = BehaviorSubject.createDefault(
        cache.read(listId)?.let { runCatching { parser.parseItems(it).toSet() }.getOrNull() } ?: emptySet()
    )
    val items = CurrentValueObservable(subject)

    private val writes = PublishSubject.create<Completable>()

    init {
        disposeBag.add(
            writes.toFlowable(BackpressureStrategy.BUFFER)
                .flatMapCompletable({ it }, false, writeParallelism.coerceAtLeast(1))
                .subscribe()
        )
    }

    val hasCredentials: Boolean
        get() = networking.hasCredentials

    fun update() {
        // Without credentials, the list is emptied both in memory and in the cache, and no request
        // is made.
        if (!networking.hasCredentials) {
            store(emptySet())
            return
        }
        disposeBag.add(networking.items(listId).subscribe(
            { store(it.toSet()) },
            { Log.warn("Could not update list $listId: $it") },
        ))
    }

    fun add(itemId: String, onFailure: (Throwable) -> Unit) =
        change(itemId, networking.add(listId, itemId), onFailure) { it + itemId }

    fun remove(itemId: String, onFailure: (Throwable) -> Unit) =
        change(itemId, networking.remove(listId, itemId), onFailure) { it - itemId }

    private fun change(
        itemId: String,
        request: Completable,
        onFailure: (Throwable) -> Unit,
        apply: (Set<String>) -> Set<String>,
    ) {
        // The set as it was before this change is kept, so a failed request can put it back.
        val before = subject.value ?: emptySet()
        store(apply(before))
        writes.onNext(request.doOnError { error ->
            Log.warn("Could not change $itemId in list $listId: $error")
            store(before)
            onFailure(error)
        }.onErrorComplete())
    }

    private fun store(items: Set<String>) {
        subject.onNext(items)
        cache.write(listId, parser.encodeItems(items))
    }
}
