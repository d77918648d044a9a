/*
 * Shows a header row: binding only puts the element's title into the title view, and the row keeps
 * the base class's null text listeners.
 */
package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import me.ixnevia.formmaster.R;
import me.ixnevia.formmaster.model.BaseFormElement;

public class FormElementHeader extends BaseViewHolder {

  private final TextView mTitle;

  public FormElementHeader(View v) {
    super(v);
    mTitle = v.findViewById(R.id.formElementTitle);
  }

  @Override
  public void bind(int position, BaseFormElement formElement, Context context) {
    mTitle.setText(formElement.getTitle());
  }
}
