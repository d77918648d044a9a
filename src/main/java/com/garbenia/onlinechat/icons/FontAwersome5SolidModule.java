package com.garbenia.onlinechat.icons;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

/**
 * Iconify module for the Font Awesome 5 solid icon set (keys "fa-solid-..."), font loaded from assets.
 */
public class FontAwersome5SolidModule implements IconFontDescriptor {

    @Override
    public String ttfFileName() {
        return "fonts/fa-solid-900.ttf";
    }

    @Override
    public Icon[] characters() {
        return FontAwersome5SolidIcons.values();
    }
}
