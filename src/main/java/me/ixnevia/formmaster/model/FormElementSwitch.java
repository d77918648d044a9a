package me.ixnevia.formmaster.model;

/**
 * An on/off switch. The value is the positive text when on and the negative text when off.
 */
public class FormElementSwitch extends BaseFormElement {

  private final String mPositiveText;
  private final String mNegativeText;

  public FormElementSwitch(String positiveText, String negativeText) {
    super(TYPE_SWITCH);
    mPositiveText = positiveText;
    mNegativeText = negativeText;
  }

  public String getPositiveText() {
    return mPositiveText;
  }

  public String getNegativeText() {
    return mNegativeText;
  }
}
