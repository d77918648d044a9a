package me.ixnevia.formmaster.model;

import java.util.List;

/**
 * One option chosen from a list. The value is the chosen option.
 */
public class FormElementPickerSingle extends BaseFormElement {

  private final List<String> mOptions;

  public FormElementPickerSingle(List<String> options) {
    super(TYPE_PICKER_SINGLE);
    mOptions = options;
  }

  public List<String> getOptions() {
    return mOptions;
  }
}
