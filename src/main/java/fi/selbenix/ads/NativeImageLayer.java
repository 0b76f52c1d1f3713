/*
 * Shows one ad image file, decoding it off the calling thread at a size bounded by the display and
 * the required orientation, and hides itself through alpha when the view's shape doesn't match
 * that orientation. loadImage and unloadImage toggle mImageLoaded so a decode runs once per load,
 * while dispose sets mDisposed, which both steps of a running decode check before touching the
 * view. getImageRect reports where the image lands inside the view using the size given at
 * construction, not the decoded bitmap.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.BitmapUtils;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.util.concurrent.Executor;

@SuppressLint("ViewConstructor")
class NativeImageLayer extends AppCompatImageView implements NativeContentLayer {
    private final Executor mExecutor;

    private final String mImagePath;

    private final IntSize mImageSize;

    private final int mRequiredOrientation;  // 0-none / 1-portrait / 2-landscape

    /**
     * Upper bounds passed to the sampled decode, fixed in the constructor from the display
     * resolution.
     */
    private final IntSize mMaxImageSize;

    /**
     * Set as soon as a load starts, not when it finishes, so calls made while decoding do nothing;
     * a failed decode also leaves it true until unloadImage.
     */
    private boolean mImageLoaded;

    private boolean mDisposed;

    public void loadImage() {
        if (mImageLoaded) {
            Log.verbose("Image has been loaded.");
            return;
        }
        loadImage(mImagePath, mExecutor);
    }

    private void loadImage(final String imagePath, final Executor executor) {
        // Marked before the task is queued so a second loadImage call during decoding returns
        // early.
        mImageLoaded = true;
        Log.verbose("Loading image: " + imagePath);
        LegacyAsyncTask.asyncTask(() -> {
                    if (mDisposed) {
                        Log.verbose("Image loading cancelled.");
                        return null;
                    }
                    final File file = new File(imagePath);
                    if (!file.exists()) {
                        Log.error("Image file does not exist: " + imagePath);
                        return null;
                    }
                    // TODO: Calculate a sensible value for reqWidth and reqHeight
                    final int width = mMaxImageSize.width;
                    final int height = mMaxImageSize.height;
                    return BitmapUtils.decodeSampledBitmapFromFile(file, width, height);
                },
                bitmap -> {
                    // Disposal can happen while the file decodes, so the flag is checked again
                    // before setting the bitmap.
                    if (mDisposed) {
                        Log.verbose("Image loading cancelled.");
                        return null;
                    }
                    if (bitmap != null) {
                        Log.verbose("Image loaded.");
                        setImageBitmap(bitmap);
                    } else {
                        Log.error("Image loading failed.");
                    }
                    return null;
                },
                executor);
    }

    public NativeImageLayer(Context context, String imageFile, int fill, int orientation, Executor executor, IntSize imageSize, boolean preload) {
        super(context, null);

        mRequiredOrientation = orientation;

        mImagePath = imageFile;
        mExecutor = executor;

        mImageSize = imageSize;

        final IntSize displayResolution = Helpers.getDisplayResolution(context);
        // For a 1080x1920 display, portrait gives 1080x1920, landscape 1920x1080 and any other
        // orientation value gives 1080x1080.
        final int display_min = Math.min(displayResolution.width, displayResolution.height);
        final int display_max = Math.max(displayResolution.width, displayResolution.height);
        if (orientation == 1) {
            mMaxImageSize = new IntSize(display_min, display_max);
        } else if (orientation == 2) {
            mMaxImageSize = new IntSize(display_max, display_min);
        } else {
            mMaxImageSize = new IntSize(display_min, display_min);
        }

        setAdjustViewBounds(true);
        // Only 1 selects cropping; every other value fits the whole image inside the view.
        if (fill == 1) {
            setScaleType(ScaleType.CENTER_CROP);
        } else {
            setScaleType(ScaleType.FIT_CENTER);
        }

        if (preload) {
            loadImage(imageFile, executor);
        }
    }

    @Override
    public void dispose() {
        setImageDrawable(null);
        mDisposed = true;
    }

    /**
     * Returns null when no image size was supplied. Placement is computed as centered and
     * letterboxed; e.g. a 400x200 image (ratio 2.0) in a 1000x1000 view fits width, giving height
     * 500, top 250 and Rect(0, 250, 1000, 750).
     */
    public @Nullable Rect getImageRect() {
        final IntSize imageSize = getImageSize();
        if (imageSize == null) return null;

        final int containerWidth = getWidth();
        final int containerHeight = getHeight();

        final float imageDisplayRatio = (float) imageSize.width / (float) imageSize.height;

        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;

        if (imageDisplayRatio > (float) containerWidth / containerHeight) {  // fit width
            final int imageHeight = (int) ((float) containerWidth / imageDisplayRatio);
            bottom = imageHeight + (top = (containerHeight - imageHeight) / 2);
            right = containerWidth;
        } else {  // fit height
            final int imageWidth = (int) ((float) containerHeight * imageDisplayRatio);

            right = imageWidth + (left = (containerWidth - imageWidth) / 2);
            bottom = containerHeight;
        }
        return new Rect(left, top, right, bottom);
    }

    public @Nullable IntSize getImageSize() {
        return mImageSize;
    }

    public boolean isVisible() {
        // onSizeChanged only sets alpha to 0 or 1, so the small threshold separates hidden from
        // shown.
        return getAlpha() > 0.001f;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mRequiredOrientation == 0) {
            return;
        }

        // A square view counts as portrait because only a strictly wider view is landscape.
        final int viewOrientation = (w > h) ? 2 : 1;
        if (viewOrientation == mRequiredOrientation) {
            setAlpha(1);
        } else {
            setAlpha(0);
        }
    }

    public void unloadImage() {
        // Clearing the flag lets a later loadImage decode the file again.
        if (!mImageLoaded) return;

        setImageDrawable(null);
        mImageLoaded = false;
    }

}
