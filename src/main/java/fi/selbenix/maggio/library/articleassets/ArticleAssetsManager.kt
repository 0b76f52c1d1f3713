/*
 * Keeps a local copy of the article assets listed in a remote feed, found by each asset's local
 * name. refresh fetches the feed with an If-None-Match request and folds it into the sealed State,
 * which holds the newest feed plus older ones. It then deletes files that belong to no known asset
 * and resumes interrupted downloads for the newest feed. assetFile(localName) looks an asset up,
 * refreshing on first use or waiting for a running refresh, and downloads a missing file on
 * demand. Downloads land in the temp dir and are moved into the assets dir, while a download that
 * throws is parked in the resume dir for a later retry.
 */
package fi.selbenix.maggio.library.articleassets

import fi.selbenix.common.Helpers
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactoryInterface
import fi.selbenix.common.coroutines.asyncWithOuterScope
import fi.selbenix.common.extensions.prefix
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.utils.ErrorReporting
import fi.selbenix.common.utils.RichieErrorReporting
import java.io.File
import java.io.IOException
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll
import kotlinx.serialization.json.Json

class ArticleAssetsManager(
  private val feedUrl: URL,
  localRoot: File,
  private val downloadFactory: UrlAsyncFactoryInterface,
  private val scope: CoroutineScope,
  private val errorReporter: ErrorReporting = RichieErrorReporting,
) {

  sealed interface State {

    val currentFeeds: List<Feed>

    /**
     * When two assets share a localName, associateBy keeps the last one, so the asset from the
     * older feed listed later wins.
     */
    val assetsDictionary: Map<String, ArticleAsset>
      get() = currentFeeds.flatMap { it.assets }.associateBy { it.localName }

    data object Initial : State {

      override val currentFeeds: List<Feed>
        get() = emptyList()
    }

    data class Ready(
      val readyState: ReadyState,
      val feeds: List<Feed>,
    ) : State {

      /**
       * The newest feed comes first, and refresh relies on firstOrNull() being that feed.
       */
      override val currentFeeds: List<Feed>
        get() = buildList {
          add(readyState.feed)
          addAll(feeds)
        }
    }

    data class Error(
      val error: Throwable,
      val feeds: List<Feed>,
    ) : State {

      override val currentFeeds: List<Feed>
        get() = feeds
    }

    data class Waiting(
      val feeds: List<Feed>,
    ) : State {

      override val currentFeeds: List<Feed>
        get() = feeds
    }
  }

  data class AssetDownloadError(
    val httpStatus: Int,
    val url: URL,
  )

  data class ReadyState(
    val feed: Feed,
    val error: Throwable? = null,
  )

  private var state: State = State.Initial

  private var etag: String? = null
  private var refreshJob: Deferred<Unit>? = null

  private val assetsDir = File(localRoot, "assets-v1")
  private val resumeDir = File(localRoot, "resume-v1")
  private val tempDir = File(localRoot, "temp")

  private val json = JsonSerialization.default

  fun startRefresh() {
    // A second call is ignored while a refresh runs; clearing refreshJob at the end lets a later
    // call start a new one.
    if (refreshJob != null) return
    refreshJob = scope.asyncWithOuterScope {
      refresh()
      refreshJob = null
    }
  }

  suspend fun assetFile(localName: String): File? {
    // The first lookup refreshes inline so that the dictionary has entries before the name is
    // looked up.
    if (state is State.Initial) {
      refresh()
    }

    val asset = state.assetsDictionary[localName] ?: run {
      // An unknown name waits for a background refresh if one is running, then looks again once.
      val job = refreshJob ?: return null
      job.await()
      state.assetsDictionary[localName] ?: return null
    }

    val file = assetFile(asset) ?: return null
    if (file.exists()) return file

    // downloadAssets tries a resume file first and a fresh download second; success is judged only
    // by whether the file now exists.
    downloadAssets(listOf(asset))
    if (file.exists()) return file

    return null
  }

  private fun handleAssetDownloadError(asset: ArticleAsset, file: File) {
    // Keeps a partial download for retry by moving it to the resume path; if the move throws, both
    // copies are deleted so no half file remains.
    val resumeFile = resumeFile(asset) ?: run {
      Log.error { "Could not create resume file for asset" }
      return
    }
    ensureDirForFile(resumeFile)
    resumeFile.delete()
    try {
      Files.move(file.toPath(), resumeFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
    } catch (e: Exception) {
      Log.error(e)
      file.delete()
      resumeFile.delete()
    }
  }

  private suspend fun refresh() {
    ensureDirStructure()

    try {
      // etag is null on the first run and after any error, so those requests ask for the full
      // body.
      val headers = etag?.let { mapOf("If-None-Match" to it) }
      val downloadResult =
        downloadFactory.makeMemory(
          UrlDownloadRequest(
            url = feedUrl,
            headers = headers,
          ),
        )

      val feedJson = downloadResult.bytes.toString(Charsets.UTF_8)
      // A 304 answers the If-None-Match without a body: the newest known feed is unchanged.
      val feed =
        state.currentFeeds.firstOrNull()?.takeIf { downloadResult.statusCode == 304 }
          ?: json.decodeFromString(Feed.serializer(), feedJson)

      // A feed equal to the newest known one stays at the head; otherwise it is prepended. With
      // feeds [A, B], downloading A gives Ready(A, [B]) and downloading C gives Ready(C, [A, B]).
      val currentFeeds = state.currentFeeds
      val existingFeed = currentFeeds.firstOrNull()?.takeIf { it == feed }
      state =
        if (existingFeed != null) {
          State.Ready(
            readyState = ReadyState(feed = existingFeed),
            feeds = currentFeeds.drop(1),
          )
        } else {
          State.Ready(
            readyState = ReadyState(feed = feed),
            feeds = currentFeeds,
          )
        }

      // The ETag is stored only after the state has been updated successfully.
      etag = downloadResult.responseHeader("ETag")
    } catch (e: Exception) {
      // On failure a Ready state keeps its feeds with the error attached, and other states become
      // Error, so known assets stay reachable.
      etag = null
      state =
        when (val state = state) {
          is State.Ready -> State.Ready(state.readyState.copy(error = e), state.feeds)
          is State.Initial, is State.Error, is State.Waiting -> State.Error(e, state.currentFeeds)
        }
    }

    val state = state
    val allAssets = state.currentFeeds.flatMap { it.assets }
    // Garbage collection runs after success and after failure, and its whitelist spans every feed
    // still held.
    collectGarbage(allAssets)

    // Only the newest feed's assets are resumed, and only when the state is Ready.
    if (state !is State.Ready) return
    resumeDownloads(state.readyState.feed.assets)
  }

  private fun ensureDirForFile(file: File): Boolean {
    val directory = file.parentFile ?: return false
    // mkdirs returns false when the directory already exists, hence the exists() fallback.
    return directory.mkdirs() || directory.exists()
  }

  private fun ensureDirStructure() {
    assetsDir.mkdirs()
    resumeDir.mkdirs()

    // Temp files from earlier runs are discarded; partial downloads worth keeping live in
    // resumeDir instead.
    Helpers.deleteDirectory(tempDir)
    tempDir.mkdirs()
  }

  private fun collect(whitelist: Set<String>, dir: File) {
    // Files are matched by name only, which works because each name is an asset hash; directories
    // are never deleted.
    val files = dir.walk().filter { !it.isDirectory }.associateBy { it.name }
    (files.keys - whitelist).mapNotNull(files::get).forEach { it.delete() }
  }

  private fun collectGarbage(allAssets: List<ArticleAsset>) {
    val whitelist = allAssets.map(::assetHash).toSet()
    try {
      collect(whitelist, dir = assetsDir)
      collect(whitelist, dir = resumeDir)
    } catch (e: Exception) {
      Log.error { "Error collecting garbage: ${e.message}" }
    }
  }

  private suspend fun downloadAssets(assets: List<ArticleAsset>) {
    val resumedAssets = resumeDownloads(assets)
    val pendingAssets = assets.filter { it !in resumedAssets }
    // Assets already handled by resumeDownloads are skipped, and the rest download concurrently.
    pendingAssets
      .map { asset ->
        scope.asyncWithOuterScope {
          // downloadFile gives null on a non-2xx status or an exception.
          val file = downloadFile(asset) ?: return@asyncWithOuterScope
          try {
            val destFile =
              assetFile(asset)?.takeIf(::ensureDirForFile)
                ?: throw IOException("Could not create asset file")
            Files.move(file.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
          } catch (e: Exception) {
            Log.error(e)
          }
        }
      }
      .awaitAll()
  }

  // Files are sharded into two directory levels by the first four characters of the hash.
  private fun resourceFile(asset: ArticleAsset, dir: File): File? {
    // A hash beginning "abcd" maps to dir/ab/cd/<hash>.
    val hash = assetHash(asset)
    val first = hash.prefix(2)
    // A hash shorter than four characters makes substring throw, which is logged and yields no
    // path.
    val second = runCatching { hash.substring(2, 4) }.onFailure { Log.warn(it) }.getOrNull()
    if (first.isBlank() || second == null || second.isBlank()) return null
    return File(File(File(dir, first), second), hash)
  }

  private suspend fun downloadFile(asset: ArticleAsset, file: File? = null): File? {
    // A caller-supplied file is reused as the download target when resuming; otherwise a fresh
    // temp path is used.
    val file = file ?: tempFile(asset)?.takeIf(::ensureDirForFile) ?: return null
    try {
      val downloadResult =
        downloadFactory.makeFile(UrlDownloadRequest(url = asset.remoteUrl, destinationFile = file))
      if (downloadResult.statusCode in 200..299) {
        return file
      } else {
        reportAssetDownloadError(
          AssetDownloadError(downloadResult.statusCode, asset.remoteUrl),
        )
        return null
      }
    } catch (e: Exception) {
      Log.error(e)
      handleAssetDownloadError(asset, file)
      return null
    }
  }

  /**
   * Returns each asset whose resume file existed and could be moved to its temp path.
   */
  private suspend fun resumeDownloads(assets: List<ArticleAsset>): List<ArticleAsset> {
    val resumedAssets = mutableListOf<ArticleAsset>()
    assets
      .map { asset ->
        scope.asyncWithOuterScope {
          val resumeFile = resumeFile(asset)?.takeIf(File::exists) ?: return@asyncWithOuterScope
          val file = tempFile(asset)?.takeIf(::ensureDirForFile) ?: return@asyncWithOuterScope
          // A failed rename leaves the asset out of the result, so downloadAssets downloads it
          // afresh.
          if (!resumeFile.renameTo(file)) {
            Log.error { "Could not move resume file" }
            return@asyncWithOuterScope
          }
          // As in downloadAssets, only a 2xx download is moved into the assets.
          if (downloadFile(asset, file) != null) try {
            val destFile =
              assetFile(asset)?.takeIf(::ensureDirForFile)
                ?: throw IOException("Could not create asset file")
            Files.move(file.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
          } catch (e: Exception) {
            Log.error(e)
          }
          // The asset is listed even when the retry failed, so downloadAssets will not download it
          // again in the same call.
          resumedAssets.add(asset)
        }
      }
      .awaitAll()
    return resumedAssets
  }

  private fun reportAssetDownloadError(e: AssetDownloadError) {
    errorReporter.sendErrorReport(
      info = "Article asset download error",
      contextKey = "Context",
      contextInfo =
        mapOf(
          "HTTP status" to e.httpStatus,
          "URL" to e.url.toString(),
        ),
    )
  }

  private fun assetFile(asset: ArticleAsset): File? = resourceFile(asset, assetsDir)

  /**
   * The whole remote URL string is hashed, so one URL maps to one path across all feeds.
   */
  private fun assetHash(asset: ArticleAsset): String = Helpers.sha256Hash(asset.remoteUrl.toString())

  internal fun resumeFile(asset: ArticleAsset): File? = resourceFile(asset, resumeDir)

  private fun tempFile(asset: ArticleAsset): File? = resourceFile(asset, tempDir)
}
