// Stand-in for the consent SDK (outside code that cannot be had): only the members its callers use.
package com.lansano.otpublishers.headless.Public.DataModel;

/** The app's UI configuration of the SDK's screens; the callers only pass it on. */
public class OTConfiguration {
}
