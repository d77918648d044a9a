package me.ixnevia.formmaster.model;

/**
 * A time of day chosen in a dialog. The value is the time written with the SimpleDateFormat
 * pattern.
 */
public class FormElementPickerTime extends BaseFormElement {

  private final String mTimeFormat;

  public FormElementPickerTime(String timeFormat) {
    super(TYPE_PICKER_TIME);
    mTimeFormat = timeFormat;
  }

  public String getTimeFormat() {
    return mTimeFormat;
  }
}
