package me.ixnevia.formmaster.listener;

import me.ixnevia.formmaster.model.BaseFormElement;

/**
 * Told about an element whose value the user has just changed.
 */
public interface OnFormElementValueChangedListener {

  void onValueChanged(BaseFormElement formElement);
}
