// Stand-in for the Smart AdServer Display SDK, which no registry here serves: only the members
// fi.selbenix.smartads calls. See SASBannerView for what it does.
package com.smartadserver.android.library.model;

/**
 * Where an ad is asked for: site, page, format and optional keyword targeting.
 */
public class SASAdPlacement {

    private final long siteId;
    private final String pageId;
    private final String keywordTargeting;
    private final long formatId;

    public SASAdPlacement(long siteId, String pageId, String keywordTargeting, long formatId) {
        this.siteId = siteId;
        this.pageId = pageId;
        this.keywordTargeting = keywordTargeting;
        this.formatId = formatId;
    }

    public long getSiteId() {
        return siteId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getKeywordTargeting() {
        return keywordTargeting;
    }

    public long getFormatId() {
        return formatId;
    }

    @Override
    public String toString() {
        return siteId + "/" + pageId + "/" + formatId;
    }
}
