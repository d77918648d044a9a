package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import me.ixnevia.formmaster.listener.FormItemEditTextChangeFocusListner;
import me.ixnevia.formmaster.listener.FormItemEditTextListener;
import me.ixnevia.formmaster.model.BaseFormElement;

/**
 * A form row. Text rows return their listeners so FormAdapter can move them to the bound position;
 * other rows have none.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

  public BaseViewHolder(View itemView) {
    super(itemView);
  }

  public FormItemEditTextListener getListener() {
    return null;
  }

  public FormItemEditTextChangeFocusListner getFocusListner() {
    return null;
  }

  /** Shows formElement, the element at position, in this row. */
  public abstract void bind(int position, BaseFormElement formElement, Context context);
}
