/*
 * Holds a campaign's type and index URL read from its JSON. optString gives an empty string for a
 * missing key, never null.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

public class Campaign {

    private final String campaignType;
    private final String indexUrl;

    public Campaign(JSONObject json) {
        campaignType = json.optString("campaign_type");
        indexUrl = json.optString("index_url");
    }

    public String getCampaignType() {
        return campaignType;
    }

    public String getIndexUrl() {
        return indexUrl;
    }
}
