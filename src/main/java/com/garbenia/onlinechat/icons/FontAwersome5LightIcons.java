package com.garbenia.onlinechat.icons;

import com.joanzapata.iconify.Icon;

/**
 * Light icons, used in texts as "{fa-light-name}". The enum name is the key with '-' replaced by '_'.
 */
public enum FontAwersome5LightIcons implements Icon {
    fa_light_angle_down('\ue000'),
    fa_light_angle_right('\ue001'),
    fa_light_clock_o('\ue002'),
    fa_light_comment_lines('\ue003'),
    fa_light_crosshairs('\ue004'),
    fa_light_external_link('\ue005'),
    fa_light_eye('\ue006'),
    fa_light_folder('\ue007'),
    fa_light_globe('\ue008'),
    fa_light_map_marker('\ue009'),
    fa_light_sign_in('\ue00a');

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
