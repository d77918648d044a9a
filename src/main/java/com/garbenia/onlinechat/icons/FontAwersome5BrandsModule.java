package com.garbenia.onlinechat.icons;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

/**
 * Iconify module for the Font Awesome 5 brands icon set (keys "fa-brands-..."), font loaded from assets.
 */
public class FontAwersome5BrandsModule implements IconFontDescriptor {

    @Override
    public String ttfFileName() {
        return "fonts/fa-brands-400.ttf";
    }

    @Override
    public Icon[] characters() {
        return FontAwersome5BrandsIcons.values();
    }
}
