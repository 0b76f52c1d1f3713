package fi.selbenix.maggio.library

import android.content.Context
import android.content.Intent
import android.os.Process

import com.jakewharton.processphoenix.ProcessPhoenix

import fi.selbenix.common.utils.AndroidVersionUtils

object AppUtils {

  private const val KEY_FORCE_FOREGROUND_RESTART_ID = "force_foreground_restart_id"

  // Relaunches the app's launcher activity in a fresh process through ProcessPhoenix.
  fun restartApp(context: Context) {
    val packageName = context.packageName
    val packageManager = context.packageManager

    val defaultIntent = packageManager.getLaunchIntentForPackage(packageName)
    if (defaultIntent == null) {
      throw IllegalStateException(
        "Unable to determine default activity for $packageName. " +
          "Does an activity specify the DEFAULT category in its intent filter?",
      )
    }
    // CLEAR_TASK only takes effect together with NEW_TASK. It empties the existing task so the
    // relaunch starts from the launcher activity.
    defaultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

    val intents = arrayOf(defaultIntent)
    val intent = Intent(context, ProcessPhoenix::class.java)
    // NEW_TASK is required because the context may not be an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // These extra keys must match the ones ProcessPhoenix reads.
    intent.putParcelableArrayListExtra(
      "phoenix_restart_intents",
      ArrayList(intents.asList()),
    )
    intent.putExtra("phoenix_main_process_pid", Process.myPid())
    context.startActivity(intent)
  }

  // Saves the given identifier for force foreground restart, and if it has changed compared
  // to the previously stored value, performs an app restart.
  fun restartAppIfIdentifierHasChanged(context: Context, newIdentifier: String?) {
    if (saveForceForegroundRestartIdentifier(context, newIdentifier)) {
      restartApp(context)
    }
  }

  // result indicates whether the value has changed, compared to the previous one.
  // A null or blank identifier clears the stored value.
  fun saveForceForegroundRestartIdentifier(context: Context, newIdentifier: String?): Boolean {
    val preferences = AndroidVersionUtils.legacyPreferences(context)
    val currentValue = preferences.getString(KEY_FORCE_FOREGROUND_RESTART_ID, null)
    // Null or blank means no identifier. Clearing returns false, so it never triggers a restart.
    return if (newIdentifier?.isNotBlank() == true) {
      if (newIdentifier != currentValue) {
        val editor = preferences.edit()
        editor.putString(KEY_FORCE_FOREGROUND_RESTART_ID, newIdentifier)
        // commit() writes synchronously, so the new identifier is stored before restartApp
        // replaces the process.
        editor.commit()
        true
      } else {
        false
      }
    } else {
      val editor = preferences.edit()
      editor.remove(KEY_FORCE_FOREGROUND_RESTART_ID)
      // apply() is enough here because no restart follows.
      editor.apply()
      false
    }
  }
}
