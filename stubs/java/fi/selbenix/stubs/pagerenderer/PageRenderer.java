package fi.selbenix.stubs.pagerenderer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;

/**
 * Stand-in for the native page renderer library, which can't be had here. load() loads nothing; a
 * page is drawn with android.graphics.pdf for a PDF file, decoded for an image file, and is
 * otherwise a plain white page bitmap with the page's file name on it.
 */
public final class PageRenderer {
    private static boolean loaded;

    private PageRenderer() {
    }

    public static synchronized void load() {
        loaded = true;
    }

    public static synchronized boolean isLoaded() {
        return loaded;
    }

    /**
     * A bitmap of width x height (at least 1 x 1) of the file's first page.
     */
    public static Bitmap render(File file, int width, int height) {
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        if (file != null && file.isFile()) {
            String name = file.getName().toLowerCase();
            if (name.endsWith(".pdf")) {
                Bitmap pdf = renderPdf(file, w, h);
                if (pdf != null) {
                    return pdf;
                }
            } else if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".webp")) {
                Bitmap image = BitmapFactory.decodeFile(file.getPath());
                if (image != null) {
                    return image;
                }
            }
        }
        return plainPage(file == null ? "" : file.getName(), w, h);
    }

    private static Bitmap renderPdf(File file, int width, int height) {
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            if (renderer.getPageCount() == 0) {
                return null;
            }
            try (PdfRenderer.Page page = renderer.openPage(0)) {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bitmap;
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static Bitmap plainPage(String label, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(Math.max(12f, width / 20f));
        paint.setTextAlign(Paint.Align.CENTER);
        new Canvas(bitmap).drawText(label, width / 2f, height / 2f, paint);
        return bitmap;
    }
}
