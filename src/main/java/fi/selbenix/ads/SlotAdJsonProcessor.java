/*
 * Turns server ad JSON into local ad state. processAd reads one ad's state and identifier and
 * loads the matching Ad from disk. processAdList brings a directory in line with the assigned
 * list: it downloads ads that are new or whose remote URL changed, enables ads that are unchanged,
 * and then deletes any local ad not in the list. Each listed ad triggers exactly one callback,
 * either onDownloadAd or onEnableAd.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.common.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class SlotAdJsonProcessor {

  public interface ProcessAdListCallback {
    void onDownloadAd(String adIdentifier);

    void onEnableAd(String adIdentifier);
  }

  public static class AdProcessingResult {
    final Ad ad;
    final String state;

    public AdProcessingResult(String state, Ad ad) {
      this.state = state;
      this.ad = ad;
    }
  }

  private static void deleteRemovedAds(AdManagerInternal adManager, File directory, List<String> validIdentifiers) {
    for (String id : adManager.getAdIdentifiers(directory)) {
      if (validIdentifiers.contains(id) == false) {
        adManager.deleteAd(id, directory);
      }
    }
  }

  /**
   * Any parse or load failure is logged. The result then carries whatever was read before the
   * failure, for example a state with a null ad.
   */
  public static AdProcessingResult processAd(String json, AdLoading adLoading, File directory) {
    String state = null;
    Ad ad = null;
    try {
      JSONObject jsonObject = new JSONObject(json);
      state = jsonObject.getString("currentState");

      String adIdentifier = jsonObject.getString("id");
      /* Skip missing identifiers, including the literal string "null" */
      if (adIdentifier != null && !"null".equals(adIdentifier)) {
        ad = adLoading.getAd(adIdentifier, directory);
      }
    } catch (Exception e) {
      Log.warn(e);
    }

    return new AdProcessingResult(state, ad);
  }

  public static void processAdList(
      List<SlotAdInfo> assignedAds,
      AdManagerInternal adManager,
      AdLoading adLoading,
      File directory,
      ProcessAdListCallback callback
  ) {
    // An exception anywhere stops processing the remaining entries and also skips deleting removed
    // ads.
    try {

      List<String> validIdentifiers = new ArrayList<>();

      Ad ad;
      String id;
      URL url;
      long size;
      for (SlotAdInfo assignedAd : assignedAds) {
        id = assignedAd.getId();
        url = assignedAd.getUrl();
        size = assignedAd.getByteSize();

        if (adManager.hasLoadedAd(id, directory)) {
          // Delete if file has been updated
          ad = adLoading.getAd(id, directory);
          // A stored ad that cannot be read compares as null, never equals the URL, and so is
          // deleted and downloaded again.
          if (!url.equals(ad != null ? ad.getRemoteURL() : null)) {
            adManager.deleteAd(id, directory);
            adManager.loadAd(id, url, size, directory);
            callback.onDownloadAd(id);
          } else {
            callback.onEnableAd(id);
          }
        } else {
          // Not loaded yet, so load it
          adManager.loadAd(id, url, size, directory);
          callback.onDownloadAd(id);
        }
        // Every listed identifier is kept as valid, whether it was enabled or queued for download,
        // so the cleanup below removes only ads absent from the list.
        validIdentifiers.add(id);
      }

      deleteRemovedAds(adManager, directory, validIdentifiers);

    } catch (Exception e) {
      Log.error(e);
    }
  }
}
