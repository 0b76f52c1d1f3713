// Stand-in for the Smart AdServer Display SDK, which no registry here serves: only the members
// fi.selbenix.smartads calls. See SASBannerView for what it does.
package com.smartadserver.android.library.util;

import com.smartadserver.android.library.coresdkdisplay.util.SCSConfiguration;

public class SASConfiguration extends SCSConfiguration {

    private static final SASConfiguration sharedInstance = new SASConfiguration();

    public static SASConfiguration getSharedInstance() {
        return sharedInstance;
    }
}
