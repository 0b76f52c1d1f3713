/*
 * Shows a multi-page native ad as a vertical ViewPager2 of NativeView pages, with a TabLayout
 * turned 90 degrees on the right edge as a page indicator. On construction it parses the ad config
 * JSON into page configs and builds one NativeView per page. Those views go into a
 * VerticalAdapter, and the tab mediator is attached. As pages scroll, a page transformer shifts
 * them vertically based on the padding around neighbouring pages' images. Page selections are
 * reported to the listener once per new position, and dispose detaches the callbacks and disposes
 * every page.
 */
package fi.selbenix.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.extensions.isAlmostZero
import java.util.concurrent.Executor
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class NativeMultiPageView(
    context: Context,
    private val ad: Ad,
    adConfig: JSONObject,
    private val executor: Executor,
    private val listener: NativeView.Listener,
    private val isTouchInterceptionEnabled: Boolean,
) : FrameLayout(context), INativeView {
    private val pager: ViewPager2 = ViewPager2(context)
    private val tabLayout: TabLayout = TabLayout(context)

    /**
     * Starts at 0, so the initial selection of the first page is not reported as a page change.
     */
    private var latestPage = 0

    private val nativeViews = mutableListOf<NativeView>()

    private var didAppearCalled = false

    /**
     * Reports only real changes: re-selecting the current position is ignored, and latestPage is
     * updated after the listener runs.
     */
    private val onPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            if (position != latestPage) {
                listener.onPageChange(position)
                latestPage = position
            }
        }
    }

    /**
     * Called once for each tab the mediator creates, so tabs built on a later re-sync get the same
     * background and padding.
     */
    private val mediator = TabLayoutMediator(tabLayout, pager) { tab, _ ->
        adjustTabViewProperties(tab.view)
    }

    init {
        pager.apply {
            orientation = ViewPager2.ORIENTATION_VERTICAL
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            // Keeps one neighbouring page attached on each side, so the transformer runs on the
            // page above and below as well as the current one.
            offscreenPageLimit = 1
            // Clipping is turned off so pages moved by translationY are still drawn outside their
            // own and the pager's bounds.
            clipToPadding = false
            clipChildren = false
            registerOnPageChangeCallback(onPageChangeCallback)
        }
        addView(pager)

        val resolution = Helpers.getDisplayResolution(context)
        // The shorter display side becomes the tab strip's length once it is rotated. This keeps
        // it the same in portrait and landscape.
        val minDisplaySize = minOf(resolution.width, resolution.height)

        val lp = LayoutParams(
            minDisplaySize,
            LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
        }
        tabLayout.apply {
            layoutParams = lp
            tabGravity = TabLayout.GRAVITY_CENTER
            setBackgroundColor(Color.TRANSPARENT)
            setSelectedTabIndicatorColor(Color.TRANSPARENT)
            setSelectedTabIndicator(null)
            // The rotation is about the view's centre. translationX then moves that centre right
            // by half its width, less 16dp. For example, with a 1080px width and 16dp = 48px, the
            // shift is 492px.
            rotation = 90f
            translationX = (minDisplaySize / 2f) - Helpers.convertDpToPixels(context, 16f)
        }
        addView(tabLayout)

        setupPages(adConfig)
    }

    /**
     * Used both by the mediator callback and by the loop in setupPages, which restyles the tabs
     * already created at attach time.
     */
    private fun adjustTabViewProperties(tabView: View) {
        val paddingStart = tabView.paddingStart
        val paddingTop = tabView.paddingTop
        val paddingEnd = tabView.paddingEnd
        val paddingBottom = tabView.paddingBottom

        // Setting the background needs to be done after reading these values
        // Otherwise they're overwritten.
        tabView.background = ContextCompat.getDrawable(tabView.context, R.drawable.tab_pager_selector)
        tabView.setPaddingRelative(paddingStart, paddingTop, paddingEnd, paddingBottom)
    }

    /**
     * Builds a fresh transformer each time. onLayout reinstalls one whenever the bounds change.
     */
    private fun pageTransformer(): ViewPager2.PageTransformer =
        ViewPager2.PageTransformer { page, position ->
            val nativeView = page as? NativeView ?: return@PageTransformer
            val imageRect = nativeView.imageRect ?: return@PageTransformer

            // If the page is not in nativeViews, the index is -1. The previous lookup then yields
            // null, and the next lookup returns the first page.
            val pageIndex = nativeViews.indexOf(nativeView)
            // Any non-idle state (dragging or settling) hides the page's scroll indicator. Nothing
            // here shows it again.
            if (pager.scrollState > ViewPager2.SCROLL_STATE_IDLE) {
                nativeView.hideScrollIndicator()
            }

            // Take a page below the current one at position 0.5 with imageRect.top 40. The
            // previous page is 1000px tall with image bottom 900, giving padding 100. The
            // translation is 100/2 + 40 = 90, so translationY = -45, which pulls the page up
            // toward its neighbour.
            val translation = if (position > 0f) {
                val previousView = nativeViews.getOrNull(pageIndex - 1)
                val previousImageRect = previousView?.imageRect ?: Rect()
                val previousBottomPadding = if (previousView != null) {
                    previousView.bottom - previousView.top - previousImageRect.bottom
                } else {
                    0
                }
                previousBottomPadding / 2 + imageRect.top
            } else {
                // For a page at or above the current one, the shift is its own space below the
                // image plus half the next page's space above its image. A negative position then
                // moves the page down.
                val imageViewHeight = nativeView.bottom - nativeView.top
                val imageBottomPadding = imageViewHeight - imageRect.bottom

                val nextImageRect = nativeViews.getOrNull(pageIndex + 1)?.imageRect ?: Rect()
                nextImageRect.top / 2 + imageBottomPadding
            }
            // A negative translation is skipped, which leaves the page's previous translationY in
            // place.
            if (translation >= 0) {
                page.translationY = -translation * position
            }

            // The settled page is raised above its neighbours so it draws on top where translated
            // pages overlap.
            if (position.toDouble().isAlmostZero()) {
                page.elevation = 2f
            } else {
                page.elevation = 1f
            }
        }

    /**
     * Only the first layer is read. A page is skipped if it is not an object, lacks a full image
     * name and positive size, or has no links array. An empty links array is still accepted.
     */
    private fun parseConfig(json: JSONObject): NativePageConfigs {
        val layers = json.optJSONArray("layers") ?: return NativePageConfigs.empty()

        val firstLayerDescription = layers.optJSONObject(0) ?: return NativePageConfigs.empty()
        val pages = firstLayerDescription.optJSONArray("pages") ?: return NativePageConfigs.empty()

        val configs = mutableListOf<NativePageConfig>()

        for (i in 0 until pages.length()) {
            val pageInfo = pages.get(i) as? JSONObject ?: continue

            val pageImageInfo = pageInfo.optJSONObject("image") ?: continue

            val imageName = pageImageInfo.optString("name").ifNotNullOrBlank()
            // optInt yields 0 for a missing key, which takeIf rejects.
            val imageWidth = pageImageInfo.optInt("width").takeIf { it > 0 }
            val imageHeight = pageImageInfo.optInt("height").takeIf { it > 0 }
            val image = if (imageName != null && imageWidth != null && imageHeight != null) {
                NativePageConfig.Image(imageName, IntSize(imageWidth, imageHeight))
            } else {
                null
            } ?: continue

            val linksArray = pageInfo.optJSONArray("links") ?: continue

            val links = mutableListOf<NativePageConfig.LinkLayer>()
            for (j in 0 until linksArray.length()) {
                val linkJson = linksArray.get(j) as? JSONObject ?: continue
                val url = linkJson.optString("url").ifNotNullOrBlank() ?: continue
                // optDouble yields NaN for a missing or non-numeric value, and NaN is never in
                // this range. All four values must pass for bounds to exist.
                val normalizedRange = 0.0..1.0

                val x = linkJson.optDouble("x").takeIf { it in normalizedRange }
                val y = linkJson.optDouble("y").takeIf { it in normalizedRange }
                val width = linkJson.optDouble("width").takeIf { it in normalizedRange }
                val height = linkJson.optDouble("height").takeIf { it in normalizedRange }

                val bounds = if (x != null && y != null && width != null && height != null) {
                    DoubleRect(x, y, width, height)
                } else {
                    null
                }

                val imageName = linkJson.optString("image").ifNotNullOrBlank()

                // A rectangle takes priority when both bounds and an image are given. A link with
                // neither is dropped.
                val link = when {
                    bounds != null -> NativePageConfig.LinkRect(url, bounds)
                    imageName != null -> NativePageConfig.LinkImage(url, imageName)
                    else -> null
                } ?: continue

                links.add(link)
            }

            val animatedScrollButton = pageInfo.optString("animatedScrollButton").ifNotNullOrBlank()

            configs.add(
                NativePageConfig(
                    image = image,
                    links = links,
                    animatedScrollButtonName = animatedScrollButton
                )
            )
        }
        return NativePageConfigs(configs)
    }

    /**
     * Must run after the pager and tab layout are added, because mediator.attach needs the pager's
     * adapter to create the tabs.
     */
    private fun setupPages(adConfig: JSONObject) {
        val nativePageConfigs = parseConfig(adConfig)
        Log.verbose { "Setting up ${nativePageConfigs.configs.size} pages." }

        for (config in nativePageConfigs.configs) {
            Log.verbose { "Adding page: ${config.image.name}" }

            val view = NativeView(
                context,
                ad,
                config,
                listener,
                executor,
                isTouchInterceptionEnabled
            )
            view.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            nativeViews.add(view)
        }

        pager.apply {
            setPageTransformer(pageTransformer())
            adapter = VerticalAdapter(nativeViews).also {
                // Stable ids are set before the first notify, since RecyclerView does not allow
                // changing them once observers are registered.
                it.setHasStableIds(true)
            }
            adapter?.notifyDataSetChanged()
        }

        mediator.attach()

        // The first child of the TabLayout holds the tab views; style each of them
        val mainTab = tabLayout.getChildAt(0)
        // The cast throws if the first child is not a ViewGroup.
        for (i in 0 until (mainTab as ViewGroup).childCount) {
            val tabView = mainTab.getChildAt(i) ?: throw IndexOutOfBoundsException()
            adjustTabViewProperties(tabView)
        }
    }

    /**
     * Forces the pages to rebind on the first appearance only. Later calls do nothing.
     */
    override fun didAppear() {
        if (!didAppearCalled) {
            pager.adapter?.notifyDataSetChanged()
            didAppearCalled = true
        }
    }

    /**
     * Disposes each page, then unregisters the callback and detaches the mediator so the listener
     * gets no further page or tab events.
     */
    override fun dispose() {
        nativeViews.forEach { it.dispose() }
        pager.unregisterOnPageChangeCallback(onPageChangeCallback)
        mediator.detach()
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)

        Log.verbose {
            val builder = StringBuilder()
            builder.append("changed: ")
                .append(changed)
                .append(", ")
                .append(left)
                .append(",")
                .append(top)
                .append("-")
                .append(right)
                .append(",")
                .append(bottom)
            builder.toString()
        }

        // The pager is laid out to fill this view in local coordinates, whatever layout super
        // applied.
        pager.layout(0, 0, right - left, bottom - top)

        // When the bounds change, a new transformer is installed and the pages are rebound, so the
        // transformer recomputes offsets from the new sizes.
        if (changed) {
            pager.setPageTransformer(pageTransformer())
            pager.adapter?.notifyDataSetChanged()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        Log.verbose { "widthMeasureSpec: $widthMeasureSpec, heightMeasureSpec: $heightMeasureSpec" }

        // The pager gets the same specs this view received, so it matches this view's measured
        // size.
        pager.measure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        Log.verbose { "w: $w, h: $h, oldw: $oldw, oldh: $oldh" }

        // Every size change rebinds the pages, including the first one from zero size.
        pager.adapter?.notifyDataSetChanged()
    }
}
