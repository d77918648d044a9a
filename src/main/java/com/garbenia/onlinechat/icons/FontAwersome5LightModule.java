package com.garbenia.onlinechat.icons;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

/**
 * Iconify module for the Font Awesome 5 light icon set (keys "fa-light-..."), font loaded from assets.
 */
public class FontAwersome5LightModule implements IconFontDescriptor {

    @Override
    public String ttfFileName() {
        return "fonts/fa-light-300.ttf";
    }

    @Override
    public Icon[] characters() {
        return FontAwersome5LightIcons.values();
    }
}
