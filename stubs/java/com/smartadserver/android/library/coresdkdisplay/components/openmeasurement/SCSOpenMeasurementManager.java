// Stand-in for the Smart AdServer Display SDK, which no registry here serves: only the members
// fi.selbenix.smartads calls. See SASBannerView for what it does.
package com.smartadserver.android.library.coresdkdisplay.components.openmeasurement;

import android.content.Context;

/**
 * The stand-in measures nothing.
 */
public class SCSOpenMeasurementManager {

    private static final SCSOpenMeasurementManager instance = new SCSOpenMeasurementManager();

    public static SCSOpenMeasurementManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
    }
}
