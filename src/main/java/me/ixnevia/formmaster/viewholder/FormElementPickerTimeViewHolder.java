/*
 * Opens a TimePickerDialog for a time element, starting from its current value, and writes the
 * picked hour and minute back through the ReloadListener as text in the element's time format.
 */
package me.ixnevia.formmaster.viewholder;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.FormElementPickerTime;

public class FormElementPickerTimeViewHolder extends FormElementPickerViewHolder {

  public FormElementPickerTimeViewHolder(View v, Context context, ReloadListener reloadListener) {
    super(v, context, reloadListener);
  }

  @Override
  void showPicker() {
    final int position = mPosition;
    // One format both reads the stored value and writes the new one, so the value keeps that
    // pattern; with "HH:mm", picking 9 and 5 gives "09:05".
    final SimpleDateFormat format =
        new SimpleDateFormat(((FormElementPickerTime) mElement).getTimeFormat(), Locale.getDefault());
    final Calendar calendar = Calendar.getInstance();
    try {
      calendar.setTime(format.parse(mElement.getValue()));
    } catch (ParseException e) {
      // No time yet (or not in the format): the dialog starts at the current time.
    }
    new TimePickerDialog(mContext, (view, hourOfDay, minute) -> {
      // Only hour and minute change; the other calendar fields stay as parsed, or as now when
      // parsing failed.
      calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
      calendar.set(Calendar.MINUTE, minute);
      mReloadListener.updateValue(position, format.format(calendar.getTime()));
    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
        DateFormat.is24HourFormat(mContext)).show();
  }
}
