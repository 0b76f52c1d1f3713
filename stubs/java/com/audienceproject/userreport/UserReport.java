// Stand-in for the UserReport SDK (com.audienceproject:userreport), an outside audience-measurement
// service that the registry here does not serve. It has only what the app's UserReport logger calls:
// the shared instance, the anonymous-tracking switch, and screen views, which with no service
// behind them are written to the log and dropped.
package com.audienceproject.userreport;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;

public class UserReport {
    @Nullable
    public static UserReport instance;

    private final String publisherId;
    private final String mediaId;
    private boolean anonymousTracking;

    public UserReport(@NonNull Context context, @NonNull String publisherId, @NonNull String mediaId, boolean anonymousTracking) {
        this.publisherId = publisherId;
        this.mediaId = mediaId;
        this.anonymousTracking = anonymousTracking;
    }

    public boolean getAnonymousTracking() {
        return anonymousTracking;
    }

    public void setAnonymousTracking(boolean anonymousTracking) {
        this.anonymousTracking = anonymousTracking;
    }

    public void trackScreenView() {
        Log.debug("UserReport stand-in: screen view (" + publisherId + "/" + mediaId + ", anonymous " + anonymousTracking + ")");
    }

    public void trackSectionScreenView(@NonNull String sectionId) {
        Log.debug("UserReport stand-in: section " + sectionId + " screen view (" + publisherId + "/" + mediaId + ", anonymous " + anonymousTracking + ")");
    }
}
