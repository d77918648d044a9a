package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import me.ixnevia.formmaster.R;
import me.ixnevia.formmaster.adapter.FormAdapter;
import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.BaseFormElement;

/**
 * A check box labelled with the title; the value is "1" when checked and "0" otherwise.
 */
public class FormElementToggleFlagViewHolder extends BaseViewHolder
    implements CompoundButton.OnCheckedChangeListener {

  private final CheckBox mToggle;
  private final ReloadListener mReloadListener;
  private int mPosition;

  public FormElementToggleFlagViewHolder(View v, ReloadListener reloadListener) {
    super(v);
    mToggle = v.findViewById(R.id.formElementToggle);
    mReloadListener = reloadListener;
  }

  @Override
  public void bind(int position, BaseFormElement formElement, Context context) {
    mPosition = position;
    mToggle.setText(formElement.getTitle());
    // Setting the state while binding is not a user change, so the listener is off meanwhile.
    mToggle.setOnCheckedChangeListener(null);
    mToggle.setChecked(formElement.getValue().equals("1"));
    mToggle.setOnCheckedChangeListener(this);
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    FormAdapter.ResetFocus();
    mReloadListener.updateValue(mPosition, isChecked ? "1" : "0");
  }
}
