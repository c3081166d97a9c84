// Stand-in for Amazon Publisher Services (ad service, not rebuilt): only the members the MAX module calls.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

/** Asks for no bid on a network: answers its callback on the main thread with a bid for the sizes it was given. */
public class DTBAdRequest {
    private List<DTBAdSize> sizes;

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = Arrays.asList(sizes);
    }

    public void loadAd(DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(new DTBAdResponse(sizes)));
    }
}
