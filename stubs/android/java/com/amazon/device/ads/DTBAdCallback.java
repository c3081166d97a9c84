// Stand-in for Amazon Publisher Services (ad service, not rebuilt): only the members the MAX module calls.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError error);

    void onSuccess(DTBAdResponse response);
}
