/*
 * Builds the book library UI configuration from the app config, with every missing level of the
 * config treated as absent. It reads the detail-view settings for the blurred background and the
 * default cover size. A placeholder cover size is passed on only when both dimensions are present
 * and positive.
 */
package fi.selbenix.maggio.library.books;

import fi.selbenix.booklibraryui.BookLibraryUiConfiguration;
import fi.selbenix.common.IntSize;
import fi.selbenix.maggio.library.io.model.AppConfig;

public final class BooksUtils {
    private BooksUtils() {
    }

    public static final BookLibraryUiConfiguration uiConfiguration(AppConfig appConfig) {
        BooksConfig.DetailView detailViewConfig = null;
        // A null appConfig or booksConfig leaves detailViewConfig null, so every derived setting
        // below becomes null.
        BooksConfig booksConfig = appConfig == null ? null : appConfig.booksConfig;
        if (booksConfig != null) {
            detailViewConfig = booksConfig.getDetailView();
        }

        Boolean blurredBackground =
            detailViewConfig != null ? detailViewConfig.getShowBlurredBackground() : null;

        Number defaultCoverWidth =
            detailViewConfig != null ? detailViewConfig.getDefaultCoverWidth() : null;
        Number defaultCoverHeight =
            detailViewConfig != null ? detailViewConfig.getDefaultCoverHeight() : null;
        IntSize placeholderCoverImageSize = null;
        if (defaultCoverWidth != null && defaultCoverHeight != null) {
            // intValue truncates fractional values, e.g. 120.7 becomes 120; a size that truncates
            // to zero or below leaves the placeholder size null.
            int placeholderCoverImageHeight = defaultCoverHeight.intValue();
            int placeholderCoverImageWidth = defaultCoverWidth.intValue();
            if (placeholderCoverImageWidth > 0 && placeholderCoverImageHeight > 0) {
                placeholderCoverImageSize = new IntSize(placeholderCoverImageWidth, placeholderCoverImageHeight);
            }
        }
        return new BookLibraryUiConfiguration(null, null, blurredBackground, placeholderCoverImageSize, 3, null);
    }
}
