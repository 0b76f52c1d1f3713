/*
 * Handles error reporting and Sentry setup for the standalone library app, and reads version and
 * authorization strings from the package and resources. setUpCrashReportSystem starts Sentry, adds
 * tags and storage contexts, and registers a LibrarianErrorReporter with RichieErrorReporting.
 * Shared-library errors then reach reportError. reportError always logs locally, then asks the
 * static remote reporting config whether the event may go to Sentry. Exceptions thrown by Sentry
 * calls are swallowed so reporting never breaks the caller.
 */
package fi.selbenix.maggio.library;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.appconfig.RemoteReporting;
import fi.selbenix.common.appconfig.RemoteReportingKt;
import fi.selbenix.common.utils.ErrorReporting;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.maggio.library.standalone.R;

import io.sentry.Breadcrumb;
import io.sentry.Hint;
import io.sentry.IScope;
import io.sentry.IScopes;
import io.sentry.ScopeCallback;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.android.core.AndroidLogger;
import io.sentry.android.core.SentryAndroid;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

public class Librarian {

    /**
     * Starts as an empty list and is replaced as a whole by setRemoteReportingConfig. reportError
     * reads the current reference on each call.
     */
    private static Collection<RemoteReporting> sRemoteReportingConfig = new ArrayList();

    /**
     * Adapts the ErrorReporting interface to Librarian's static methods. Its private constructor
     * means only code inside Librarian creates it.
     */
    public static class LibrarianErrorReporter implements ErrorReporting {
        private LibrarianErrorReporter() {
        }

        @Override
        public void addBreadcrumb(String breadcrumb) {
            Librarian.addBreadcrumb(breadcrumb);
        }

        @Override
        public void sendErrorReport(Throwable throwable, String contextKey, Object contextInfo) {
            // The throwable's own message becomes the report text. That message can be null when
            // the throwable carries none.
            Librarian.reportError(throwable.getMessage(), throwable, contextKey, contextInfo);
        }

        @Override
        public void sendErrorReport(String info, String contextKey, Object contextInfo) {
            Librarian.reportError(info, null, contextKey, contextInfo);
        }

        @Override
        public void sendErrorReport(Throwable throwable) {
            Librarian.reportError(throwable.getMessage(), throwable);
        }

        @Override
        public void sendErrorReport(String info) {
            Librarian.reportError(info, null);
        }
    }

    public static void reportError(String message, Throwable throwable) {
        reportError(message, throwable, null, null);
    }

    public static void reportError(String message, Throwable throwable, String context, Object info) {
        // Local logging happens before filtering, so events rejected by the config still appear in
        // the log.
        Log.error(message, throwable);

        // "sentry" is the destination name the remote reporting rules are checked against.
        if (!RemoteReportingKt.shouldAcceptRemoteReportingEvent(sRemoteReportingConfig, "sentry", message, info)) {
            Log.debug("Not sending message: " + message);

        } else {
            try {
                // withScope gives the callback a temporary scope, so contexts set for this report
                // do not carry over to later events.
                Sentry.withScope(scope -> reportToSentry(message, context, info, throwable, scope));
            } catch (Exception ignored) {
            }
        }
    }

    private Librarian() {
    }

    public static void addBreadcrumb(String message) {
        try {
            IScopes scopes = Sentry.getCurrentScopes();
            Breadcrumb breadcrumb = new Breadcrumb();
            breadcrumb.setMessage(message);
            scopes.addBreadcrumb(breadcrumb);

        } catch (Exception ignored) {
        }
    }

    public static String getAuthorizationIdentifier(Context context) {
        return context.getResources().getString(R.string.m_authorization_identifier);
    }


    public static String getBuildVersion(Context context) {
        try {
            // The integer versionCode is returned as text. If the package cannot be found, the
            // failure is reported and "1" is returned.
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException ex) {
            reportError("could not get package info", ex);
            return "1";
        }
    }

    public static String getClientVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            reportError("could not get package info", ex);
            return "1.0";
        }
    }

    private static void reportToSentry(String message, String context, Object info, Throwable throwable, IScope scope) {
        // The grouping key is the message plus a fixed second element, so reports with the same
        // message group together whatever their stack traces.
        Sentry.setFingerprint(new ArrayList<>(Arrays.asList(message, "202506.10")));
        // Contexts are attached only when both values are given. The two-argument reportError
        // passes null for both.
        if (context != null && info != null) {
            scope.setContexts(context, info);
        }
        // A throwable is sent as an exception event. Otherwise the message alone is sent at INFO
        // level.
        if (throwable != null) {
            IScopes scopes = Sentry.getCurrentScopes();
            scopes.captureException(throwable, new Hint());
        } else {
            IScopes scopes = Sentry.getCurrentScopes();
            scopes.captureMessage(message, SentryLevel.INFO);
        }
    }

    public static void setRemoteReportingConfig(Collection<RemoteReporting> remoteReporting) {
        sRemoteReportingConfig = remoteReporting;
    }

    public static void setUpCrashReportSystem(Application application, StorageOption storageOption) {
        // For versionName "3.2.1" this gives "standalone-android-3.2.1". The fallback there makes
        // it "standalone-android-1.0".
        String release = "standalone-android-" + getClientVersion(application);

        SentryAndroid.init(application,
                new AndroidLogger(),
                options -> {
                    options.setDsn(LibraryDeployment.getSentryId(application));
                    options.setEnableAutoSessionTracking(true);
                    options.setRelease(release);
                });

        // These tags are set after init and apply to the events Sentry sends from then on.
        Sentry.setTag("packageName", application.getPackageName());
        Sentry.setTag("storageLocation", storageOption.toString());

        final HashMap<String, String> storageContexts = new HashMap<>();
        StorageOption[] availableStorageOptions = StorageOption.availableStorageOptions(application);
        ArrayList<String> availableStorageOptionStrings = new ArrayList<>();
        for (StorageOption option : availableStorageOptions) {
            availableStorageOptionStrings.add(option.toString());
        }
        // Option names are joined with ", ". For example, options A and B give "A, B", and no
        // options give an empty string.
        storageContexts.put("Available storage options", String.join(", ", availableStorageOptionStrings));

        File sdCardFilesDir = StorageOption.sdCardFilesDir(application);
        // The SD card entry is added only when a directory is found.
        if (sdCardFilesDir != null) {
            storageContexts.put("SD card files dir", sdCardFilesDir.getAbsolutePath());
        }
        ScopeCallback callback = scope -> scope.setContexts("Storage info", storageContexts);
        // The storage contexts go on the current scope, so later events carry them.
        Sentry.getCurrentScopes().configureScope(callback);

        // Route error reports from the common library through Librarian
        RichieErrorReporting.INSTANCE.configure(new LibrarianErrorReporter());
    }

}
