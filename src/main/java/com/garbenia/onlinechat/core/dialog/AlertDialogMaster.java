/*
 * Builds a tree of menu entries on top of AlertDialog.Builder. A node with child rows shows their
 * titles as a tappable list, and a node with no rows runs its action instead of opening a dialog.
 * Tapping a list item calls show() on that child, so menus nest to any depth and the chosen leaf's
 * action runs at the end.
 */
package com.garbenia.onlinechat.core.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class AlertDialogMaster extends AlertDialog.Builder {
    private Context context;
    private String value;
    private String title;

    private List<AlertDialogMaster> rows;
    private AlertDialogMasterAction action;

    public AlertDialogMaster(Context _context) {
        super(_context);
        context = _context;
        rows = new ArrayList<>();
    }

    public AlertDialogMaster add(AlertDialogMaster row) {
        rows.add(row);
        return this;
    }

    public AlertDialogMaster setValue(String _value) {
        value = _value;
        return this;
    }

    /**
     * For String arguments, this overload is chosen over Builder.setTitle(CharSequence). It stores
     * the label shown in a parent's list and does not set the dialog's own title.
     */
    public AlertDialogMaster setTitle(String _title) {
        title = _title;
        return this;
    }

    public AlertDialogMaster setAction(AlertDialogMasterAction _action) {
        action = _action;
        return this;
    }

    public String getValue() {
        return value==null?"":value;
    }

    public String getTitle() {
        return title==null?"":title;
    }

    @Override
    public AlertDialog show(){
        // A leaf must have an action set. It returns null because no dialog is created.
        if (rows.isEmpty()) {
            action.start();
            return null;
        }

        ArrayAdapter<String> aa = new ArrayAdapter<String>(context,android.R.layout.simple_list_item_1 );
        for (AlertDialogMaster row:rows) aa.add(row.getTitle());

        setAdapter(aa, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                // Ignores any position that has no matching row.
                if (i>=rows.size()) return;
                rows.get(i).show();
            }
        });
        return super.show();
    }
}
