package fi.selbenix.common

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * Where the app keeps its data: the internal files directory or a removable SD card.
 */
enum class StorageOption {
    INTERNAL,
    EXTERNAL;

    companion object {
        /**
         * INTERNAL always, EXTERNAL while an SD card is mounted.
         */
        @JvmStatic
        fun availableStorageOptions(context: Context): Array<StorageOption> =
            if (sdCardFilesDir(context) != null) arrayOf(INTERNAL, EXTERNAL) else arrayOf(INTERNAL)

        /**
         * The app's files directory on a mounted removable SD card, or null without one.
         */
        @JvmStatic
        fun sdCardFilesDir(context: Context): File? =
            context.getExternalFilesDirs(null).drop(1).firstOrNull { dir ->
                dir != null && Environment.isExternalStorageRemovable(dir) &&
                    Environment.getExternalStorageState(dir) == Environment.MEDIA_MOUNTED
            }
    }
}
