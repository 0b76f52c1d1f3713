/*
 * Shows a section front as a scroll view with one frame child that holds the views the list
 * controller lays out. When the view is created, it resolves the argument tab ids into feed
 * providers and builds a controller. It shows the front again each time the layout specification,
 * any feed or the app-wide feeds-updated notifier emits. The subscription and the controller are
 * torn down with the view. A tap on an item finds the provider of the article's source feed and
 * passes the article to the app's opener. Arguments must come from arguments(), since every id
 * getter reads them with requireArguments().
 */
package fi.selbenix.maggio.library.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.n3k.FeedSectionInfo
import fi.selbenix.maggio.library.n3k.ViewInfo
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

/**
 * A section front: the articles of the feeds of its tabs ([feedIds]) laid out by the n3k engine,
 * again each time a feed or the layout specification changes or the feeds are updated. A tap on
 * an item opens the article swiper at that article, in the front's tab group.
 */
open class News3000Fragment : Fragment(), ScrollableFragment, TabConfigEquality {
    /**
     * Page index within the tab group, read from the arguments in onCreate; 0 until then.
     */
    final override var position: Int = 0
        private set

    /**
     * Held only between onViewCreated and onDestroyView, so that the view teardown can dispose it.
     */
    private var controller: News3000ListController? = null
    private val disposeBag = CompositeDisposable()

    /**
     * An empty list when the arguments carry no tab ids; then no feeds load and matches() is
     * always false.
     */
    private val tabIds: List<String>
        get() = requireArguments().getStringArrayList(KEY_TAB_IDS).orEmpty()

    private val groupId: String?
        get() = requireArguments().getString(KEY_GROUP_ID)

    /** The ids of the tabs whose feeds the front shows. */
    protected open val feedIds: List<String>
        get() = tabIds

    override fun matches(tabConfiguration: TabConfiguration): Boolean = tabConfiguration.identifier in tabIds

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        position = requireArguments().getInt(KEY_POSITION)
    }

    /**
     * The FrameLayout is child 0 of the scroll view, and onViewCreated casts it back as the
     * controller's container, so this structure must not change.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ScrollView(inflater.context).apply { addView(FrameLayout(context)) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without the async provider or a styling controller, the view stays empty and nothing is
        // subscribed.
        val provider = Provider.async ?: return
        val feedStylingController = provider.feedStylingControllerProvider.make() ?: return
        // Tab ids with no mapped feed URL are dropped, so feeds may be shorter than feedIds.
        val feeds = feedIds.mapNotNull { provider.newsFeedProviderFactory.getNewsFeedProviderForFeedId(it) }
        // A tab configuration is matched only when the front has exactly one tab id; when none is
        // found, the group id names the section.
        val section = Provider.static.userProfile.tabConfigurations?.firstOrNull { it.identifier == tabIds.singleOrNull() }
        val controller = News3000ListController(
            container = (view as ScrollView).getChildAt(0) as ViewGroup,
            feedStylingController = feedStylingController,
            viewProvider = News3000LayoutViewProvider(view.context) { article -> open(article, feeds) },
            sectionInfo = FeedSectionInfo(section?.name ?: groupId),
            viewInfo = ViewInfo(tabIds.joinToString(), resources.configuration.fontScale.toDouble()),
            impressionBeaconPoster = provider.newsFeedProviderFactory.impressionBeaconPoster,
        ).also { controller = it }
        // Each feed emission is mapped to Unit and merged with the update notifier, so the stream
        // only signals that something changed; the content is read afresh in feed().
        val feedChanges = Observable.merge(feeds.map { it.feedObservable.map { } } + provider.newsFeedsUpdatedNotifier.updates)
        // combineLatest waits for a layout specification and a first change, then emits the latest
        // spec on either. show runs on the UI scheduler and is skipped while no feed has loaded.
        disposeBag.add(
            Observable.combineLatest(provider.layoutSpecProvider.layoutSpecification, feedChanges) { spec, _ -> spec }
                .observeOn(UiScheduler.scheduler)
                .subscribe { spec -> feed(feeds)?.let { controller.show(it, spec) } }
        )
    }

    override fun onDestroyView() {
        // Clearing the bag before disposing the controller stops further show calls on a
        // controller whose queue is shut down.
        disposeBag.clear()
        controller?.dispose()
        controller = null
        super.onDestroyView()
    }

    override fun resetScroll() {
        (view as? ScrollView)?.smoothScrollTo(0, 0)
    }

    /** The feeds' articles one after the other, as one feed; null while none has loaded. */
    private fun feed(feeds: List<NewsFeedProvider>): NewsFeed? {
        // Feeds not yet loaded are skipped, and the merged feed takes its URL and display
        // configuration from the first loaded one. For example, with three tabs where only the
        // second and third have loaded, the second supplies them and its articles come first.
        val loaded = feeds.mapNotNull { it.feed }
        val first = loaded.firstOrNull() ?: return null
        return NewsFeed(first.url, loaded.flatMap { it.articles }, first.articlesDisplayConfiguration)
    }

    private fun open(article: NewsArticle, feeds: List<NewsFeedProvider>) {
        // The article's source feed is found by URL among this front's providers; if it is absent
        // or not loaded, the tap does nothing.
        val feed = feeds.firstOrNull { it.url == article.sourceFeedUrl }?.feed ?: return
        Provider.newsArticleOpenerFactory.value?.openArticle(article, feed, groupId, NavigationSource.SectionFront)
    }

    companion object {
        private const val KEY_TAB_IDS = "tab_ids"
        private const val KEY_GROUP_ID = "group_id"
        private const val KEY_POSITION = "position"

        /**
         * Builds the bundle the getters read; a null group id is stored as null.
         */
        fun arguments(tabIds: List<String>, groupId: String?, position: Int) = Bundle().apply {
            putStringArrayList(KEY_TAB_IDS, ArrayList(tabIds))
            putString(KEY_GROUP_ID, groupId)
            putInt(KEY_POSITION, position)
        }

        /** The front of news tab [tabId], page [position] of tab group [groupId]. */
        fun newInstance(tabId: String, groupId: String?, position: Int): News3000Fragment =
            News3000Fragment().apply { arguments = arguments(listOf(tabId), groupId, position) }
    }
}
