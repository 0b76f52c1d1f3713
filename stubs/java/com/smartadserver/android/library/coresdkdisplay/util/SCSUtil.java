// Stand-in for the Smart AdServer Display SDK, which no registry here serves: only the members
// fi.selbenix.smartads calls. See SASBannerView for what it does.
package com.smartadserver.android.library.coresdkdisplay.util;

import android.content.Context;

public class SCSUtil {

    /**
     * The stand-in needs no set-up.
     */
    public static void initSDK(Context context) {
    }
}
