// Stand-in for the consent SDK's ConsentStatus: the two states the app builds ad requests for.
package com.google.ads.consent;

/**
 * The library's UNKNOWN state is not part of this enum.
 */
public enum ConsentStatus {
    PERSONALIZED,
    NON_PERSONALIZED
}
