package me.ixnevia.formmaster.listener;

import android.view.View;
import android.widget.EditText;

import me.ixnevia.formmaster.adapter.FormAdapter;
import me.ixnevia.formmaster.model.BaseFormElement;

/**
 * Remembers the focused field in the adapter (for FormAdapter.ResetFocus) and, when the field
 * loses focus, saves its text into the element at the row's position and reports a change.
 */
public class FormItemEditTextChangeFocusListner implements View.OnFocusChangeListener {

  private final FormAdapter mAdapter;
  private int mPosition;

  public FormItemEditTextChangeFocusListner(FormAdapter adapter) {
    mAdapter = adapter;
  }

  public void updatePosition(int position) {
    mPosition = position;
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    if (hasFocus) {
      mAdapter.setFocused(v);
      return;
    }
    // The row may be unbound (RecyclerView.NO_POSITION) or gone after the list changed.
    if (mPosition < 0 || mPosition >= mAdapter.getItemCount()) return;
    BaseFormElement element = mAdapter.getValueAtIndex(mPosition);
    String value = ((EditText) v).getText().toString();
    if (value.equals(element.getValue())) return;
    element.setValue(value);
    if (mAdapter.getValueChangeListener() != null) {
      mAdapter.getValueChangeListener().onValueChanged(element);
    }
  }
}
