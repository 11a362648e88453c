/*
 * Fixed edition and cloud plan constants. isPro always answers false here.
 */
package net.galdero.dev.raystoryboard.utils;

/**
 * The edition switch. This build is the free edition; the pro edition is a separate store listing.
 * The MIN_ values are the frames per day each cloud plan allows.
 */
public class Which {
    /**
     * The free plan's 20 frames is the daily traffic the cloud menu shows by default.
     */
    public static final int MIN_FREE = 20;
    public static final int MIN_STANDARD = 100;
    public static final int MIN_ADVANCED = 300;
    public static final int MIN_ULTIMATE = 1000;

    public static boolean isPro() {
        // Code that checks the edition always takes the free path.
        return false;
    }
}
