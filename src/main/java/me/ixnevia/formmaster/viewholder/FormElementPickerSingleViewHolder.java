/*
 * Opens a single-choice dialog of a picker element's options with the current value checked;
 * tapping an option closes the dialog and passes that option to the ReloadListener for the row.
 */
package me.ixnevia.formmaster.viewholder;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import java.util.List;

import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.FormElementPickerSingle;

public class FormElementPickerSingleViewHolder extends FormElementPickerViewHolder {

  public FormElementPickerSingleViewHolder(View v, Context context, ReloadListener reloadListener) {
    super(v, context, reloadListener);
  }

  @Override
  void showPicker() {
    // Copied so that a later bind of this holder to another row cannot redirect the choice.
    final int position = mPosition;
    final List<String> options = ((FormElementPickerSingle) mElement).getOptions();
    // indexOf gives -1 for a value that is not among the options, so no item starts checked.
    new AlertDialog.Builder(mContext)
        .setTitle(mElement.getTitle())
        .setSingleChoiceItems(options.toArray(new String[0]), options.indexOf(mElement.getValue()),
            (dialog, which) -> {
              dialog.dismiss();
              mReloadListener.updateValue(position, options.get(which));
            })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }
}
