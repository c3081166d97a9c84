// Stand-in for the MobileFuse SDK (ad service, not rebuilt): only the members the MAX module calls.
package com.mobilefuse.sdk.privacy;

public final class MobileFusePrivacyPreferences {
    public final boolean subjectToCoppa;
    public final boolean doNotTrack;
    public final String usPrivacyConsentString;

    private MobileFusePrivacyPreferences(Builder builder) {
        subjectToCoppa = builder.subjectToCoppa;
        doNotTrack = builder.doNotTrack;
        usPrivacyConsentString = builder.usPrivacyConsentString;
    }

    public static class Builder {
        private boolean subjectToCoppa;
        private boolean doNotTrack;
        private String usPrivacyConsentString;

        public Builder setSubjectToCoppa(boolean value) { subjectToCoppa = value; return this; }
        public Builder setDoNotTrack(boolean value) { doNotTrack = value; return this; }
        public Builder setUsPrivacyConsentString(String value) { usPrivacyConsentString = value; return this; }
        public MobileFusePrivacyPreferences build() { return new MobileFusePrivacyPreferences(this); }
    }
}
