// Stand-in for the consent SDK (outside code that cannot be had): only the members its callers use.
package com.lansano.otpublishers.headless.Public;

import com.lansano.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason;

/** What the SDK tells its listener about its screens and the user's choices. */
public abstract class OTEventListener {
    public abstract void onShowBanner(OTUIDisplayReason reason);
    public abstract void onHideBanner();
    public abstract void onBannerClickedAcceptAll();
    public abstract void onBannerClickedRejectAll();
    public abstract void onShowPreferenceCenter(OTUIDisplayReason reason);
    public abstract void onHidePreferenceCenter();
    public abstract void onPreferenceCenterAcceptAll();
    public abstract void onPreferenceCenterRejectAll();
    public abstract void onPreferenceCenterConfirmChoices();
    public abstract void allSDKViewsDismissed(String closeEvent);
    public abstract void onVendorListVendorConsentChanged(String vendorId, int consentStatus);
    public abstract void onVendorListVendorConsentChanged(String vendorListMode, String vendorId, int consentStatus);
    public abstract void onPreferenceCenterPurposeConsentChanged(String purposeId, int consentStatus);
    public abstract void onSdkListSdkConsentChanged(String sdkId, int consentStatus);
    public abstract void onShowVendorList();
    public abstract void onHideVendorList();
    public abstract void onShowSdkList();
    public abstract void onHideSdkList();
    public abstract void onSDKNoAction(String id);
    public abstract void onVendorListRejectAll();
    public abstract void onVendorListAcceptAll();
    public abstract void onVendorListVendorLegitimateInterestChanged(String vendorId, int status);
    public abstract void onVendorConfirmChoices();
    public abstract void onPreferenceCenterPurposeLegitimateInterestChanged(String purposeId, int status);
}
