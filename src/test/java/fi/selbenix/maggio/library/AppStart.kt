package fi.selbenix.maggio.library

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.startup.InitializationProvider
import fi.selbenix.idleMainLooperUntil
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.stubs.backend.BackendServer
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A start test class's fixture: the backend stand-in, on the port the app's server resources name,
 * around each test.
 */
abstract class AppStartFixture {
    protected val server = BackendServer(8080, BackendServer.DEFAULT_DATA_DIR).apply { start() }
    protected val application: Application = RuntimeEnvironment.getApplication()

    @After
    fun stopServer() = server.stop()
}

/**
 * The program's start, as the platform makes it: the manifest's startup provider, then the
 * launcher activity, which syncs with the backend stand-in and starts the library. Gives the
 * library activity's intent.
 */
fun launchApp(application: Application): Intent {
    // Robolectric doesn't create the manifest's providers: ProcessLifecycleOwner starts here.
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    val launcher = Robolectric.buildActivity(LaunchActivity::class.java).setup()
    var next: Intent? = null
    idleMainLooperUntil { next = shadowOf(application).nextStartedActivity; next != null }
    // The launcher finishes once it has started the next activity, and the platform then ends it.
    if (launcher.get().isFinishing) launcher.pause().stop().destroy()
    return checkNotNull(next) { "The launcher started no activity" }
}

/** The view and all views below it. */
fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
