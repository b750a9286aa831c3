// Stand-in for Spotlight's OnTargetListener.
package com.takusemba.spotlight;

public interface OnTargetListener {
    void onStarted();

    void onEnded();
}
