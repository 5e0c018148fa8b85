// Stand-in for the consent SDK's ConsentInformation (no registry serves it): no network. An
// update request answers on the main looper that the user is outside the EEA, with personalized
// ads allowed, so the app goes on to set up its ads.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static ConsentInformation instance;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /**
     * The publisher IDs are ignored, and the failure callback never runs here.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(ConsentStatus.PERSONALIZED);
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return false;
    }
}
