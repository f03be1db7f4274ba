/*
 * Builds the request map for the test-campaign action. The private constructor fixes the action
 * name, the POST flags and the sending options. Builder then adds the campaign id, an optional
 * video-only flag and an optional advertising id, and returns request.build(). A new request
 * object is made on each build call, so one Builder can produce several maps.
 */
package games.my.mrgs.advertising.internal.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;

/**
 * Builds the "iuas_test_campaign" action: asks the server for one given campaign.
 */
public class AdvertisingTestCheckRequest extends MRGSRequest {

    public static final String ACTION = "iuas_test_campaign";

    public static class Builder {
        /**
         * -1 means no advertising id was given; any value of 0 or more is sent.
         */
        private int advertId = -1;
        private int campaignId;
        private boolean onlyVideo;

        public Builder addAdvertisingId(int advertId) {
            this.advertId = advertId;
            return this;
        }

        public Builder setCampaignId(int campaignId) {
            this.campaignId = campaignId;
            return this;
        }

        public Builder checkOnlyVideo(boolean onlyVideo) {
            this.onlyVideo = onlyVideo;
            return this;
        }

        public MRGSMap build() {
            AdvertisingTestCheckRequest request = new AdvertisingTestCheckRequest();
            // campaign_id is always sent and is 0 when setCampaignId was never called.
            request.mPost.put("campaign_id", campaignId);
            // forcevideo is added only when true; false leaves the key out rather than sending 0.
            if (onlyVideo) {
                request.mPost.put("forcevideo", 1);
            }
            // The advertising id goes into the sending params under AdvertisingCheckRequest's key,
            // not into the POST fields.
            if (advertId >= 0) {
                request.mSendingParams.put(AdvertisingCheckRequest.ADVERTISING_ID, advertId);
            }
            return request.build();
        }
    }

    private AdvertisingTestCheckRequest() {
        mGet.put("action", ACTION);
        mPost.put("full_url_supported", 1);
        mPost.put("md5_header", 1);
        mSendingParams.put(AdvertisingCheckRequest.ADVERTISING_TYPE, 1);
        // These two options go into mSendingParams with the advertising type, not into the GET or
        // POST fields.
        mSendingParams.put("DONT_RESEND", true);
        mSendingParams.put("SEND_NOW", true);
    }
}
