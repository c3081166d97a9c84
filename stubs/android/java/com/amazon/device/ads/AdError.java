// Stand-in for Amazon Publisher Services (ad service, not rebuilt): only the members the MAX module calls.
package com.amazon.device.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
