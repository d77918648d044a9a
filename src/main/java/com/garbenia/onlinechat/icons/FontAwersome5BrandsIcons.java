package com.garbenia.onlinechat.icons;

import com.joanzapata.iconify.Icon;

/**
 * Brand icons, used in texts as "{fa-brands-name}" and as messenger icon classes. The enum name is
 * the key with '-' replaced by '_'.
 */
public enum FontAwersome5BrandsIcons implements Icon {
    fa_brands_facebook_messenger('\uf39f'),
    fa_brands_telegram('\uf2c6');

    private final char character;

    FontAwersome5BrandsIcons(char character) {
        this.character = character;
    }

    @Override
    public String key() {
        return name().replace('_', '-');
    }

    @Override
    public char character() {
        return character;
    }
}
