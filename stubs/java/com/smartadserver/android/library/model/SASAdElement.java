// Stand-in for the Smart AdServer Display SDK, which no registry here serves: only the members
// fi.selbenix.smartads calls. See SASBannerView for what it does.
package com.smartadserver.android.library.model;

/**
 * A loaded ad: its creative size in portrait and landscape, in dp.
 */
public class SASAdElement {

    public int mPortraitWidth;
    public int mPortraitHeight;
    public int mLandscapeWidth;
    public int mLandscapeHeight;
}
