/*
 * Menu labelled with the text, offering two rows in this order: copy the text, then call it as a
 * phone number.
 */
package com.garbenia.onlinechat.core.dialog;

import android.content.Context;

public class AlertDialogMasterMenuPhone extends AlertDialogMaster {
    public AlertDialogMasterMenuPhone(Context context, String text){
        super(context);
        setTitle(text);
        add(new AlertDialogMasterCopy(context, text));
        add(new AlertDialogMasterPhoneCall(context, text));
    }
}
