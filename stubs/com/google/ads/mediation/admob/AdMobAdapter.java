// Stand-in for the AdMob mediation adapter of Google Mobile Ads: the app only names its class as
// the key of its request extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
