package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import me.ixnevia.formmaster.R;
import me.ixnevia.formmaster.adapter.FormAdapter;
import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.BaseFormElement;

/**
 * Common part of the picker rows: a title and a value that is not typed but chosen in a dialog,
 * opened by a tap on the row. The choice goes back through the ReloadListener.
 */
public abstract class FormElementPickerViewHolder extends BaseViewHolder {

  private final TextView mTitle;
  private final EditText mValue;
  final Context mContext;
  final ReloadListener mReloadListener;
  int mPosition;
  BaseFormElement mElement;

  FormElementPickerViewHolder(View v, Context context, ReloadListener reloadListener) {
    super(v);
    mTitle = v.findViewById(R.id.formElementTitle);
    mValue = v.findViewById(R.id.formElementValue);
    mContext = context;
    mReloadListener = reloadListener;
    mValue.setFocusable(false);
    View.OnClickListener open = view -> {
      // Commit a text field still being edited before the form is redrawn with the choice.
      FormAdapter.ResetFocus();
      showPicker();
    };
    v.setOnClickListener(open);
    mValue.setOnClickListener(open);
  }

  @Override
  public void bind(int position, BaseFormElement formElement, Context context) {
    mPosition = position;
    mElement = formElement;
    mTitle.setText(formElement.getTitle());
    mValue.setText(formElement.getValue());
  }

  /** Shows the dialog for mElement and passes the choice to mReloadListener. */
  abstract void showPicker();
}
