/*
 * Wraps one zzep measurement instance in a final public field.
 */
package com.google.android.gms.b.a;

import com.google.android.gms.internal.measurement.zzep;

public final class a {
    public final zzep a;

    public a(zzep measurement) {
        this.a = measurement;
    }
}
