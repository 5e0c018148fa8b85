// Stand-in for Google Mobile Ads (no registry serves it): no network, no ad content.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
