package com.garbenia.onlinechat.core;

/**
 * String building helper.
 */
public class StrGen {
    /**
     * Concatenates the arguments in order; a null argument adds "null".
     */
    public static String G(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) sb.append(p);
        return sb.toString();
    }
}
