/*
 * Callback that an AlertDialogMaster with no child rows runs from show() in place of opening a
 * dialog.
 */
package com.garbenia.onlinechat.core.dialog;

public interface AlertDialogMasterAction {
   void start();
}
