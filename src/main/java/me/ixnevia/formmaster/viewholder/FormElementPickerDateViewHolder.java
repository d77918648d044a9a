/*
 * Opens a date dialog for a date picker row, starting at the date parsed from the element's value
 * with the element's pattern, and reports the chosen date, written with that same pattern, through
 * the reload listener.
 */
package me.ixnevia.formmaster.viewholder;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.FormElementPickerDate;

public class FormElementPickerDateViewHolder extends FormElementPickerViewHolder {

  public FormElementPickerDateViewHolder(View v, Context context, ReloadListener reloadListener) {
    super(v, context, reloadListener);
  }

  @Override
  void showPicker() {
    // Copied now, so the callback reports the row the dialog was opened for even if the holder is
    // bound to another position meanwhile.
    final int position = mPosition;
    final SimpleDateFormat format =
        new SimpleDateFormat(((FormElementPickerDate) mElement).getDateFormat(), Locale.getDefault());
    final Calendar calendar = Calendar.getInstance();
    try {
      calendar.setTime(format.parse(mElement.getValue()));
    } catch (ParseException e) {
      // No date yet (or not in the format): the dialog starts at today.
    }
    new DatePickerDialog(mContext, (view, year, month, dayOfMonth) -> {
      // Month is 0-based in both the dialog and Calendar, so it passes through unchanged.
      calendar.set(year, month, dayOfMonth);
      mReloadListener.updateValue(position, format.format(calendar.getTime()));
    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH)).show();
  }
}
