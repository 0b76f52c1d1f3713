package fi.selbenix.maggio.library.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import io.sentry.SentryLevel;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.util.LazyEvaluator$Evaluator;

import java.io.File;
import java.util.List;

/**
 * This evaluator tells whether a startup crash took place and deletes the startup crash marker file.
 */
public final class StartupCrashMarkerEvaluator implements PurchasesUpdatedListener, LazyEvaluator$Evaluator {

    public final Object sentryOptions;

    public StartupCrashMarkerEvaluator(@NonNull Object sentryOptions) {
        this.sentryOptions = sentryOptions;
    }

    /**
     * Returns true whenever the marker existed, even if deleting it failed. Returns false when the
     * outbox path is null or the check throws.
     */
    @Override public Object evaluate() {
        boolean startupCrash = false;
        // The constructor accepts any Object, so a value that is not SentryAndroidOptions fails
        // here with ClassCastException.
        final SentryAndroidOptions currentSentryOptions = (SentryAndroidOptions) sentryOptions;
        final String outboxPath = currentSentryOptions.getOutboxPath();
        if (outboxPath == null) {
            currentSentryOptions
                .getLogger()
                .log(
                    SentryLevel.DEBUG,
                    "Outbox path is null, the startup crash marker file does not exist");
        } else {
            final File startupCrashMarkerFile =
                new File(outboxPath, "startup_crash");
            try {
                if (startupCrashMarkerFile.exists()) {
                    if (!startupCrashMarkerFile.delete()) {
                        currentSentryOptions
                            .getLogger()
                            .log(SentryLevel.ERROR, "Failed to delete the startup crash marker file. %s.",
                                 startupCrashMarkerFile.getAbsolutePath());
                    }
                    startupCrash = true;
                }
            } catch(Throwable t) {
                currentSentryOptions
                    .getLogger()
                    .log(
                        SentryLevel.ERROR,
                        "Error reading/deleting the startup crash marker file on the disk", t);
            }
        }
        return startupCrash;
    }

    /**
     * Purchase updates are ignored.
     */
    @Override public void onPurchasesUpdated(
        @NonNull BillingResult billingResult, @Nullable List<Purchase> purchases
    ) {}
}
