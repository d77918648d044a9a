/*
 * Leaf menu entry with the localized send-SMS label that calls Main.hCmd with command 15 when
 * chosen. It stores no value, so nothing from the menu is passed on.
 */
package com.garbenia.onlinechat.core.dialog;

import android.content.Context;

import com.garbenia.onlinechat.Main;
import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.core.LocaleController;

public class AlertDialogMasterPhoneSms extends AlertDialogMaster {

    public AlertDialogMasterPhoneSms(Context context) {
        super(context);
        setTitle(LocaleController.getString("otpravity_sms", R.string.otpravity_sms));
        setAction(new AlertDialogMasterAction() {
            @Override
            public void start() {
                Main.hCmd(15);
            }
        });
    }
}
