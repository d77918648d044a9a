package me.ixnevia.formmaster.listener;

import java.util.List;

/**
 * Receives values chosen in a row (pickers, switch, toggle): stores them in the element at
 * position, redraws the form and reports the change.
 */
public interface ReloadListener {

  void updateValue(int position, String value);

  /** For a multi picker: the shown value and the list of selected options. */
  void updateValue(int position, String value, List<String> data);
}
