package me.ixnevia.formmaster.listener;

import android.text.Editable;
import android.text.TextWatcher;

import me.ixnevia.formmaster.adapter.FormAdapter;
import me.ixnevia.formmaster.model.BaseFormElement;

/**
 * Saves every text edit into the element at the row's position and reports it.
 */
public class FormItemEditTextListener implements TextWatcher {

  private final FormAdapter mAdapter;
  private int mPosition;

  public FormItemEditTextListener(FormAdapter adapter) {
    mAdapter = adapter;
  }

  public void updatePosition(int position) {
    mPosition = position;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // The row may be unbound (RecyclerView.NO_POSITION) or gone after the list changed.
    if (mPosition < 0 || mPosition >= mAdapter.getItemCount()) return;
    BaseFormElement element = mAdapter.getValueAtIndex(mPosition);
    String value = s.toString();
    // setText while binding gives the element's own value back; that is not a change.
    if (value.equals(element.getValue())) return;
    element.setValue(value);
    if (mAdapter.getValueChangeListener() != null) {
      mAdapter.getValueChangeListener().onValueChanged(element);
    }
  }

  @Override
  public void afterTextChanged(Editable s) {
  }
}
