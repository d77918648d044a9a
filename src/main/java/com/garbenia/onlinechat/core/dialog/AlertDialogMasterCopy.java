/*
 * Leaf menu entry with the localized copy label. When chosen, it passes the stored value to
 * AndroidUtilities.Copy, after getValue turns a null value into "".
 */
package com.garbenia.onlinechat.core.dialog;

import android.content.Context;

import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.core.LocaleController;
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities;

public class AlertDialogMasterCopy extends AlertDialogMaster {

    public AlertDialogMasterCopy(Context _context, String value) {
        super(_context);
        setTitle(LocaleController.getString("kopirovaty", R.string.kopirovaty));
        setValue(value);
        setAction(new AlertDialogMasterAction() {
            @Override
            public void start() {
                AndroidUtilities.Copy(getValue());
            }
        });
    }
}
