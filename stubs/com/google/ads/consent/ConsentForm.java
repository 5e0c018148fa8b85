// Stand-in for the consent SDK's ConsentForm: the app only declares fields of this type.
package com.google.ads.consent;

public final class ConsentForm {
    private ConsentForm() {
    }
}
