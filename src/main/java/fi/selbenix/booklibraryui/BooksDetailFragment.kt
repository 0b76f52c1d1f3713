/*
 * Presents one library screen as a fragment whose kind and id live in its arguments Bundle, so a
 * fragment the system recreates rebuilds the same screen from them. When its view is created, it
 * takes the shared controller from BookLibraryController.current. It renders the screen again on
 * each feed emission and asks the host for a top bar titled from the feed. A link inside the
 * screen swaps the shown screen and rewrites the arguments rather than presenting another
 * fragment. screenTitle and screenContent also serve LibraryView's pushed screens.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.booklibraryui.feed.BooksFeed
import fi.selbenix.booklibraryui.feed.PodcastIdentifier
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * A library screen the host presents ([BookLibraryController.openBooksView]); screens opened from
 * it replace its content, and back in the host closes it.
 */
class BooksDetailFragment : Fragment() {
    private val disposeBag = CompositeDisposable()
    private var frame: ScreenFrame? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val frame = ScreenFrame(inflater.context)
        this.frame = frame
        return frame.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a controller, readable arguments or a frame, the view stays empty, with neither
        // content nor a top bar.
        val controller = BookLibraryController.current ?: return
        // This is a var because a link replaces it; the nested show reads its current value each
        // time it runs.
        var screen = arguments?.let(::booksViewFromArguments) ?: return
        val frame = frame ?: return
        fun show(feed: BooksFeed?) {
            val views = BooksViews(frame.root.context, controller.style(frame.root.context), viewLifecycleOwner.lifecycleScope)
            frame.content.removeAllViews()
            frame.content.addView(screenContent(screen, feed, views) { next ->
                screen = next
                // putAll overwrites both keys, so a recreated fragment reopens the screen shown
                // last rather than the first one.
                requireArguments().putAll(argumentsFor(next))
                show(controller.feed.value)
            })
            // Drops the previous top bar subscription before asking for a new one, so each show
            // leaves at most one active.
            disposeBag.clear()
            controller.showTopBar(frame, null, screenTitle(screen, feed))?.let(disposeBag::add)
        }
        // Collecting in the view lifecycle scope stops updates once the view is destroyed. A
        // StateFlow gives its current value first, so the screen renders straight away, showing
        // loading text while the value is null.
        controller.feed.onEach { show(it) }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun onDestroyView() {
        // Releases the top bar subscription and the frame so that nothing outlives the destroyed
        // view.
        disposeBag.clear()
        frame = null
        super.onDestroyView()
    }

    companion object {
        private const val KEY_KIND = "booklibraryui_view_kind"
        private const val KEY_ID = "booklibraryui_view_id"

        fun create(view: BooksView): BooksDetailFragment = BooksDetailFragment().apply { arguments = argumentsFor(view) }

        private fun argumentsFor(view: BooksView) = Bundle().apply {
            when (view) {
                is BooksView.PodcastSeries -> { putString(KEY_KIND, "series"); putString(KEY_ID, view.identifier.url) }
                is BooksView.Detail.Book -> { putString(KEY_KIND, "book"); putString(KEY_ID, view.id) }
                is BooksView.Detail.PodcastEpisode -> { putString(KEY_KIND, "episode"); putString(KEY_ID, view.identifier.id) }
            }
        }

        /**
         * A missing id or an unknown kind gives null, which leaves the fragment empty. For
         * example, kind "book" with id "b1" gives Detail.Book("b1").
         */
        private fun booksViewFromArguments(arguments: Bundle): BooksView? {
            val id = arguments.getString(KEY_ID) ?: return null
            return when (arguments.getString(KEY_KIND)) {
                "series" -> BooksView.PodcastSeries(PodcastIdentifier.FeedUrl(id))
                "book" -> BooksView.Detail.Book(id)
                "episode" -> BooksView.Detail.PodcastEpisode(PodcastIdentifier.EpisodeRssId(id))
                else -> null
            }
        }
    }
}

/**
 * The title of a library screen for the top bar, once the feed has what it shows.
 */
internal fun screenTitle(view: BooksView, feed: BooksFeed?): String? = when (view) {
    is BooksView.PodcastSeries -> feed?.podcast(view.identifier.url)?.title
    is BooksView.Detail.Book -> feed?.book(view.id)?.title
    is BooksView.Detail.PodcastEpisode -> feed?.episode(view.identifier.id)?.first?.title
}

/**
 * The content of a library screen; [open] shows another screen (a series' episode).
 */
internal fun screenContent(view: BooksView, feed: BooksFeed?, views: BooksViews, open: (BooksView) -> Unit): View {
    val context: Context = views.context
    // A message in place of the content, drawn as an empty grid that shows only that text.
    val missing = { text: Int -> views.grid(emptyList(), context.getString(text)) }
    // Until the feed loads, every screen shows the loading text. After that, an id the feed lacks
    // gives the not-found text.
    feed ?: return missing(R.string.booklibraryui_loading)
    return when (view) {
        is BooksView.PodcastSeries -> feed.podcast(view.identifier.url)?.let { podcast ->
            views.detail(podcast.title, podcast.author, podcast.description, podcast.coverUrl, podcast.episodes.map { episode ->
                episode.title to { open(BooksView.Detail.PodcastEpisode(PodcastIdentifier.EpisodeRssId(episode.rssId))) }
            })
        }
        is BooksView.Detail.Book -> feed.book(view.id)?.let { book ->
            views.detail(book.title, book.author, book.description, book.coverUrl, emptyList())
        }
        is BooksView.Detail.PodcastEpisode -> feed.episode(view.identifier.id)?.let { (podcast, episode) ->
            views.detail(episode.title, listOfNotNull(podcast.title, episode.published).joinToString(" · "), episode.description, podcast.coverUrl, emptyList())
        }
    } ?: missing(R.string.booklibraryui_not_found)
}
