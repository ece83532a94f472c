/*
 * Holds a string helper that Analytics uses to keep parameter values short.
 */
package com.quarotor.branded.helper;

public class Utility {

    /**
     * Returns the text when it is at most length long, else its first length characters and "...".
     */
    public static String truncate(String text, int length) {
        // text must not be null and length must not be negative. The result is never longer than
        // length plus 3 characters.
        if (text.length() <= length) {
            return text;
        }
        return text.substring(0, length) + "...";
    }
}
