package fi.selbenix.common.richiefetch.manifest

import fi.selbenix.common.Helpers
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.files.AtomicFileDataStore
import fi.selbenix.common.files.RelativePathFactory
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import java.io.File

/**
 * Remembers which manifest's files went to which destination folder, so that files already on disk
 * can be found by hash. Manifests registered from a path are kept in [dataStore] as a JSON object
 * from destination folder to manifest path, both relative to [pathFactory]'s base; ephemeral ones
 * are kept in memory only. A folder registered again replaces its earlier manifest.
 */
class ManifestRegistry(private val dataStore: AtomicFileDataStore, private val pathFactory: RelativePathFactory) {
    private val ephemeralManifests = mutableMapOf<String, Manifest>()

    @Synchronized
    fun registerManifestFromPath(manifestPath: String, destinationFolder: String) {
        val paths = storedPaths() + (pathFactory.relativePath(destinationFolder) to pathFactory.relativePath(manifestPath))
        dataStore.write(JsonSerialization.default.encodeToString(paths).toByteArray())
    }

    @Synchronized
    fun registerEphemeralManifest(manifest: Manifest, destinationFolder: String) {
        ephemeralManifests[destinationFolder] = manifest
    }

    /**
     * Where the registered manifests put files with this hash; those files may have changed or gone
     * since.
     */
    @Synchronized
    fun filePaths(sha256: String): List<String> {
        val stored = storedPaths().entries.mapNotNull { (folder, manifestPath) ->
            Helpers.loadStringFromDisk(File(pathFactory.absolutePath(manifestPath)))?.let {
                pathFactory.absolutePath(folder) to JsonSerialization.default.decodeFromString<Manifest>(it)
            }
        }
        return (ephemeralManifests + stored).flatMap { (folder, manifest) ->
            manifest.files.filter { it.sha256 == sha256 }.map { File(folder, it.name).path }
        }
    }

    private fun storedPaths(): Map<String, String> =
        dataStore.read()?.let { JsonSerialization.default.decodeFromString<Map<String, String>>(it.decodeToString()) } ?: emptyMap()
}
