// Stand-in for Spotlight's OnSpotlightListener.
package com.takusemba.spotlight;

public interface OnSpotlightListener {
    void onStarted();

    void onEnded();
}
