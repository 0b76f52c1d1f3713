/*
 * Reports at runtime which optional modules are present: ad networks, analytics loggers, a consent
 * tool and books. Each flag is a lazy value, probed on its first getter call and cached
 * afterwards. Probes hand ClassUtilsKt.classExists a supplier that returns the module's class
 * literal. externalAdViewProviders instead wraps suppliers in classIfExists and keeps only the
 * classes that resolve. Every piece of state is static, reached through the single INSTANCE.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.appnexus.AppnexusAdViewProvider;
import fi.selbenix.blueconicanalytics.BlueConicAnalyticsEventLogger;
import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.common.AdViewProvider;
import fi.selbenix.common.utils.ClassUtilsKt;
import fi.selbenix.firebaseanalytics.FirebaseAnalyticsEventLogger;
import fi.selbenix.googleads.GoogleAdViewProvider;
import fi.selbenix.parsely.ParselyEventLogger;
import fi.selbenix.smartads.SmartadsAdViewProvider;
import fi.selbenix.sourcepoint.SourcepointCmp;
import fi.selbenix.userreportanalytics.UserReportAnalyticsEventLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class Dependencies {

    /**
     * The getters are instance methods, but every flag they read is a static field, so all callers
     * share one cached result per module.
     */
    public static final Dependencies INSTANCE = new Dependencies();

    /**
     * Kotlin's default lazy is synchronized, so each probe runs at most once even if threads race
     * on the first call.
     */
    private static final Lazy<Boolean> hasGoogleAds = LazyKt.lazy(() -> probeGoogleAds());
    private static final Lazy<Boolean> hasBooks = LazyKt.lazy(() -> probeBooks());
    private static final Lazy<Boolean> hasAppnexus = LazyKt.lazy(() -> probeAppnexus());
    private static final Lazy<Boolean> hasSmartAds = LazyKt.lazy(() -> probeSmartAds());
    private static final Lazy<Boolean> hasSourcepoint = LazyKt.lazy(() -> probeSourcepoint());
    private static final Lazy<Boolean> hasParsely = LazyKt.lazy(() -> probeParsely());
    private static final Lazy<Boolean> hasFirebaseAnalytics = LazyKt.lazy(() -> probeFirebaseAnalytics());
    private static final Lazy<Boolean> hasBlueConicAnalytics = LazyKt.lazy(() -> probeBlueConicAnalytics());
    private static final Lazy<Boolean> hasUserReportAnalytics = LazyKt.lazy(() -> probeUserReportAnalytics());

    private Dependencies() {
    }

    // Returns null when the optional module is not on the classpath
    private final <T> Class<? extends T> classIfExists(Function0<? extends Class<? extends T>> supplier) {
        try {
            // The class named inside the supplier is resolved here, so a missing module surfaces
            // as the error caught below. Any other throwable still propagates.
            return supplier.invoke();
        } catch (NoClassDefFoundError unused) {
            return null;
        }
    }

    /**
     * Each supplier names one optional class. Invoking it when that module is absent throws
     * NoClassDefFoundError, so it is called only through classIfExists.
     *
     * Each probe passes the class inside a supplier rather than naming it directly, so this method
     * never loads the class itself.
     */
    private static final boolean probeAppnexus() {
        return ClassUtilsKt.classExists(() -> appnexusAdViewProviderClass());
    }

    /**
     * Both probeAppnexus and externalAdViewProviders call this helper, so the two paths reference
     * the class in the same deferred way.
     */
    private static final Class<AppnexusAdViewProvider> appnexusAdViewProviderClass() {
        return AppnexusAdViewProvider.class;
    }

    private static final boolean probeBlueConicAnalytics() {
        return ClassUtilsKt.classExists(() -> blueConicAnalyticsEventLoggerClass());
    }

    private static final Class<BlueConicAnalyticsEventLogger> blueConicAnalyticsEventLoggerClass() {
        return BlueConicAnalyticsEventLogger.class;
    }

    private static final boolean probeBooks() {
        return ClassUtilsKt.classExists(() -> bookLibraryControllerClass());
    }

    private static final Class<BookLibraryController> bookLibraryControllerClass() {
        return BookLibraryController.class;
    }

    private static final boolean probeFirebaseAnalytics() {
        return ClassUtilsKt.classExists(() -> firebaseAnalyticsEventLoggerClass());
    }

    private static final Class<FirebaseAnalyticsEventLogger> firebaseAnalyticsEventLoggerClass() {
        return FirebaseAnalyticsEventLogger.class;
    }

    private static final boolean probeGoogleAds() {
        return ClassUtilsKt.classExists(() -> googleAdViewProviderClass());
    }

    /**
     * Shared by probeGoogleAds and externalAdViewProviders.
     */
    private static final Class<GoogleAdViewProvider> googleAdViewProviderClass() {
        return GoogleAdViewProvider.class;
    }

    private static final boolean probeParsely() {
        return ClassUtilsKt.classExists(() -> parselyEventLoggerClass());
    }

    private static final Class<ParselyEventLogger> parselyEventLoggerClass() {
        return ParselyEventLogger.class;
    }

    private static final boolean probeSmartAds() {
        return ClassUtilsKt.classExists(() -> smartadsAdViewProviderClass());
    }

    /**
     * Shared by probeSmartAds and externalAdViewProviders.
     */
    private static final Class<SmartadsAdViewProvider> smartadsAdViewProviderClass() {
        return SmartadsAdViewProvider.class;
    }

    private static final boolean probeSourcepoint() {
        return ClassUtilsKt.classExists(() -> sourcepointCmpClass());
    }

    private static final Class<SourcepointCmp> sourcepointCmpClass() {
        return SourcepointCmp.class;
    }

    private static final boolean probeUserReportAnalytics() {
        return ClassUtilsKt.classExists(() -> userReportAnalyticsEventLoggerClass());
    }

    private static final Class<UserReportAnalyticsEventLogger> userReportAnalyticsEventLoggerClass() {
        return UserReportAnalyticsEventLogger.class;
    }

    /**
     * This does not use the cached flags. Every call invokes the three suppliers again and returns
     * a new list.
     */
    public final Collection<Class<? extends AdViewProvider>> externalAdViewProviders() {
        // The fixed order is Google, AppNexus, then Smartads. Absent modules appear here as null
        // entries.
        List<Class<? extends AdViewProvider>> providers = CollectionsKt.listOf(classIfExists(() -> googleAdViewProviderClass()), classIfExists(() -> appnexusAdViewProviderClass()), classIfExists(() -> smartadsAdViewProviderClass()));
        ArrayList<Class<? extends AdViewProvider>> availableProviders = new ArrayList<>();
        // Null entries are dropped and order is kept. For example, if only the AppNexus module is
        // present, the result is just [AppnexusAdViewProvider.class]. With none present, it is
        // empty.
        for (Class<? extends AdViewProvider> provider : providers) {
            if (provider != null) {
                availableProviders.add(provider);
            }
        }
        return availableProviders;
    }

    public final boolean getHasAppnexus() {
        // The first call runs probeAppnexus. Later calls return the stored value.
        return hasAppnexus.getValue();
    }

    public final boolean getHasBlueConicAnalytics() {
        return hasBlueConicAnalytics.getValue();
    }

    public final boolean getHasBooks() {
        return hasBooks.getValue();
    }

    public final boolean getHasFirebaseAnalytics() {
        return hasFirebaseAnalytics.getValue();
    }

    public final boolean getHasGoogleAds() {
        return hasGoogleAds.getValue();
    }

    public final boolean getHasParsely() {
        return hasParsely.getValue();
    }

    public final boolean getHasSmartAds() {
        return hasSmartAds.getValue();
    }

    public final boolean getHasSourcepoint() {
        return hasSourcepoint.getValue();
    }

    public final boolean getHasUserReportAnalytics() {
        return hasUserReportAnalytics.getValue();
    }
}
