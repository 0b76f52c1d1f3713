/*
 * Moves preferences out of an EncryptedSharedPreferences file into a plain file named
 * "<filename>_v2". A flag stored in that plain file marks the copy as done, so later calls skip
 * the encrypted store. Callers always get the plain preferences back.
 */
package fi.selbenix.common.utils

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import fi.selbenix.common.Log

private const val KEY_ENCRYPTED_PREFS_MIGRATED = "encrypted_prefs_migrated"

/**
 * Copies the values of the encrypted preferences [filename] once into the plain preferences
 * "<filename>_v2" and returns the plain preferences.
 */
fun getOrMigratePreferences(context: Context, filename: String): SharedPreferences {
    val prefs = context.getSharedPreferences("${filename}_v2", Context.MODE_PRIVATE)
    // Once this flag is set, the encrypted file is never opened again.
    if (prefs.getBoolean(KEY_ENCRYPTED_PREFS_MIGRATED, false)) {
        // Already migrated from the encrypted preferences
        return prefs
    }
    val encryptedPrefs = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            filename,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (e: Throwable) {
        Log.warn(e)
        // The failure is logged and the migration skipped. The flag stays unset, so the next call
        // tries to open the encrypted file again.
        null
    }
    if (encryptedPrefs == null) return prefs
    val migrationEditor = prefs.edit()
    Log.debug { "Migrating encrypted preferences" }
    encryptedPrefs.all.forEach {
        // Only the six types that SharedPreferences supports are copied. Values of any other type
        // are dropped without a message.
        when (val item = it.value) {
            is Boolean -> migrationEditor.putBoolean(it.key, item)
            is String -> migrationEditor.putString(it.key, item)
            is Int -> migrationEditor.putInt(it.key, item)
            is Long -> migrationEditor.putLong(it.key, item)
            is Float -> migrationEditor.putFloat(it.key, item)
            is Set<*> -> migrationEditor.putStringSet(
                it.key,
                item.filterIsInstanceTo(LinkedHashSet<String?>()),
            )
        }
    }
    // The flag goes into the same editor as the copied values, so values and flag are committed
    // together by one apply call.
    migrationEditor.putBoolean(KEY_ENCRYPTED_PREFS_MIGRATED, true)
    Log.debug { "Migrated ${encryptedPrefs.all.size} key/value pairs" }
    migrationEditor.apply()
    return prefs
}
