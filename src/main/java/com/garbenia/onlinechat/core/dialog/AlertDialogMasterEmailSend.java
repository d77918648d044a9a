/*
 * Leaf menu entry with the localized send-email label that calls Main.hCmd with command 40 when
 * chosen. It stores no value, so nothing from the menu is passed on.
 */
package com.garbenia.onlinechat.core.dialog;

import android.content.Context;

import com.garbenia.onlinechat.Main;
import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.core.LocaleController;

public class AlertDialogMasterEmailSend extends AlertDialogMaster {

    public AlertDialogMasterEmailSend(Context context) {
        super(context);
        setTitle(LocaleController.getString("otpravity_email", R.string.otpravity_email));
        setAction(new AlertDialogMasterAction() {
            @Override
            public void start() {
                Main.hCmd(40);
            }
        });
    }
}
