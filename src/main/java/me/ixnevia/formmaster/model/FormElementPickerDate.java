package me.ixnevia.formmaster.model;

/**
 * A date chosen in a dialog. The value is the date written with the SimpleDateFormat pattern.
 */
public class FormElementPickerDate extends BaseFormElement {

  private final String mDateFormat;

  public FormElementPickerDate(String dateFormat) {
    super(TYPE_PICKER_DATE);
    mDateFormat = dateFormat;
  }

  public String getDateFormat() {
    return mDateFormat;
  }
}
