package fi.selbenix.maggio.library;

import fi.selbenix.appnexus.AppnexusAdViewProvider;
import fi.selbenix.blueconicanalytics.BlueConicAnalyticsEventLogger;
import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.common.AdViewProvider;
import fi.selbenix.common.UnsafeCastKt;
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

/**
 * Detects which optional modules can be loaded at run time, so features backed by them are used
 * only when present.
 */
public final class Dependencies {

    public static final Dependencies INSTANCE = new Dependencies();
    public static final int $stable = 8;

    /**
     * Each flag is computed on first read and then cached. A module's presence is decided once per
     * process.
     */
    private static final Lazy<Boolean> hasGoogleAds$delegate = LazyKt.lazy(() -> hasGoogleAds_delegate$lambda$1());
    private static final Lazy<Boolean> hasBooks$delegate = LazyKt.lazy(() -> hasBooks_delegate$lambda$3());
    private static final Lazy<Boolean> hasAppnexus$delegate = LazyKt.lazy(() -> hasAppnexus_delegate$lambda$5());
    private static final Lazy<Boolean> hasSmartAds$delegate = LazyKt.lazy(() -> hasSmartAds_delegate$lambda$7());
    private static final Lazy<Boolean> hasSourcepoint$delegate = LazyKt.lazy(() -> hasSourcepoint_delegate$lambda$9());
    private static final Lazy<Boolean> hasParsely$delegate = LazyKt.lazy(() -> hasParsely_delegate$lambda$11());
    private static final Lazy<Boolean> hasFirebaseAnalytics$delegate = LazyKt.lazy(() -> hasFirebaseAnalytics_delegate$lambda$13());
    private static final Lazy<Boolean> hasBlueConicAnalytics$delegate = LazyKt.lazy(() -> hasBlueConicAnalytics_delegate$lambda$15());
    private static final Lazy<Boolean> hasUserReportAnalytics$delegate = LazyKt.lazy(() -> hasUserReportAnalytics_delegate$lambda$17());

    /**
     * These static forwarders only delegate to the private probes and class suppliers below and
     * add no logic.
     */
    public static Class $r8$lambda$AOrcB_F4f_LlQXJNYDrc4BXEq68() {
        return hasAppnexus_delegate$lambda$5$lambda$4();
    }

    public static boolean $r8$lambda$Aa9BwyUnmpzsFFXDWXhWBSkY3sA() {
        return hasFirebaseAnalytics_delegate$lambda$13();
    }

    public static Class $r8$lambda$BCpi7n5FrF4jQ18fLKsFjuXojCg() {
        return hasBooks_delegate$lambda$3$lambda$2();
    }

    public static boolean $r8$lambda$Bf0AWKa_TeQU8xALEfu0_Ct7s7A() {
        return hasBooks_delegate$lambda$3();
    }

    public static Class $r8$lambda$EC4mPQq2ThsTWyAGvYrcpyUGbfY() {
        return hasSmartAds_delegate$lambda$7$lambda$6();
    }

    public static boolean $r8$lambda$Fmi3sUOWjr2MLf6abORR2rlUm3o() {
        return hasUserReportAnalytics_delegate$lambda$17();
    }

    public static Class $r8$lambda$QcejcKeD84xce96acufotrSBWCw() {
        return externalAdViewProviders$lambda$18();
    }

    public static boolean $r8$lambda$Qe6jtr2HGDMzWd9JshwZY3dpQf0() {
        return hasAppnexus_delegate$lambda$5();
    }

    public static Class $r8$lambda$R8WKY5mJA1VHdZtouIrx0lzx9m0() {
        return hasUserReportAnalytics_delegate$lambda$17$lambda$16();
    }

    public static boolean $r8$lambda$ReTGq53xhMISZLL_bHetSCn3ZVg() {
        return hasSourcepoint_delegate$lambda$9();
    }

    public static Class $r8$lambda$UKqznz0QMxJlePZ0Td1j99USHho() {
        return externalAdViewProviders$lambda$20();
    }

    public static Class $r8$lambda$aZIQL_QGkuGm8z_FkBj7taiaL64() {
        return hasGoogleAds_delegate$lambda$1$lambda$0();
    }

    public static Class $r8$lambda$jH2imMksQ81suPhqpQ2jZHsOj_8() {
        return externalAdViewProviders$lambda$19();
    }

    public static boolean $r8$lambda$k9h2FRf1r_ZX7_Y15T7U_4byD3w() {
        return hasParsely_delegate$lambda$11();
    }

    public static boolean $r8$lambda$mWa5B4qBaW9D77Yhfd7y70x_cYY() {
        return hasSmartAds_delegate$lambda$7();
    }

    public static boolean $r8$lambda$oN2tSvBOdNYzgSNIkGa09khCJcs() {
        return hasBlueConicAnalytics_delegate$lambda$15();
    }

    public static Class $r8$lambda$ozUZdBFzhFQALIkbePTiGBZhfwE() {
        return hasBlueConicAnalytics_delegate$lambda$15$lambda$14();
    }

    public static Class $r8$lambda$sznbzmXZCWPuxZLWK6WM2vZz9RU() {
        return hasParsely_delegate$lambda$11$lambda$10();
    }

    public static Class $r8$lambda$vDCDPBckHlqT6fbaJyb89WXpTR4() {
        return hasSourcepoint_delegate$lambda$9$lambda$8();
    }

    public static boolean $r8$lambda$xbPyqPnYsmiqxBBB7tOWFt_wxZU() {
        return hasGoogleAds_delegate$lambda$1();
    }

    public static Class $r8$lambda$zvaF4p6Zw8cqd4I_fXzosk74Pso() {
        return hasFirebaseAnalytics_delegate$lambda$13$lambda$12();
    }

    private Dependencies() {
    }

    // Returns null when the optional module is not on the classpath
    private final <T> Class<? extends T> classIfExists(Function0<? extends Class<? extends T>> function0) {
        // The class reference lives in the supplier, so a missing module fails inside this try.
        // Only NoClassDefFoundError is caught, and any other error from the supplier propagates.
        try {
            return (Class) function0.invoke();
        } catch (NoClassDefFoundError unused) {
            return null;
        }
    }

    /**
     * Each supplier names one optional class. Invoking it when that module is absent throws
     * NoClassDefFoundError, so it is called only through classIfExists.
     */
    private static final Class externalAdViewProviders$lambda$18() {
        return GoogleAdViewProvider.class;
    }

    private static final Class externalAdViewProviders$lambda$19() {
        return AppnexusAdViewProvider.class;
    }

    private static final Class externalAdViewProviders$lambda$20() {
        return SmartadsAdViewProvider.class;
    }

    /**
     * Each probe passes the class inside a supplier rather than naming it directly, so this method
     * never loads the class itself.
     */
    private static final boolean hasAppnexus_delegate$lambda$5() {
        return ClassUtilsKt.classExists(() -> hasAppnexus_delegate$lambda$5$lambda$4());
    }

    private static final Class hasAppnexus_delegate$lambda$5$lambda$4() {
        return AppnexusAdViewProvider.class;
    }

    private static final boolean hasBlueConicAnalytics_delegate$lambda$15() {
        return ClassUtilsKt.classExists(() -> hasBlueConicAnalytics_delegate$lambda$15$lambda$14());
    }

    private static final Class hasBlueConicAnalytics_delegate$lambda$15$lambda$14() {
        return BlueConicAnalyticsEventLogger.class;
    }

    private static final boolean hasBooks_delegate$lambda$3() {
        return ClassUtilsKt.classExists(() -> hasBooks_delegate$lambda$3$lambda$2());
    }

    private static final Class hasBooks_delegate$lambda$3$lambda$2() {
        return BookLibraryController.class;
    }

    private static final boolean hasFirebaseAnalytics_delegate$lambda$13() {
        return ClassUtilsKt.classExists(() -> hasFirebaseAnalytics_delegate$lambda$13$lambda$12());
    }

    private static final Class hasFirebaseAnalytics_delegate$lambda$13$lambda$12() {
        return FirebaseAnalyticsEventLogger.class;
    }

    private static final boolean hasGoogleAds_delegate$lambda$1() {
        return ClassUtilsKt.classExists(() -> hasGoogleAds_delegate$lambda$1$lambda$0());
    }

    private static final Class hasGoogleAds_delegate$lambda$1$lambda$0() {
        return GoogleAdViewProvider.class;
    }

    private static final boolean hasParsely_delegate$lambda$11() {
        return ClassUtilsKt.classExists(() -> hasParsely_delegate$lambda$11$lambda$10());
    }

    private static final Class hasParsely_delegate$lambda$11$lambda$10() {
        return ParselyEventLogger.class;
    }

    private static final boolean hasSmartAds_delegate$lambda$7() {
        return ClassUtilsKt.classExists(() -> hasSmartAds_delegate$lambda$7$lambda$6());
    }

    private static final Class hasSmartAds_delegate$lambda$7$lambda$6() {
        return SmartadsAdViewProvider.class;
    }

    private static final boolean hasSourcepoint_delegate$lambda$9() {
        return ClassUtilsKt.classExists(() -> hasSourcepoint_delegate$lambda$9$lambda$8());
    }

    private static final Class hasSourcepoint_delegate$lambda$9$lambda$8() {
        return SourcepointCmp.class;
    }

    private static final boolean hasUserReportAnalytics_delegate$lambda$17() {
        return ClassUtilsKt.classExists(() -> hasUserReportAnalytics_delegate$lambda$17$lambda$16());
    }

    private static final Class hasUserReportAnalytics_delegate$lambda$17$lambda$16() {
        return UserReportAnalyticsEventLogger.class;
    }

    /**
     * Returns the ad view provider classes that can be loaded, in a new list on each call. Absent
     * modules are left out, so the list can be empty.
     */
    public final Collection<Class<? extends AdViewProvider>> externalAdViewProviders() {
        List providers = CollectionsKt.listOf(classIfExists(() -> externalAdViewProviders$lambda$18()), classIfExists(() -> externalAdViewProviders$lambda$19()), classIfExists(() -> externalAdViewProviders$lambda$20()));
        ArrayList arrayList = new ArrayList();
        for (Object element : (Iterable)providers) {
            // classIfExists gives null for an absent module, and those nulls are dropped here.
            Class cls = ((Class)element) != null ? (Class) UnsafeCastKt.unsafeCast(element) : null;
            if (cls != null) {
                arrayList.add(cls);
            }
        }
        return (Collection)arrayList;
    }

    /**
     * The first call pays for the probe, and later calls read the cached flag.
     */
    public final boolean getHasAppnexus() {
        return ((Boolean)this.hasAppnexus$delegate.getValue()).booleanValue();
    }

    public final boolean getHasBlueConicAnalytics() {
        return ((Boolean)this.hasBlueConicAnalytics$delegate.getValue()).booleanValue();
    }

    public final boolean getHasBooks() {
        return ((Boolean)this.hasBooks$delegate.getValue()).booleanValue();
    }

    public final boolean getHasFirebaseAnalytics() {
        return ((Boolean)this.hasFirebaseAnalytics$delegate.getValue()).booleanValue();
    }

    public final boolean getHasGoogleAds() {
        return ((Boolean)this.hasGoogleAds$delegate.getValue()).booleanValue();
    }

    public final boolean getHasParsely() {
        return ((Boolean)this.hasParsely$delegate.getValue()).booleanValue();
    }

    public final boolean getHasSmartAds() {
        return ((Boolean)this.hasSmartAds$delegate.getValue()).booleanValue();
    }

    public final boolean getHasSourcepoint() {
        return ((Boolean)this.hasSourcepoint$delegate.getValue()).booleanValue();
    }

    public final boolean getHasUserReportAnalytics() {
        return ((Boolean)this.hasUserReportAnalytics$delegate.getValue()).booleanValue();
    }


}
