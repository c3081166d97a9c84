// Stand-in for Amazon Publisher Services (ad service, not rebuilt): only the members the MAX module calls.
package com.amazon.device.ads;

public class DTBAdNetworkInfo {
    public final DTBAdNetwork network;

    public DTBAdNetworkInfo(DTBAdNetwork network) {
        this.network = network;
    }
}
