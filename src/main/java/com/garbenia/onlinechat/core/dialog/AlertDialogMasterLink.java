/*
 * Leaf menu entry with the localized open label. When chosen, it passes the stored value to
 * AndroidUtilities.OpenBrowser, after getValue turns a null value into "".
 */
package com.garbenia.onlinechat.core.dialog;

import android.content.Context;

import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.core.LocaleController;
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities;

public class AlertDialogMasterLink extends AlertDialogMaster {

    public AlertDialogMasterLink(Context _context, String value) {
        super(_context);
        setTitle(LocaleController.getString("otkryty", R.string.otkryty));
        setValue(value);
        setAction(new AlertDialogMasterAction() {
            @Override
            public void start() {
                AndroidUtilities.OpenBrowser(getValue());
            }
        });
    }
}
