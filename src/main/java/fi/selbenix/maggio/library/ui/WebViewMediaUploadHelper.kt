/*
 * Connects a WebView's file-upload request to Android's activity-result APIs, so a page can
 * receive an image or video from a content picker or a camera capture. showMediaChooserIfSupported
 * filters the page's accept types and stores them with the page callback. It then either opens the
 * chooser at once or first asks for storage write permission, whose answer resumes the same path.
 * Every outcome, including a denial, ends in handleActivityResult, which answers the stored
 * callback once and clears the state. Both launchers are registered as field initializers, so the
 * helper must be built while the fragment is still being set up.
 */
package fi.selbenix.maggio.library.ui

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import fi.selbenix.maggio.library.standalone.R

internal class WebViewMediaUploadHelper(
    private val fragment: Fragment,
) {
    /**
     * Content URI the camera app is told to write into; it is set only when a camera handler
     * exists, and it is read back when a successful result carries no data.
     */
    private var photoUploadUri: Uri? = null
    /**
     * At most one page request is pending at a time; this holds its callback until it is answered.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Keeps the accepted types between the permission prompt and the chooser launch;
     * showMediaChooser does nothing while this is null.
     */
    private var filteredAcceptTypes: List<String>? = null
    private val webViewUploadSupportedMimeTypes: Array<String> = arrayOf("image/", "video/")

    /**
     * Fragment resources are looked up on each call rather than once, when the fragment is built.
     */
    private val resources: () -> Resources
        get() = { fragment.resources }

    private val activityResultLauncher: ActivityResultLauncher<Intent> =
        fragment.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> handleActivityResult(result) }

    private val writePermissionLauncher: ActivityResultLauncher<String> =
        fragment.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            fragment.context?.let { context ->
                if (isGranted) {
                    showMediaChooser(context)
                } else {
                    Toast.makeText(
                        context,
                        resources().getString(R.string.ui_web_view_media_upload_permission_not_granted),
                        Toast.LENGTH_LONG,
                    ).show()
                    // Without the permission no chooser opens, so the page's pending input gets
                    // null.
                    handleActivityResult(ActivityResult(Activity.RESULT_CANCELED, null))
                }
            }
        }

    /**
     * Returns null when no app handles image capture. Otherwise it inserts an empty image row and
     * points EXTRA_OUTPUT at it, setting photoUploadUri as a side effect.
     */
    private fun cameraIntent(context: Context): Intent? =
        Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .takeIf { intent -> intent.resolveActivity(context.packageManager) != null }
            ?.also { intent ->
                photoUploadUri = context.contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    ContentValues()
                ).also { photoUri -> intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri) }
            }

    private fun chooserIntent(cameraIntent: Intent?, contentSelectionIntent: Intent): Intent =
        Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
            putExtra(
                Intent.EXTRA_TITLE,
                resources().getString(R.string.ui_web_view_media_upload)
            )
            // The camera shows up as an extra chooser entry beside the picker; with no camera app
            // the array is empty.
            putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                when {
                    cameraIntent != null -> arrayOf<Parcelable>(cameraIntent)
                    else -> emptyArray<Parcelable>()
                }
            )
        }

    private fun contentSelectionIntent(acceptTypes: List<String>): Intent =
        Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // The list is never empty here. ["image/png", "video/mp4"] gives type "image/png" and
            // EXTRA_MIME_TYPES ["image/png", "video/mp4"]: a picker offers the extra's types alone.
            type = acceptTypes[0]
            if (acceptTypes.size > 1)
                putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
        }

    private fun handleActivityResult(result: ActivityResult) {
        val uploadResultUri: Uri? =
            if (result.resultCode == Activity.RESULT_OK) {
                when (val dataString = result.data?.dataString) {
                    // A successful result with no picked data, with or without an intent, is taken
                    // as a camera capture written to photoUploadUri.
                    null -> photoUploadUri
                    else -> Uri.parse(dataString)
                }
            } else {
                null
            }

        // A cancelled result, or an empty one without a camera target, sends null. Clearing
        // afterwards keeps a later result from answering the same callback twice.
        fileUploadCallback?.onReceiveValue(uploadResultUri?.let { arrayOf(it) })
        fileUploadCallback = null
        filteredAcceptTypes = null
    }

    /**
     * True means a permission prompt was launched and the chooser will follow from its answer.
     * False means continue now: either API 30 or later, where this permission is not requested, or
     * it is already granted.
     */
    private fun requestWritePermissionIfNeededAndContinue(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ) {
            false
        } else {
            writePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            true
        }

    /**
     * Launches nothing if the accept types were cleared by a result that already came in.
     */
    private fun showMediaChooser(context: Context) {
        filteredAcceptTypes?.let { acceptTypes ->
            activityResultLauncher.launch(
                chooserIntent(
                    cameraIntent = cameraIntent(context),
                    contentSelectionIntent = contentSelectionIntent(acceptTypes),
                )
            )
        }
    }

    /**
     * Returns true when the helper takes the request and will answer fileUploadCallback later.
     * Returns false when params are null or no accept type is an image or video type; the callback
     * is then left to the caller.
     */
    fun showMediaChooserIfSupported(
        context: Context,
        fileUploadCallback: ValueCallback<Array<Uri>>?,
        params: WebChromeClient.FileChooserParams?,
    ): Boolean {
        // An earlier request still waiting gets null first, so its page is not left hanging when a
        // new chooser starts.
        this.fileUploadCallback?.onReceiveValue(null)
        this.fileUploadCallback = null

        return when (
            val filteredTypes = params?.acceptTypes
                ?.toList()
                ?.filter { type ->
                    webViewUploadSupportedMimeTypes.any { supportedType -> type.startsWith(supportedType) }
                }
                ?.takeUnless { list -> list.isEmpty() }
        ) {
            null -> false
            else -> {
                filteredAcceptTypes = filteredTypes
                this.fileUploadCallback = fileUploadCallback
                when {
                    // The chooser opens here only when no permission prompt was started.
                    !requestWritePermissionIfNeededAndContinue(context) -> showMediaChooser(context)
                }
                true
            }
        }
    }
}
