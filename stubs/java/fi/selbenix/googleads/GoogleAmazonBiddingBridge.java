// Stand-in for the Google ads module's bridge to Amazon's header bidding, an outside ad service not
// in this tree. The app configures it with the bidding app id; with no service behind it, it only
// logs that.
package fi.selbenix.googleads;

import android.content.Context;

import androidx.annotation.NonNull;

import fi.selbenix.common.Log;

public final class GoogleAmazonBiddingBridge {
    private GoogleAmazonBiddingBridge() {
    }

    public static void configure(@NonNull String appId, @NonNull Context context) {
        Log.debug("Amazon bidding stand-in configured with app id " + appId);
    }
}
