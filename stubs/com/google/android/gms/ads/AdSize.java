package com.google.android.gms.ads;

/**
 * Stand-in for the mobile ads SDK's AdSize: a banner size in dp.
 */
public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    final int widthDp;
    final int heightDp;

    public AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
