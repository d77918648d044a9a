package me.ixnevia.formmaster.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Several options chosen from a list. The value is the selected options joined with ", ".
 */
public class FormElementPickerMulti extends BaseFormElement {

  private final List<String> mOptions;
  private List<String> mOptionsSelected = new ArrayList<>();

  public FormElementPickerMulti(List<String> options) {
    super(TYPE_PICKER_MULTI);
    mOptions = options;
  }

  public List<String> getOptions() {
    return mOptions;
  }

  public List<String> getOptionsSelected() {
    return mOptionsSelected;
  }

  public FormElementPickerMulti setOptionsSelected(List<String> optionsSelected) {
    mOptionsSelected = optionsSelected;
    return this;
  }
}
