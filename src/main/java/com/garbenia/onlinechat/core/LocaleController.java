package com.garbenia.onlinechat.core;

import com.garbenia.onlinechat.App;

/**
 * Localized strings from the app resources.
 */
public class LocaleController {
    /**
     * The string resource resId in the current locale. key names the same string and is used as
     * the text only if the resource cannot be found.
     */
    public static String getString(String key, int resId) {
        try {
            return App.applicationContext.getString(resId);
        } catch (android.content.res.Resources.NotFoundException e) {
            return key;
        }
    }
}
