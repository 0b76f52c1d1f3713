/*
 * Checks that KeyValueStore writes its entries to a file that a second instance on the same path
 * reads back. A null value removes a key and a lifetime ends an entry. Also checks that
 * StorageOption offers only internal storage when the test application has no SD card.
 */
package fi.selbenix.common

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StoresTest {

    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun keyValueStoreKeepsValuesAcrossInstancesUntilRemovedOrExpired() {
        val file = File(temp.root, "parameters/global.json")
        // The lambda runs each task it is handed at once, on the calling thread, so the writes
        // below have run before the store is reopened.
        val store = KeyValueStore(file) { it.run() }
        store.set("kept", "1")
        store.set("removed", "2")
        store.set("removed", null)
        // A lifetime of 0.0 has already passed when the reopened store reads it, so "expired"
        // comes back null, while 3600.0 keeps "later".
        store.set("expired", "3", 0.0)
        store.set("later", "4", 3600.0)

        val reopened = KeyValueStore(file) { it.run() }
        assertEquals("1", reopened.get("kept"))
        assertEquals("4", reopened.get("later"))
        assertNull(reopened.get("removed"))
        assertNull(reopened.get("expired"))
    }

    @Test
    fun withoutAnSdCardOnlyInternalStorageIsOffered() {
        val context = RuntimeEnvironment.getApplication()
        assertArrayEquals(arrayOf(StorageOption.INTERNAL), StorageOption.availableStorageOptions(context))
        assertNull(StorageOption.sdCardFilesDir(context))
    }
}
