/*
 * Menu whose list label is the text itself and whose only row copies that text.
 */
package com.garbenia.onlinechat.core.dialog;

import android.content.Context;

public class AlertDialogMasterMenuCopy extends AlertDialogMaster {
   public AlertDialogMasterMenuCopy(Context context, String text){
        super(context);
        setTitle(text);
        add(new AlertDialogMasterCopy(context, text));
    }
}
