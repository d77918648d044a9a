/*
 * Leaf menu entry with the localized call label. When chosen, it passes the stored value to
 * AndroidUtilities.Call, after getValue turns a null value into "".
 */
package com.garbenia.onlinechat.core.dialog;

import android.content.Context;

import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.core.LocaleController;
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities;

public class AlertDialogMasterPhoneCall extends AlertDialogMaster {
    public AlertDialogMasterPhoneCall(Context _context, String value) {
        super(_context);
        setTitle(LocaleController.getString("pozvonit", R.string.pozvonit));
        setValue(value);
        setAction(new AlertDialogMasterAction() {
            @Override
            public void start() {
                AndroidUtilities.Call(getValue());
            }
        });
    }
}
