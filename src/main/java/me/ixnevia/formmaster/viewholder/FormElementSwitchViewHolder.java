package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import me.ixnevia.formmaster.R;
import me.ixnevia.formmaster.adapter.FormAdapter;
import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementSwitch;

/**
 * A switch that sets the value to the element's positive or negative text; the switch shows the
 * current text beside it.
 */
public class FormElementSwitchViewHolder extends BaseViewHolder
    implements CompoundButton.OnCheckedChangeListener {

  private final TextView mTitle;
  private final Switch mSwitch;
  private final ReloadListener mReloadListener;
  private int mPosition;
  private FormElementSwitch mElement;

  public FormElementSwitchViewHolder(View v, Context context, ReloadListener reloadListener) {
    super(v);
    mTitle = v.findViewById(R.id.formElementTitle);
    mSwitch = v.findViewById(R.id.formElementSwitch);
    mReloadListener = reloadListener;
  }

  @Override
  public void bind(int position, BaseFormElement formElement, Context context) {
    mPosition = position;
    mElement = (FormElementSwitch) formElement;
    mTitle.setText(mElement.getTitle());
    mSwitch.setText(mElement.getValue());
    // Setting the state while binding is not a user change, so the listener is off meanwhile.
    mSwitch.setOnCheckedChangeListener(null);
    mSwitch.setChecked(mElement.getValue().equals(mElement.getPositiveText()));
    mSwitch.setOnCheckedChangeListener(this);
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    FormAdapter.ResetFocus();
    mReloadListener.updateValue(mPosition,
        isChecked ? mElement.getPositiveText() : mElement.getNegativeText());
  }
}
