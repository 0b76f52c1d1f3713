/*
 * Supplies the image for an ad page. When the page has an ad ID, it loads that ad's placeholder
 * image from the issue's ads container through InternalAccessor. It sizes the image using the
 * rectangle InternalAccessor would draw it into inside the view bounds.
 */
package fi.selbenix.editions.reader.rendering.bitmaps;

import android.graphics.Bitmap;
import android.graphics.Rect;

import fi.selbenix.ads.InternalAccessor;
import fi.selbenix.editions.reader.model.PageOrientation;
import fi.selbenix.editions.reader.model.Size;

public class AdPageBitmapProvider implements BitmapProvider{

    private final PageOrientation mPageOrientation;

    public AdPageBitmapProvider(PageOrientation pageOrientation) {
        mPageOrientation = pageOrientation;
    }

    @Override
    public Bitmap getBitmap() {
        if (mPageOrientation.getPage().getAdID() != null) {
            return InternalAccessor.getPlaceholderImageInternal(mPageOrientation.getPage().getAdID(), mPageOrientation.getPage().getIssue().getAdsContainerPath(), false);
        }
        // A page without an ad ID gives no bitmap.
        return null;
    }

    @Override
    public Size getScaledSize(Bitmap bitmap, Size viewSize) {
        // The float view size is truncated to whole pixels. The returned size comes from the
        // drawing rectangle, not from the bitmap's own dimensions.
        Rect rect = InternalAccessor.getRectForDrawingPlaceholderImageInternal(bitmap, new Rect(0, 0 , (int)viewSize.width, (int)viewSize.height));
        return new Size(rect.width(), rect.height());
    }
}
