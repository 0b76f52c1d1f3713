/*
 * Shows a full-screen, swipeable photo gallery for a news article and sends analytics events for
 * opening it, viewing each photo and closing it. newInstance packs the photos, start index and
 * article attributes into fragment arguments. onCreate reads them back, and onCreateView builds a
 * ViewPager whose adapter calls back into the fragment for taps, zoom and dismissal. Page changes
 * update the counter title, reset zoom and send swipe events. The close event is tied to a
 * back-stack listener, so it fires when the fragment's entry is popped, whether by the close
 * button or some other pop.
 */
package fi.selbenix.maggio.library.news.photogallery

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.utils.CompatUtils
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.analytics.analyticsParametersFromArticleFeedArticle
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.OrientationControlActivity
import kotlin.math.max

@SuppressLint("SetTextI18n")
class PhotoGalleryFragment : Fragment() {
    /**
     * Null when the arguments held no photo list; onCreateView then returns no view.
     */
    private var gallery: ArrayList<NewsPhoto>? = null
    private var startIndex: Int = 0
    /**
     * Holds the last page an event was sent for. It starts at startIndex, so the first
     * onPageSelected for the start page sends nothing.
     */
    private var previousIndex: Int = -1
    private var viewPager: ViewPager? = null
    private var titleTextView: TextView? = null
    private var toolbar: Toolbar? = null
    /**
     * Holds only VISIBLE or GONE, toggled by switchFullImageMode. It records whether the caption
     * and toolbar decorations are faded out; the views' own visibility is not changed here.
     */
    private var decorationVisibility: Int = View.VISIBLE
    /**
     * Set only when the host activity implements OrientationControlActivity; close uses it to
     * restore default orientation handling.
     */
    private var orientationControl: OrientationControlActivity? = null
    private var containerArticleId: String? = null
    private var navigationSource: String? = null

    // lifecycle

    override fun onAttach(context: Context) {
        super.onAttach(context)

        activity?.let { activity ->
            if (activity is OrientationControlActivity) {
                orientationControl = activity
                // Lets the gallery rotate freely even if the host screen is orientation-locked;
                // close reverts this.
                activity.enableFullOrientationSupport()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // when changing orientation, reset zoomed in photo back to original scale
        Handler(Looper.getMainLooper()).postDelayed({
            // The reset is posted to the main looper with a 50 ms delay instead of running inside
            // the configuration callback.
            resetZoom()
        }, 50)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Android 13 and later use the typed getter, and older versions use the deprecated untyped
        // one.
        gallery = arguments?.let { arguments ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getParcelableArrayList(GALLERY_KEY, NewsPhoto::class.java)
            } else {
                arguments.getParcelableArrayList(GALLERY_KEY)
            }
        }
        startIndex = arguments?.getInt(START_INDEX_KEY) ?: 0
        containerArticleId = arguments?.getString(CONTAINER_ARTICLE_UUID) ?: ""
        navigationSource = arguments?.getString(NAVIGATION_SOURCE) ?: ""
        previousIndex = startIndex

        // A null saved state means a fresh open, not a recreation after rotation or process
        // restore, so the open and first-view events are sent only once per real opening.
        if (savedInstanceState == null) {
            sendGalleryOpenEvent("tap")
            sendGalleryPhotoViewEvent(initialPhoto(), "tap")
        }

        // Registered on every onCreate, and it captures the back stack size at that moment.
        setupSendingGalleryCloseEvent()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a context or photo list, no view is created and the fragment shows nothing.
        val context = context ?: return null
        val gallery = gallery ?: return null

        return inflater.inflate(R.layout.m_photo_gallery, container, false).apply {
            val topInfoToolbarCloseButton: Button = ViewCompat.requireViewById(this, R.id.m_photo_gallery_close_button)
            topInfoToolbarCloseButton.text = getString(R.string.ui_close_button)
            topInfoToolbarCloseButton.setOnClickListener { close() }
            titleTextView = findViewById(R.id.m_photo_gallery_count_indicator)
            // The counter is one-based. For example, startIndex 2 in a 5-photo gallery shows
            // "3/5".
            titleTextView?.text = "${startIndex + 1}/${gallery.size}"
            toolbar = findViewById(R.id.m_photo_gallery_toolbar)
            viewPager = findViewById(R.id.m_photo_gallery_view_pager)
            // Keeps one page on each side of the current one attached. So getChildAt in the loops
            // below usually finds at most three page views.
            viewPager?.offscreenPageLimit = 1
            viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }
                override fun onPageSelected(position: Int) {
                    updateUI(position)
                    // The start page is selected before the first layout; its view was sent in onCreate.
                    if (position == previousIndex) return
                    // Moving to a higher index counts as a left swipe. For example, going from
                    // page 2 to page 3 sends LEFT_SWIPE, and going from 3 back to 2 sends
                    // RIGHT_SWIPE.
                    val gestureName = if (previousIndex < position) {
                        Gesture.LEFT_SWIPE.value
                    } else {
                        Gesture.RIGHT_SWIPE.value
                    }
                    previousIndex = position
                    sendGalleryPhotoViewEvent(gestureName)
                }
                override fun onPageScrollStateChanged(state: Int) {
                }
            })
            // The adapter gets callbacks instead of a fragment reference. One toggles full-image
            // mode on tap, and one reads the current decorationVisibility so newly created pages
            // match. One pops the back stack with any error only logged, and one forwards zoom
            // ratios.
            viewPager?.adapter = PhotoGalleryPageAdapter(
                context,
                gallery,
                { switchFullImageMode() },
                { decorationVisibility },
                {
                    try {
                        CompatUtils.getCompatFragmentManager(this@PhotoGalleryFragment)?.popBackStack()
                    } catch (throwable: Throwable) {
                        Log.warn(throwable)
                    }
                },
                { zoomRatio -> onZoomChanged(zoomRatio) }
            )
            // The jump is not animated. A jump to a new index still triggers onPageSelected, which
            // previousIndex then filters out.
            viewPager?.setCurrentItem(startIndex, false)
        }
    }

    // private stuff

    private fun close() {
        // Popping the fragment removes the back stack entry. That is what makes the listener from
        // onFragmentDismissed send the close event.
        Provider.fragmentPresenter.last { presenter ->
            presenter?.popFragment()
        }
        orientationControl?.setDefaultOrientationSupport()
    }

    private fun switchFullImageMode() {
        // With no gallery the count is 0, so only the toolbar is faded.
        val itemCount = gallery?.size ?: 0
        // Flips between fully shown and fully hidden. If decorations are currently VISIBLE, they
        // animate to alpha 0 and the state becomes GONE, and the next tap reverses both.
        val alpha: Float = if (decorationVisibility == View.VISIBLE) 0f else 1f
        decorationVisibility = if (decorationVisibility == View.VISIBLE) View.GONE else View.VISIBLE
        toolbar?.let {
            it.clearAnimation()
            it.animate().setDuration(250L).alpha(alpha)
        }

        for (i in 0 until itemCount) {
            // getChildAt returns null past the number of attached pages, and continue skips those
            // indexes, so only pages currently attached are faded.
            val pageView = viewPager?.getChildAt(i) ?: continue
            val container: FrameLayout = ViewCompat.requireViewById(pageView, R.id.m_gallery_photo_caption_container)
            container.clearAnimation()
            container.animate().setDuration(250L).alpha(alpha)
        }
    }

    private fun updateUI(index: Int) {
        // The title uses the same one-based format as onCreateView.
        val itemCount = gallery?.size ?: return
        titleTextView?.text = "${index + 1}/$itemCount"
        resetZoom()
    }

    private fun resetZoom() {
        for (i in 0 until (gallery?.size ?: 0)) {
            val pageView = viewPager?.getChildAt(i) ?: continue
            val imageView = ViewCompat.requireViewById<ZoomImageView>(pageView, R.id.m_gallery_photo)
            // Only zoomed-in photos are reset, and photos already at scale 1 are left alone.
            if (imageView.getCurrentZoom() > 1f) {
                imageView.resetZoom()
            }
        }
    }

    // fades the background and the toolbar as the photo is zoomed
    private fun onZoomChanged(zoomRatio: Float) {
        // zoomRatio 0 gives an opaque black background (alpha 255). A ratio of 0.5 gives alpha
        // 128, which is 0x80000000. A ratio of 1 or more gives alpha 0, a fully clear background.
        // Shifting by 24 puts the alpha in the top byte and leaves RGB at zero, so the color is
        // always black.
        val alphaValue = (255.0f * zoomRatio).toInt()
        val finalAlphaValue = (255 - alphaValue).coerceAtLeast(0)
        viewPager?.setBackgroundColor(finalAlphaValue shl 24)

        if (this.decorationVisibility == View.VISIBLE) { // hide close only in non-fullscreen mode
            this.toolbar?.alpha = 1f - zoomRatio
        }
    }

    private fun setupSendingGalleryCloseEvent() {
        onFragmentDismissed {
            sendGalleryCloseEvent()
        }
    }

    private fun onFragmentDismissed(listener: () -> Unit) {
        // With no activity attached, no listener is registered and the close event is never sent.
        val fragmentManager = activity?.supportFragmentManager ?: return

        // The gallery's own back stack entry is already counted here.
        val entryCountWhenShown = fragmentManager.backStackEntryCount
        fragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                // The close event fires once the gallery's back stack entry is popped. The listener
                // then removes itself, so it runs once.
                val hasReturned: Boolean = fragmentManager.backStackEntryCount < entryCountWhenShown
                if (!hasReturned) return
                listener()
                fragmentManager.removeOnBackStackChangedListener(this)
            }
        })
    }

    private fun sendGalleryOpenEvent(interaction: String) {
        // Each send method returns quietly if any required piece is missing, so a failed argument
        // read drops the event and does not throw.
        val articleAttributes = articleAttributes() ?: return
        val photo = initialPhoto() ?: return
        val navigationSource = navigationSource ?: return
        onGalleryOpen(navigationSource, interaction, articleAttributes, photo)
    }

    private fun sendGalleryCloseEvent() {
        val articleAttributes = articleAttributes() ?: return
        // Uses the page showing at dismissal, not the start page, so the close event names the
        // last photo viewed.
        val photo = currentPhoto() ?: return
        val navigationSource = navigationSource ?: return

        onGalleryClose(navigationSource, "tap", articleAttributes, photo)
    }

    private fun sendGalleryPhotoViewEvent(interaction: String) {
        val photo = currentPhoto() ?: return

        sendGalleryPhotoViewEvent(photo, interaction)
    }

    private fun sendGalleryPhotoViewEvent(photo: NewsPhoto?, interaction: String) {
        val viewedPhoto = photo ?: return
        val articleAttributes = articleAttributes() ?: return
        val navigationSource = navigationSource ?: return

        onGalleryPhotoView(navigationSource, interaction, articleAttributes, viewedPhoto)
    }

    private fun articleAttributes(): Map<String, Any>? {
        // The attributes are stored as a JSON string written by Gson in newInstance. A
        // string-typed getter is used on Android 13 and later.
        val serializedAttributes = when (val args = this.arguments) {
            null -> return null
            else -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    args.getSerializable(CONTAINER_ARTICLE_ATTRIBUTES, String::class.java)
                } else {
                    args.getSerializable(CONTAINER_ARTICLE_ATTRIBUTES)
                }
            }
        }
        val result = serializedAttributes?.let {
            it as? String
        }?.let {
            // Jackson parses the JSON back into a map. A missing or non-string value yields null
            // before parsing.
            ObjectMapper().readValue(it, HashMap::class.java)
        }
        return when (result) {
            is Map<*, *> -> result as Map<String, Any>
            else -> null
        }
    }

    private fun currentPhoto(): NewsPhoto? {
        // Gives -1 when the pager is not created yet, and the bounds check then returns null. The
        // same check covers an empty gallery.
        val index = viewPager?.currentItem ?: -1
        if (index < 0 || index >= (gallery?.size ?: 0)) {
            return null
        }

        return gallery?.get(index)
    }

    private fun initialPhoto(): NewsPhoto? {
        return gallery?.get(startIndex)
    }

    companion object {
        /**
         * Builds the fragment's arguments; all state the fragment needs comes back from them in
         * onCreate and articleAttributes.
         */
        fun newInstance(gallery : ArrayList<NewsPhoto>,
                        startAtIndex : Int,
                        containerArticle: NewsArticleFeedArticle,
                        section: String,
                        navigationSource: String
        ) : PhotoGalleryFragment {
            val fragment = PhotoGalleryFragment()
            val args = Bundle()
            // Stores a fresh ArrayList built from the given list.
            args.putParcelableArrayList(GALLERY_KEY, ArrayList(gallery))
            // A negative start index is raised to 0; for example, -3 becomes 0.
            args.putInt(START_INDEX_KEY, max(0, startAtIndex))
            args.putString(CONTAINER_ARTICLE_UUID, containerArticle.uuid().toString())
            val articleAttributes = analyticsParametersFromArticleFeedArticle(containerArticle).toMutableMap()
            // Adds the section to the analytics parameters, so every gallery event carries it.
            articleAttributes["Section"] = section
            // The map is stored as a JSON string, not as a Serializable map, and articleAttributes
            // parses it back.
            args.putSerializable(CONTAINER_ARTICLE_ATTRIBUTES, Gson().toJson(articleAttributes))
            args.putString(NAVIGATION_SOURCE, navigationSource)
            fragment.arguments = args
            return fragment
        }

        /**
         * These keys must match the ones used when reading the arguments in onCreate and
         * articleAttributes.
         */
        const val CONTAINER_ARTICLE_ATTRIBUTES = "CONTAINER_ARTICLE_ATTRIBUTES"
        const val CONTAINER_ARTICLE_UUID = "CONTAINER_ARTICLE_UUID"
        const val GALLERY_KEY = "GALLERY_KEY"
        const val NAVIGATION_SOURCE = "NAVIGATION_SOURCE"
        const val START_INDEX_KEY = "START_INDEX_KEY"
    }
}
