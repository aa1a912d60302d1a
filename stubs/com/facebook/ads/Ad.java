// Stand-in for the ad service's SDK, which can't be had here: only what the app calls.
package com.facebook.ads;

public interface Ad {
    boolean isAdInvalidated();
}
