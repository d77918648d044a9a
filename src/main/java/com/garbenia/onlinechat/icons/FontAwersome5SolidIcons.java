package com.garbenia.onlinechat.icons;

import com.joanzapata.iconify.Icon;

/**
 * Solid icons, used in texts as "{fa-solid-name}". The enum name is the key with '-' replaced by '_'.
 */
public enum FontAwersome5SolidIcons implements Icon {
    fa_solid_circle('\uf111');

    private final char character;

    FontAwersome5SolidIcons(char character) {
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
