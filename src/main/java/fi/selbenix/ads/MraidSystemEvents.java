/*
 * Static helpers that turn an ad's link, dial and video requests into activity starts or in-app
 * browser opens. Failures are logged and not reported back.
 */
package fi.selbenix.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.Log;

/**
 * Hands ad links to the system: web links to the in-app browser (the external one with target
 * "browser"), other links to the app that takes them.
 */
class MraidSystemEvents {

    static void openUrl(@NonNull String url, @Nullable String target, @NonNull Context context) {
        // The target is checked first, so target "browser" sends even a link that is not http or
        // https to the external browser launcher.
        if ("browser".equals(target)) {
            CommonIntentLauncher.openUrlInExternalBrowser(url, context);
        } else if (url.startsWith("http:") || url.startsWith("https:")) {
            CommonIntentLauncher.openUrl(url, context);
        } else {
            // Other schemes, such as mailto, go to whichever app handles ACTION_VIEW for that URI.
            start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), context);
        }
    }

    static void openPhoneDialer(@NonNull String url, @NonNull Context context) {
        start(new Intent(Intent.ACTION_DIAL, Uri.parse(url)), context);
    }

    static void playVideo(@NonNull String url, @NonNull Context context) {
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"), context);
    }

    private static void start(Intent intent, Context context) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is set because the context may not be an activity. When no
            // app can handle the intent, the error is logged and nothing opens.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Log.error(e);
        }
    }
}
