/*
 * Builds the parameter map for one check-campaign advertising request. Callers set options on the
 * nested Builder in any order and then call build(), which creates a fresh request, adds only the
 * options that were actually set, and returns the request's own build() result. The private
 * constructor fills in the action name and the flags that every such request carries. Builder
 * setters only store values, so nothing reaches a request until build() runs.
 */
package games.my.mrgs.advertising.internal.requests;

import android.os.Build;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.advertising.internal.history.WatchHistory;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSStringUtils;

public class AdvertisingCheckRequest extends MRGSRequest {

    public static final String ACTION = "iuas_check_campaign";

    private static final String USER_AGENT_SUPPORTED = "userAgentSupported";
    private static final String FULL_URL_SUPPORTED = "full_url_supported";
    private static final String MD5_HEADER = "md5_header";
    private static final String ONLY_VIDEO = "forcevideo";
    private static final String USER_AGENT = "userAgent";
    private static final String HTML5_SUPPORTED = "html5Supported";
    public static final String ADVERTISING_ID = "advertisingid";
    public static final String ADVERTISING_TYPE = "cross_promo";
    private static final String WATCH_HISTORY = "watch_history";
    private static final String AD_UNIT = "isrcAdUnit";
    private static final String INSTANCE_ID = "isrcInstanceId";
    private static final String WATERFALL_ID = "isrcWaterfallId";
    private static final String PORTRAIT_ORIENTATION = "isPortrait";
    private static final String CONSENT_STRING = "tcfString";
    private static final String PRIVACY_STRING = "usPrivacyString";
    private static final String TRACKING_STATUS = "attConsent";


    /**
     * Fluent setters return the same Builder, so calls can be chained. Fields left at their
     * defaults are mostly left out of the request, so a bare builder yields only the constructor's
     * fixed flags plus the orientation value.
     */
    public static class Builder {
        /**
         * -1 means "not set"; build() sends the id only when it is zero or greater, so 0 is still
         * sent.
         */
        private int advertId = -1;
        /**
         * Defaults to true, but it only matters when onlyVideo is also true.
         */
        private boolean html5supported = true;
        /**
         * The empty default keeps the user agent out of the request unless a non-empty value is
         * set.
         */
        private String userAgent = "";
        private boolean onlyVideo;

        private WatchHistory watchHistory;

        private String adUnit = null;
        private String instanceId = null;
        private String waterfallId = null;
        /**
         * This is a boxed Boolean, but it starts as false and the setter takes a primitive, so it
         * is never null. As a result, build() always posts the orientation: 0 unless
         * setPortraitOrientation(true) was called.
         */
        private Boolean isPortrait = false;
        private String consentString = null;
        private String privacyString = null;
        private String trackingStatus = null;


        public Builder checkOnlyVideo(boolean onlyVideo) {
            this.onlyVideo = onlyVideo;
            return this;
        }

        public Builder enablePlayableAds(boolean html5supported) {
            this.html5supported = html5supported;
            return this;
        }

        public Builder addAdvertisingId(int advertId) {
            this.advertId = advertId;
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder setWatchHistory(final WatchHistory watchHistory) {
            this.watchHistory = watchHistory;
            return this;
        }

        public Builder setAdUnit(String adUnit) {
            this.adUnit = adUnit;
            return this;
        }

        public Builder setInstanceId(String instanceId) {
            this.instanceId = instanceId;
            return this;
        }

        public Builder setWaterfallId(String waterfallId) {
            this.waterfallId = waterfallId;
            return this;
        }

        public Builder setPortraitOrientation(boolean isPortrait) {
            this.isPortrait = isPortrait;
            return this;
        }

        public Builder setConsentString(String consentString) {
            this.consentString = consentString;
            return this;
        }

        public Builder setPrivacyString(String privacyString) {
            this.privacyString = privacyString;
            return this;
        }

        public Builder setTrackingStatus(String trackingStatus) {
            this.trackingStatus = trackingStatus;
            return this;
        }

        /**
         * Each call constructs a new AdvertisingCheckRequest. Optional strings are added only when
         * non-empty, so an empty consent or privacy string is dropped just as null is.
         */
        public MRGSMap build() {
            AdvertisingCheckRequest request = new AdvertisingCheckRequest();
            // The playable (HTML5) flag depends on the video-only mode. For example,
            // onlyVideo=true with html5supported=true on Lollipop or later posts forcevideo=1 and
            // html5Supported=1, while onlyVideo=false posts neither, whatever html5supported is.
            if (onlyVideo) {
                request.mPost.put(ONLY_VIDEO, 1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && html5supported) {
                    request.mPost.put(HTML5_SUPPORTED, 1);
                }
            }
            // The advertising id goes into the sending parameters, not the POST body, next to the
            // cross_promo marker set by the constructor.
            if (advertId >= 0) {
                request.mSendingParams.put(ADVERTISING_ID, advertId);
            }

            if (watchHistory != null) {
                // The history is posted as a nested map built by WatchHistory.toMRGSMap().
                request.mPost.put(WATCH_HISTORY, watchHistory.toMRGSMap());
            }

            if (!MRGSStringUtils.isEmpty(userAgent)) {
                request.mPost.put(USER_AGENT, userAgent);
            }

            if (MRGSStringUtils.isNotEmpty(adUnit)) {
                request.mPost.put(AD_UNIT, adUnit);
            }
            if (MRGSStringUtils.isNotEmpty(instanceId)) {
                request.mPost.put(INSTANCE_ID, instanceId);
            }
            if (MRGSStringUtils.isNotEmpty(waterfallId)) {
                request.mPost.put(WATERFALL_ID, waterfallId);
            }
            if (isPortrait != null) {
                request.mPost.put(PORTRAIT_ORIENTATION, isPortrait ? 1 : 0);
            }
            if (MRGSStringUtils.isNotEmpty(consentString)) {
                request.mPost.put(CONSENT_STRING, consentString);
            }
            if (MRGSStringUtils.isNotEmpty(privacyString)) {
                request.mPost.put(PRIVACY_STRING, privacyString);
            }
            if (MRGSStringUtils.isNotEmpty(trackingStatus)) {
                request.mPost.put(TRACKING_STATUS, trackingStatus);
            }
            return request.build();
        }
    }

    /**
     * Private, so instances come only from Builder.build(). These entries are present on every
     * request whatever the builder holds: the action goes in the GET part, three capability flags
     * set to 1 go in the POST body, and the cross_promo marker plus the DONT_RESEND and SEND_NOW
     * flags go in the sending parameters.
     */
    private AdvertisingCheckRequest() {
        mGet.put("action", ACTION);
        mPost.put(USER_AGENT_SUPPORTED, 1);
        mPost.put(FULL_URL_SUPPORTED, 1);
        mPost.put(MD5_HEADER, 1);

        mSendingParams.put(ADVERTISING_TYPE, 1);
        mSendingParams.put("DONT_RESEND", true);
        mSendingParams.put("SEND_NOW", true);
    }
}
