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
 * otherwise a plain white page bitmap with the page's text (an HTML or text file's, tags left out)
 * or its file name on it.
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
        return plainPage(file == null ? "" : pageText(file), w, h);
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

    /**
     * A text or HTML page's text without its tags, one line per block; the file name otherwise.
     */
    private static String pageText(File file) {
        String name = file.getName().toLowerCase();
        if (file.isFile() && (name.endsWith(".html") || name.endsWith(".htm") || name.endsWith(".txt"))) {
            try {
                String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
                return text.replaceAll("(?i)</(h[1-6]|p|div)>|<br\\s*/?>", "\n").replaceAll("<[^>]*>", "").trim();
            } catch (java.io.IOException e) {
                return file.getName();
            }
        }
        return file.getName();
    }

    private static Bitmap plainPage(String text, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(Math.max(12f, width / 20f));
        paint.setTextAlign(Paint.Align.CENTER);
        Canvas canvas = new Canvas(bitmap);
        String[] lines = text.split("\n");
        float lineHeight = paint.getTextSize() * 1.4f;
        float y = height / 2f - (lines.length - 1) * lineHeight / 2f;
        for (String line : lines) {
            canvas.drawText(line.trim(), width / 2f, y, paint);
            y += lineHeight;
        }
        return bitmap;
    }
}
