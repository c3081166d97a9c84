// Stand-in for the consent SDK (outside code that cannot be had): only the members its callers use.
package com.lansano.otpublishers.headless.Public.DataModel;

/** Syncs the consent profile of a signed-in user: the user's identifier and a token signed for it. */
public class OTProfileSyncParams {
    public final String syncProfile;
    public final String syncProfileAuth;
    public final String identifier;

    private OTProfileSyncParams(OTProfileSyncParamsBuilder builder) {
        syncProfile = builder.syncProfile;
        syncProfileAuth = builder.syncProfileAuth;
        identifier = builder.identifier;
    }

    public static class OTProfileSyncParamsBuilder {
        private String syncProfile;
        private String syncProfileAuth;
        private String identifier;

        public static OTProfileSyncParamsBuilder newInstance() { return new OTProfileSyncParamsBuilder(); }
        public OTProfileSyncParamsBuilder setSyncProfile(String value) { syncProfile = value; return this; }
        public OTProfileSyncParamsBuilder setSyncProfileAuth(String value) { syncProfileAuth = value; return this; }
        public OTProfileSyncParamsBuilder setIdentifier(String value) { identifier = value; return this; }
        public OTProfileSyncParams build() { return new OTProfileSyncParams(this); }
    }
}
