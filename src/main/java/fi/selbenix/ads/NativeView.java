/*
 * Builds one native ad page as a FrameLayout that stacks image layers and click-only link views,
 * from either a single-page JSON config or a multipage NativePageConfig. Children are drawn in the
 * order they are added. Image layers fill the view, while onLayout places the rectangle links by
 * scaling their unit coordinates to the first visible page image. Every click goes to the Listener
 * as a URL. The owner drives image loading through loadImageLayers, unloadImageLayers or
 * didAppear, and dispose stops the scroll button and disposes every image layer.
 */
package fi.selbenix.ads;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of a native ad: image layers, link areas placed on the page image in unit coordinates,
 * link images and an optional scroll button.
 * <p>
 * A single-page ad's richiead-index.json gives the layers:
 * {@code {"type":"image","name","width","height","fill"?,"orientation"?}} (fill 1 crops to the
 * view; orientation 1 or 2 shows the image only in portrait or landscape) and
 * {@code {"type":"link","url","x","y","width","height"}}.
 */
@SuppressLint("ViewConstructor")
public class NativeView extends FrameLayout implements INativeView {

    public interface Listener {
        void onLinkClicked(String url);

        void onPageChange(int pageIndex);
    }

    /**
     * A click-only view with its rectangle in unit coordinates of the page image. For example, x
     * 0.5 and width 0.25 span from the middle of the image to three quarters of the way across.
     */
    private static final class LinkArea {
        final View view;
        final DoubleRect rect;

        LinkArea(View view, DoubleRect rect) {
            this.view = view;
            this.rect = rect;
        }
    }

    private final Listener mListener;
    private final Executor mExecutor;
    /**
     * When true, a touch that starts on the ad stops its parents from intercepting the rest of
     * that gesture.
     */
    private final boolean mIsTouchInterceptionEnabled;

    /**
     * Every image layer: page images, link images and the scroll button. Loading, unloading and
     * disposing all go through this list.
     */
    private final List<NativeImageLayer> mImageLayers = new ArrayList<>();
    /**
     * The page images; the first visible one places the link areas.
     */
    private final List<NativeImageLayer> mPageImageLayers = new ArrayList<>();
    private final List<LinkArea> mLinkAreas = new ArrayList<>();

    @Nullable
    private View mScrollButton;
    @Nullable
    private ObjectAnimator mScrollButtonAnimator;

    /**
     * A single-page native ad, configured by its richiead-index.json. Its images load at once.
     */
    public NativeView(Context context, Ad ad, JSONObject config, Listener listener, Executor executor, boolean isTouchInterceptionEnabled) {
        super(context);
        mListener = listener;
        mExecutor = executor;
        mIsTouchInterceptionEnabled = isTouchInterceptionEnabled;

        JSONArray layers = config.optJSONArray("layers");
        // A missing "layers" array gives an empty page. Entries that are not objects, or have
        // another type, are skipped.
        for (int i = 0; layers != null && i < layers.length(); i++) {
            JSONObject layer = layers.optJSONObject(i);
            if (layer == null) {
                continue;
            }
            String type = layer.optString("type");
            if (type.equals("image")) {
                // A missing width or height reads as 0.
                IntSize size = new IntSize(layer.optInt("width"), layer.optInt("height"));
                // Layers are added in JSON order, so a later layer is drawn above an earlier one.
                mPageImageLayers.add(addImageLayer(ad, layer.optString("name"), layer.optInt("fill"), layer.optInt("orientation"), size, true));
            } else if (type.equals("link")) {
                addLinkArea(layer.optString("url"), new DoubleRect(layer.optDouble("x"), layer.optDouble("y"),
                        layer.optDouble("width"), layer.optDouble("height")));
            }
        }
    }

    /**
     * A page of a multipage native ad. Its images load with loadImageLayers.
     */
    public NativeView(Context context, Ad ad, NativePageConfig config, Listener listener, Executor executor, boolean isTouchInterceptionEnabled) {
        super(context);
        mListener = listener;
        mExecutor = executor;
        mIsTouchInterceptionEnabled = isTouchInterceptionEnabled;

        // The page image is added first, so links and link images are drawn above it. It has no
        // fill or orientation, so it shows in both orientations.
        mPageImageLayers.add(addImageLayer(ad, config.getImage().getName(), 0, 0, config.getImage().getSize(), false));
        for (final NativePageConfig.LinkLayer link : config.getLinks()) {
            if (link instanceof NativePageConfig.LinkLayer.Rect) {
                addLinkArea(link.getUrl(), ((NativePageConfig.LinkLayer.Rect) link).getRect());
            } else if (link instanceof NativePageConfig.LinkLayer.Image) {
                // A link image is a full-size clickable layer with no fixed size. It is not in
                // mLinkAreas, so onLayout does not place it.
                NativeImageLayer image = addImageLayer(ad, ((NativePageConfig.LinkLayer.Image) link).getImageName(), 0, 0, null, false);
                image.setOnClickListener(v -> mListener.onLinkClicked(link.getUrl()));
            }
        }
        String scrollButtonName = config.getAnimatedScrollButtonName();
        if (scrollButtonName != null) {
            addScrollButton(ad, scrollButtonName);
        }
    }

    private NativeImageLayer addImageLayer(Ad ad, String name, int fill, int orientation, @Nullable IntSize size, boolean preload) {
        // Image names are resolved inside the ad's own directory.
        NativeImageLayer layer = new NativeImageLayer(getContext(), new File(ad.getDir(), name).getPath(), fill, orientation, mExecutor, size, preload);
        layer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(layer);
        mImageLayers.add(layer);
        return layer;
    }

    private void addLinkArea(final String url, DoubleRect rect) {
        View view = new View(getContext());
        view.setOnClickListener(v -> mListener.onLinkClicked(url));
        // Link views are added with default layout params and get their real size and position
        // only in onLayout.
        addView(view);
        mLinkAreas.add(new LinkArea(view, rect));
    }

    /**
     * A bouncing button at the bottom of the page that hints at the next page.
     */
    private void addScrollButton(Ad ad, String name) {
        NativeImageLayer button = new NativeImageLayer(getContext(), new File(ad.getDir(), name).getPath(), 0, 0, mExecutor, null, false);
        // Unlike the other layers, the button wraps its image and sits at the bottom centre.
        button.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        addView(button);
        mImageLayers.add(button);
        mScrollButton = button;

        // The button moves between rest and 8 dp up. Each half takes 600 ms and the motion
        // reverses forever, so a full bounce lasts 1200 ms.
        mScrollButtonAnimator = ObjectAnimator.ofFloat(button, View.TRANSLATION_Y, 0f, -Helpers.convertDpToPixels(getContext(), 8f));
        mScrollButtonAnimator.setDuration(600);
        mScrollButtonAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mScrollButtonAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mScrollButtonAnimator.start();
    }

    /**
     * Where the page image is drawn in this view, or null before it has a size.
     */
    @Nullable
    public Rect getImageRect() {
        // Layers hidden for the current orientation are skipped. In a single-page ad with both a
        // portrait and a landscape image, the one shown decides.
        for (NativeImageLayer layer : mPageImageLayers) {
            if (layer.isVisible()) {
                return layer.getImageRect();
            }
        }
        return null;
    }

    public void hideScrollIndicator() {
        // Cancelling the animation alone would leave the button where it stopped, so it is also
        // hidden.
        if (mScrollButtonAnimator != null) {
            mScrollButtonAnimator.cancel();
        }
        if (mScrollButton != null) {
            mScrollButton.setVisibility(GONE);
        }
    }

    public void loadImageLayers() {
        for (NativeImageLayer layer : mImageLayers) {
            layer.loadImage();
        }
    }

    public void unloadImageLayers() {
        for (NativeImageLayer layer : mImageLayers) {
            layer.unloadImage();
        }
    }

    @Override
    public void didAppear() {
        loadImageLayers();
    }

    @Override
    public void dispose() {
        hideScrollIndicator();
        for (NativeContentLayer layer : mImageLayers) {
            layer.dispose();
        }
    }

    /**
     * With touch interception on, the ad keeps a touch from its parents once it starts on it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Acting only on ACTION_DOWN is enough, because the request lasts for the rest of the
        // gesture.
        if (mIsTouchInterceptionEnabled && event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Rect image = getImageRect();
        if (image == null) {
            // Until a page image has a rectangle, the whole view stands in for it.
            image = new Rect(0, 0, right - left, bottom - top);
        }
        for (LinkArea area : mLinkAreas) {
            // Example: an image at left 100 with width 800, and an area with x 0.25 and width 0.5,
            // give left 300 and width 400. The int casts truncate.
            int x = image.left + (int) (area.rect.getX() * image.width());
            int y = image.top + (int) (area.rect.getY() * image.height());
            int width = (int) (area.rect.getWidth() * image.width());
            int height = (int) (area.rect.getHeight() * image.height());
            // The link views are measured exactly, then laid out, which replaces the size and
            // position the FrameLayout pass gave them.
            area.view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            area.view.layout(x, y, x + width, y + height);
        }
    }
}
