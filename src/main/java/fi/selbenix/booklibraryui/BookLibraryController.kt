package fi.selbenix.booklibraryui

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import fi.selbenix.booklibraryui.feed.BooksFeed
import fi.selbenix.booklibraryui.feed.PodcastIdentifier
import fi.selbenix.common.Log
import fi.selbenix.common.shared.TokenProvider
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.net.URL
import kotlin.coroutines.resume

/**
 * The book library: loads the books feed of the app and shows it in the host's views, with the
 * host's top bar ([configureViews]). Created by `fi.selbenix.Richie.books`.
 */
class BookLibraryController internal constructor(
    private val feedUrl: URL,
    private var tokenProvider: TokenProvider,
    private val delegate: BookLibraryDelegate,
    private val imageResource: ImageResourceProvider?,
    private val fontResource: FontResourceProvider?,
) {
    private val scope: CoroutineScope = MainScope()
    private val _feed = MutableStateFlow<BooksFeed?>(null)
    internal val feed: StateFlow<BooksFeed?> = _feed.asStateFlow()
    private var loadJob: Job? = null

    private var actionBarProvider: ActionBarProvider? = null
    private var uiConfiguration: BookLibraryUiConfiguration? = null
    private var presentFragment: ((Fragment) -> Unit)? = null
    private var configuredActivity: Activity? = null
    private val viewsDisposeBag = CompositeDisposable()
    private var libraryView: LibraryView? = null

    init {
        current = this
    }

    /**
     * Loads (again) the books feed; the library's views follow it.
     */
    fun start() {
        loadJob?.cancel()
        loadJob = scope.launch {
            val token = if (tokenProvider.hasToken) token() else null
            runCatching { withContext(Dispatchers.IO) { BooksFeed.download(feedUrl, token) } }
                .onSuccess { _feed.value = it }
                .onFailure { Log.warn(it) }
        }
    }

    /**
     * A new token provider (the user's entitlements changed): the feed is loaded again with it.
     */
    fun updateTokenProvider(tokenProvider: TokenProvider) {
        this.tokenProvider = tokenProvider
        start()
    }

    /**
     * Redraws the shown views with the host's current fonts and images.
     */
    fun updateColorsAndFonts() {
        libraryView?.render()
    }

    /**
     * The host's top bar, view settings and the way to present the library's screens. They belong
     * to the activity that shows the library next, so an earlier activity's end leaves them.
     */
    fun configureViews(
        actionBarProvider: ActionBarProvider,
        uiConfiguration: BookLibraryUiConfiguration,
        presentFragment: (Fragment) -> Unit,
    ) {
        viewsDisposeBag.clear()
        configuredActivity = null
        this.actionBarProvider = actionBarProvider
        this.uiConfiguration = uiConfiguration
        this.presentFragment = presentFragment
        viewsDisposeBag.add(
            actionBarProvider.onButtonClicked
                .filter { it is ActionBarProvider.ButtonClick.BookActions }
                .subscribe { showBookActions() },
        )
    }

    fun showLibraryInView(
        context: Context,
        libraryContainerView: ViewGroup,
        @Suppress("UNUSED_PARAMETER") fragmentManager: FragmentManager,
        allTabs: List<Tab>,
        selectedTab: Tab,
    ) {
        libraryView?.destroy()
        if (context is Activity) {
            configuredActivity = context
        }
        libraryView = LibraryView(context, this, allTabs, selectedTab).also {
            libraryContainerView.removeAllViews()
            libraryContainerView.addView(it.root, ViewGroup.LayoutParams(MATCH, MATCH))
        }
    }

    /**
     * A shown library refreshes its top bar when it becomes visible, and its content if the feed
     * has not loaded yet.
     */
    fun setLibraryVisible(visible: Boolean) {
        val libraryView = libraryView ?: return
        if (visible) {
            libraryView.showTopBar()
            if (_feed.value == null) {
                start()
            }
        }
    }

    /**
     * Presents [view] as a screen of its own through the host.
     */
    fun openBooksView(view: BooksView) {
        val presentFragment = presentFragment ?: return Log.warn("Books views are not configured")
        presentFragment(BooksDetailFragment.create(view))
    }

    /**
     * True when the library went back from one of its own screens.
     */
    fun handleBackPressed(): Boolean = libraryView?.goBack() == true

    /**
     * The library's views in [activity] are gone; when the activity itself ends, so do the views'
     * settings and the top bar.
     */
    fun onDestroyView(activity: Activity) {
        libraryView?.takeIf { it.context === activity }?.let {
            it.destroy()
            libraryView = null
        }
        if (configuredActivity === activity && (activity.isDestroyed || activity.isFinishing)) {
            viewsDisposeBag.clear()
            actionBarProvider?.onDestroyView()
            actionBarProvider = null
            presentFragment = null
            configuredActivity = null
        }
    }

    internal fun style(context: Context) = BooksStyle(context, uiConfiguration, imageResource, fontResource)

    internal fun showTopBar(frame: ScreenFrame, buttonToShow: Int?, frontSection: String?): Disposable? =
        frame.showTopBar(actionBarProvider, buttonToShow, frontSection)

    private suspend fun token(): String? = suspendCancellableCoroutine { continuation ->
        tokenProvider.token(TokenProvider.RequestReason.EDITION_DOWNLOAD, TokenProvider.TokenRequestTrigger.USER_ACTION) {
            continuation.resume(it)
        }
    }

    /**
     * The top bar's book actions: the library's books, each opening its screen.
     */
    private fun showBookActions() {
        val context = libraryView?.context ?: configuredActivity ?: return
        val books = _feed.value?.books.orEmpty()
        AlertDialog.Builder(context)
            .setTitle(R.string.booklibraryui_books_title)
            .apply {
                if (books.isEmpty()) {
                    setMessage(R.string.booklibraryui_no_books)
                } else {
                    setItems(books.map { it.title }.toTypedArray()) { _, index -> openBooksView(BooksView.Detail.Book(books[index].id)) }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    companion object {
        /**
         * The library the screens recreated by the system show.
         */
        internal var current: BookLibraryController? = null
            private set

        /**
         * The library of app [appId], whose feed is `<booklibraryui R.string.richie_books_feed_url><appId>.json`.
         */
        fun create(
            application: Context,
            appId: String,
            tokenProvider: TokenProvider,
            delegate: BookLibraryDelegate,
            imageResource: ImageResourceProvider?,
            fontResource: FontResourceProvider?,
        ) = BookLibraryController(
            URL(application.getString(R.string.richie_books_feed_url) + appId + ".json"),
            tokenProvider,
            delegate,
            imageResource,
            fontResource,
        )
    }
}

/**
 * The library in the host's container: the selected tab's content, the tab buttons (when there
 * are several tabs), and the screens opened from it, which back closes.
 */
internal class LibraryView(
    val context: Context,
    private val controller: BookLibraryController,
    private val tabs: List<Tab>,
    private var selectedTab: Tab,
) {
    private val frame = ScreenFrame(context)
    private val scope = MainScope()
    private val disposeBag = CompositeDisposable()
    private val screens = ArrayDeque<BooksView>()
    private val tabBar = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    val root: View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(frame.root, LinearLayout.LayoutParams(MATCH, 0, 1f))
        addView(tabBar, LinearLayout.LayoutParams(MATCH, WRAP))
    }

    init {
        tabBar.visibility = if (tabs.size > 1) View.VISIBLE else View.GONE
        tabs.forEach { tab ->
            tabBar.addView(
                Button(context).apply {
                    id = tab.navigationId
                    setText(tab.title)
                    setOnClickListener { select(tab) }
                },
                LinearLayout.LayoutParams(0, WRAP, 1f),
            )
        }
        scope.launch { controller.feed.collect { render() } }
        showTopBar()
    }

    fun render() {
        val feed = controller.feed.value
        val views = BooksViews(context, controller.style(context), scope)
        val screen = screens.lastOrNull()
        frame.content.removeAllViews()
        frame.content.addView(
            if (screen == null) tabContent(feed, views) else screenContent(screen, feed, views, ::push),
        )
        tabs.forEach { tab -> tabBar.findViewById<View>(tab.navigationId)?.isSelected = tab == selectedTab }
    }

    fun showTopBar() {
        val screen = screens.lastOrNull()
        val disposable = if (screen == null) {
            controller.showTopBar(frame, selectedTab.navigationId, null)
        } else {
            controller.showTopBar(frame, null, screenTitle(screen, controller.feed.value))
        }
        disposable?.let(disposeBag::add)
    }

    fun goBack(): Boolean {
        screens.removeLastOrNull() ?: return false
        render()
        showTopBar()
        return true
    }

    fun destroy() {
        scope.cancel()
        disposeBag.clear()
    }

    private fun select(tab: Tab) {
        selectedTab = tab
        screens.clear()
        render()
        showTopBar()
    }

    private fun push(view: BooksView) {
        screens.addLast(view)
        render()
        showTopBar()
    }

    private fun tabContent(feed: BooksFeed?, views: BooksViews): View {
        val emptyText = context.getString(if (feed == null) R.string.booklibraryui_loading else R.string.booklibraryui_empty)
        feed ?: return views.grid(emptyList(), emptyText)
        val books = feed.books.filter { selectedTab != Tab.FEATURED || it.featured }.takeIf { selectedTab != Tab.PODCASTS }.orEmpty()
        val podcasts = feed.podcasts.filter { selectedTab != Tab.FEATURED || it.featured }.takeIf { selectedTab != Tab.BOOKS }.orEmpty()
        val items = books.map { book ->
            BooksViews.GridItem(book.title, book.author, book.coverUrl) { push(BooksView.Detail.Book(book.id)) }
        } + podcasts.map { podcast ->
            BooksViews.GridItem(podcast.title, podcast.author, podcast.coverUrl) {
                push(BooksView.PodcastSeries(PodcastIdentifier.FeedUrl(podcast.feedUrl)))
            }
        }
        return views.grid(items, emptyText)
    }
}
