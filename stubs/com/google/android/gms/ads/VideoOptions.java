// Stand-in for the Google Mobile Ads SDK's VideoOptions: default options only.
package com.google.android.gms.ads;

public final class VideoOptions {
    public static final class Builder {
        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
