/*
 * Menu labelled with the text, offering two rows in this order: copy the text, then open it as a
 * link.
 */
package com.garbenia.onlinechat.core.dialog;

import android.content.Context;

public class AlertDialogMasterMenuLink extends AlertDialogMaster {
    public AlertDialogMasterMenuLink(Context context, String text){
        super(context);
        setTitle(text);
        add(new AlertDialogMasterCopy(context, text));
        add(new AlertDialogMasterLink(context, text));
    }
}
