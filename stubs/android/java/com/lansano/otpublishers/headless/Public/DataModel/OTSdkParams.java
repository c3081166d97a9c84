// Stand-in for the consent SDK (outside code that cannot be had): only the members its callers use.
package com.lansano.otpublishers.headless.Public.DataModel;

/** Start parameters: a simulated country and region, or a profile to sync. */
public class OTSdkParams {
    public final String countryCode;
    public final String regionCode;
    public final OTProfileSyncParams profileSyncParams;

    private OTSdkParams(SdkParamsBuilder builder) {
        countryCode = builder.countryCode;
        regionCode = builder.regionCode;
        profileSyncParams = builder.profileSyncParams;
    }

    public static class SdkParamsBuilder {
        private String countryCode;
        private String regionCode;
        private OTProfileSyncParams profileSyncParams;

        public static SdkParamsBuilder newInstance() { return new SdkParamsBuilder(); }
        public SdkParamsBuilder setOTCountryCode(String value) { countryCode = value; return this; }
        public SdkParamsBuilder setOTRegionCode(String value) { regionCode = value; return this; }
        public SdkParamsBuilder setProfileSyncParams(OTProfileSyncParams value) { profileSyncParams = value; return this; }
        public OTSdkParams build() { return new OTSdkParams(this); }
    }
}
