/*
 * Loads a fallback image stored beside an ad's files and works out where to draw it.
 * getPlaceholderImage looks in the ad's own subdirectory for a file named default-portrait or
 * default-landscape with a png, jpg or jpeg extension, matched case-insensitively. It then decodes
 * that file into a bitmap, returning null when no file matches or the file cannot be opened.
 * getRectForDrawingPlaceholderImage is independent of the loading and scales any bitmap to fill a
 * canvas while keeping its aspect ratio.
 */
package fi.selbenix.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import fi.selbenix.common.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

class PlaceholderImages {

  /**
   * Returns null both when no matching file exists and when opening it fails, so callers only need
   * a null check.
   */
  public static Bitmap getPlaceholderImage(String adIdentifier, File adsDirectory, boolean isPortrait) {
    File placeholderImageFile = getPlaceholderImageFile(adIdentifier, adsDirectory, isPortrait);
    if (placeholderImageFile == null) {
      Log.warn("No placeholder image file found.");
      return null;
    }
    Log.info("Getting bitmap for '" + placeholderImageFile.getAbsolutePath() + "'.");

    InputStream stream = null;
    FileInputStream fis = null;
    Bitmap bitmap;

    try {
      String absolutePath = placeholderImageFile.getAbsolutePath();
      fis = new FileInputStream(absolutePath);
      stream = new BufferedInputStream(fis);
      BitmapFactory.Options options = new BitmapFactory.Options();
      // RGB_565 stores two bytes per pixel and no alpha, halving memory against the ARGB_8888
      // default at the cost of transparency.
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      // decodeStream itself returns null for data it cannot decode, and that null is passed
      // through to the caller.
      bitmap = BitmapFactory.decodeStream(stream, null, options);
    } catch (FileNotFoundException e) {
      Log.error(e);
      return null;
    } finally {
      // Both streams are closed in the finally block so the file handle is released whether
      // decoding succeeded or not.
      try {
        if (stream != null) {
          stream.close();
        }
        if (fis != null) {
          fis.close();
        }
      } catch (IOException e) {
        Log.error(e);
      }
    }

    return bitmap;
  }

  /**
   * Returns null if the ad directory is missing or cannot be listed, or if no file matches. When
   * several files match, the first in listFiles order wins, and that order is not defined.
   */
  private static File getPlaceholderImageFile(String adIdentifier, File adsDirectory, boolean isPortrait) {
    /* Find a correct sized placeholder file from directory containing an ad file. */
    final String filePrefix = isPortrait ? "default-portrait" : "default-landscape";
    final String[] fileSuffixes = new String[] { "png", "jpg", "jpeg" };

    File adDirectory = new File(adsDirectory, adIdentifier);
    if (adDirectory.exists() == false) {
      Log.warn("Ad directory does not exist: " + adDirectory.getAbsolutePath());
      return null;
    }

    File[] adDirectoryFiles = adDirectory.listFiles();
    if (adDirectoryFiles == null) {
      return null;
    }
    String foundFileName = null;
    for (File file : adDirectoryFiles) {
      String fileName = file.getName();
      // Lower-casing only the compared copy lets "Default-Portrait.PNG" match, while the stored
      // name keeps its real case so the returned File points at the existing entry.
      fileName = fileName.toLowerCase(Locale.US);
      for (int i = 0; i < fileSuffixes.length; ++i) {
        if (fileName.equals(filePrefix + "." + fileSuffixes[i])) {
          foundFileName = file.getName();
          break;
        }
      }

      if (foundFileName != null) {
        break;
      }
    }

    if (foundFileName == null) {
      return null;
    }

    return new File(adDirectory, foundFileName);
  }

  public static Rect getRectForDrawingPlaceholderImage(Bitmap placeholderImage, Rect canvasRect) {
    /* Count how much we need to scale the image to match the canvas, it's the biggest of width/height. */
    double scaleX = (double)canvasRect.width() / placeholderImage.getWidth();
    double scaleY = (double)canvasRect.height() / placeholderImage.getHeight();
    // Taking the larger scale makes the image cover the whole canvas, so the other dimension
    // overflows and is cropped. Example: canvas 1000x500 at (0,0) and image 200x200 give scaleX 5
    // and scaleY 2.5, so the scale is 5.
    double scale = Math.max(scaleY, scaleX);

    double scaledWidth;
    double scaledHeight;

    // In the example scaleX wins, giving a width of 1000 and a height of 5 * 200 = 1000.
    if (scaleX > scaleY) {
      scaledWidth = canvasRect.width();
      scaledHeight = scale * placeholderImage.getHeight();
    } else {
      scaledWidth = scale * placeholderImage.getWidth();
      scaledHeight = canvasRect.height();
    }

    // Centring the overflow splits it evenly on both sides. In the example top is (500 - 1000) / 2
    // = -250, so the rectangle is (0, -250, 1000, 750) and extends past the canvas.
    int left = (int)(canvasRect.left + ((canvasRect.width() - scaledWidth) / 2));
    int top = (int)(canvasRect.top + ((canvasRect.height() - scaledHeight) / 2));
    int right = (int)(left + scaledWidth);
    int bottom = (int)(top + scaledHeight);

    return new Rect(left, top, right, bottom);
  }
}
