// Stand-in for Google Mobile Ads' AdSize: the smart banner fills the width and has no fixed
// height, so getHeight() gives a value below zero for it.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-2);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
