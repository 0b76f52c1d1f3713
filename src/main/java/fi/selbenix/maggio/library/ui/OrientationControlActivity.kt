package fi.selbenix.maggio.library.ui

import android.content.pm.ActivityInfo
import androidx.appcompat.app.AppCompatActivity

/**
 * An activity that follows the system's orientation settings until a screen, such as fullscreen
 * video or a photo gallery, asks for full orientation support: every orientation the sensor
 * reports, whatever the rotation lock.
 */
open class OrientationControlActivity : AppCompatActivity() {
    fun enableFullOrientationSupport() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
    }

    fun setDefaultOrientationSupport() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    fun hideActionBar() {
        supportActionBar?.hide()
    }
}
