/*
 * A string helper that shortens text for display.
 */
package net.galdero.dev.raystoryboard.utils;

/**
 * Text helpers.
 */
public class TextUtils {

    /**
     * The text cut to length characters with "..." after it when longer; shorter text as it is.
     */
    public static String cutToTriDots(String text, int length) {
        // For example, "Storyboard" with length 5 gives "Story...". Null and text that already
        // fits are returned unchanged.
        if (text == null || text.length() <= length) return text;
        return text.substring(0, length) + "...";
    }
}
