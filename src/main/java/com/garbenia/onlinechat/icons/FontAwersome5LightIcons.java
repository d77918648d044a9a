package com.garbenia.onlinechat.icons;

import com.joanzapata.iconify.Icon;

/**
 * Light icons, used in texts as "{fa-light-name}". The enum name is the key with '-' replaced by '_'.
 * The free Font Awesome 5 has no light style; an icon has the same code in every style, so the
 * codes are those of the free solid and regular icons. The free set lacks clock-o, comment-lines,
 * external-link and sign-in: they take the codes of clock, comment, external-link-alt and sign-in-alt.
 */
public enum FontAwersome5LightIcons implements Icon {
    fa_light_angle_down('\uf107'),
    fa_light_angle_right('\uf105'),
    fa_light_clock_o('\uf017'),
    fa_light_comment_lines('\uf075'),
    fa_light_crosshairs('\uf05b'),
    fa_light_external_link('\uf35d'),
    fa_light_eye('\uf06e'),
    fa_light_folder('\uf07b'),
    fa_light_globe('\uf0ac'),
    fa_light_map_marker('\uf041'),
    fa_light_sign_in('\uf2f6');

    private final char character;

    FontAwersome5LightIcons(char character) {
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
