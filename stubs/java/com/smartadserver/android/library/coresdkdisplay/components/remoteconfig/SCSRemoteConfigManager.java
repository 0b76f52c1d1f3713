// Stand-in for the Smart AdServer Display SDK, which no registry here serves: only the members
// fi.selbenix.smartads calls. See SASBannerView for what it does.
package com.smartadserver.android.library.coresdkdisplay.components.remoteconfig;

import android.content.Context;

import com.smartadserver.android.library.coresdkdisplay.util.SCSConfiguration;

/**
 * Marks a configuration as set up; the stand-in has no remote configuration to manage.
 */
public class SCSRemoteConfigManager {

    public SCSRemoteConfigManager(Context context, SCSConfiguration configuration) {
    }
}
