package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import me.ixnevia.formmaster.R;
import me.ixnevia.formmaster.listener.FormItemEditTextChangeFocusListner;
import me.ixnevia.formmaster.listener.FormItemEditTextListener;
import me.ixnevia.formmaster.model.BaseFormElement;

/**
 * Common part of the text rows: a title and an EditText of the given input type. Edits reach the
 * element through the text listener (every change) or the focus listener (on focus loss).
 */
public abstract class FormElementTextViewHolder extends BaseViewHolder {

  private final TextView mTitle;
  private final EditText mValue;
  private final FormItemEditTextListener mListener;
  private final FormItemEditTextChangeFocusListner mFocusListner;

  FormElementTextViewHolder(View v, FormItemEditTextListener listener,
      FormItemEditTextChangeFocusListner focusListner, int inputType) {
    super(v);
    mTitle = v.findViewById(R.id.formElementTitle);
    mValue = v.findViewById(R.id.formElementValue);
    mListener = listener;
    mFocusListner = focusListner;
    mValue.setInputType(inputType);
    if (listener != null) mValue.addTextChangedListener(listener);
    if (focusListner != null) mValue.setOnFocusChangeListener(focusListner);
  }

  @Override
  public FormItemEditTextListener getListener() {
    return mListener;
  }

  @Override
  public FormItemEditTextChangeFocusListner getFocusListner() {
    return mFocusListner;
  }

  @Override
  public void bind(int position, BaseFormElement formElement, Context context) {
    // The adapter may have passed RecyclerView.NO_POSITION; the bound position is the real one.
    if (mListener != null) mListener.updatePosition(position);
    if (mFocusListner != null) mFocusListner.updatePosition(position);
    mTitle.setText(formElement.getTitle());
    mValue.setText(formElement.getValue());
  }
}
