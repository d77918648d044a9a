/*
 * Opens a multi-choice dialog for a multi picker row with the already selected options ticked. OK
 * reports the ticked options, in list order, and their text joined with ", " to the reload
 * listener; Cancel leaves the element unchanged.
 */
package me.ixnevia.formmaster.viewholder;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.FormElementPickerMulti;

public class FormElementPickerMultiViewHolder extends FormElementPickerViewHolder {

  public FormElementPickerMultiViewHolder(View v, Context context, ReloadListener reloadListener) {
    super(v, context, reloadListener);
  }

  @Override
  void showPicker() {
    final int position = mPosition;
    FormElementPickerMulti element = (FormElementPickerMulti) mElement;
    final List<String> options = element.getOptions();
    // One flag per option, matched by equals; a selected entry that is not among the options is
    // dropped on OK.
    final boolean[] checked = new boolean[options.size()];
    for (int i = 0; i < checked.length; i++) {
      checked[i] = element.getOptionsSelected().contains(options.get(i));
    }
    // The click lambda copies each tick into checked, the array the OK handler reads.
    new AlertDialog.Builder(mContext)
        .setTitle(element.getTitle())
        .setMultiChoiceItems(options.toArray(new String[0]), checked,
            (dialog, which, isChecked) -> checked[which] = isChecked)
        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
          List<String> selected = new ArrayList<>();
          for (int i = 0; i < checked.length; i++) {
            // Example: options A, B, C with A and C ticked give the value "A, C" and the list [A,
            // C].
            if (checked[i]) selected.add(options.get(i));
          }
          mReloadListener.updateValue(position, TextUtils.join(", ", selected), selected);
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }
}
