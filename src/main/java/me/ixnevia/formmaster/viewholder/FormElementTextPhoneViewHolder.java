/*
 * Text row for a phone number: it passes FormElementTextViewHolder the phone input class, and the
 * base class handles the title, value and listeners.
 */
package me.ixnevia.formmaster.viewholder;

import android.text.InputType;
import android.view.View;

import me.ixnevia.formmaster.listener.FormItemEditTextChangeFocusListner;
import me.ixnevia.formmaster.listener.FormItemEditTextListener;

public class FormElementTextPhoneViewHolder extends FormElementTextViewHolder {

  public FormElementTextPhoneViewHolder(View v, FormItemEditTextListener listener,
      FormItemEditTextChangeFocusListner focusListner) {
    super(v, listener, focusListner, InputType.TYPE_CLASS_PHONE);
  }
}
