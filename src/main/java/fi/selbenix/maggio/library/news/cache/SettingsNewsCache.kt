package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The settings screen's offline news download: start, stop, delete, and the state and size. */
class SettingsNewsCache(
    private val scope: CoroutineScope,
    private val analytics: EventWriter,
    private val newsCache: NewsCache,
    private val manualPrecacher: ManualNewsOfflinePrecacher,
) {
    sealed class CachingStatus {
        object Inactive : CachingStatus()
        data class IsCaching(val progress: Double) : CachingStatus()
        data class IsCancelling(val progress: Double) : CachingStatus()
        object IsDeleting : CachingStatus()
    }

    private val _cachingStatus = MutableStateFlow<CachingStatus>(CachingStatus.Inactive)
    val cachingStatus: StateFlow<CachingStatus> = _cachingStatus

    private val _cacheSizeBytes = MutableStateFlow(0L)
    val cacheSizeBytes: StateFlow<Long> = _cacheSizeBytes

    init {
        scope.launch { updateSize() }
    }

    fun cache() {
        if (_cachingStatus.value != CachingStatus.Inactive) return
        _cachingStatus.value = CachingStatus.IsCaching(0.0)
        analytics.write(Event.create("News cache: download started"))
        scope.launch(Dispatchers.IO) {
            manualPrecacher.precache { progress ->
                if (_cachingStatus.value is CachingStatus.IsCaching) {
                    _cachingStatus.value = CachingStatus.IsCaching(progress)
                }
            }
            updateSize()
            _cachingStatus.value = CachingStatus.Inactive
        }
    }

    fun cancel() {
        val status = _cachingStatus.value as? CachingStatus.IsCaching ?: return
        _cachingStatus.value = CachingStatus.IsCancelling(status.progress)
        manualPrecacher.cancel()
    }

    fun delete() {
        if (_cachingStatus.value != CachingStatus.Inactive) return
        _cachingStatus.value = CachingStatus.IsDeleting
        analytics.write(Event.create("News cache: deleted"))
        scope.launch {
            newsCache.deleteAll()
            updateSize()
            _cachingStatus.value = CachingStatus.Inactive
        }
    }

    private suspend fun updateSize() {
        _cacheSizeBytes.value = newsCache.sizeBytes()
    }
}
