/*
 * Feeds a RecyclerView from a list of form elements, picking a layout and view holder from each
 * element's type. Holders report edits back through the two updateValue methods, which write the
 * element, redraw the whole list and then tell the value-change listener. The most recently built
 * adapter sits in a static field, so ResetFocus can drop the view stored by setFocused without
 * holding a reference to the adapter.
 */
package me.ixnevia.formmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.ixnevia.formmaster.R;
import me.ixnevia.formmaster.listener.FormItemEditTextChangeFocusListner;
import me.ixnevia.formmaster.listener.FormItemEditTextListener;
import me.ixnevia.formmaster.listener.OnFormElementValueChangedListener;
import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementPickerMulti;
import me.ixnevia.formmaster.viewholder.BaseViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementHeader;
import me.ixnevia.formmaster.viewholder.FormElementPickerDateViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementPickerMultiViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementPickerSingleViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementPickerTimeViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementSwitchViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementTextEmailViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementTextMultiLineViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementTextNumberViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementTextPasswordViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementTextPhoneViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementTextSingleLineViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementToggleFlagViewHolder;

public class FormAdapter extends RecyclerView.Adapter<BaseViewHolder>
        implements ReloadListener {

  /**
   * addElements swaps in the caller's own list, so later changes made to that list show up here.
   */
  private List<BaseFormElement> mDataset;
  private Context mContext;
  private OnFormElementValueChangedListener mListener;

  /**
   * Each constructor call overwrites this, so it is null until the first adapter is built and then
   * points at the newest one.
   */
  private static FormAdapter instance = null;
  private View mFocused = null;

  /**
   * Does nothing if no adapter exists or nothing is stored; otherwise it clears focus on the
   * stored view and forgets it, so a second call is a no-op.
   */
  public static void ResetFocus() {

    if (instance == null) return;

    if (instance.getFocused() != null) {
      instance.getFocused().clearFocus();
      instance.setFocused(null);
    }

  }

  public static FormAdapter GetInstance() {
    return instance;
  }

  public FormAdapter(Context context,OnFormElementValueChangedListener listener) {

    instance = this;

    mContext = context;
    mListener = listener;

    // Starts empty, so addElement and getItemCount work before addElements is ever called.
    mDataset = new ArrayList<>();

  }



  public Context getContext() {
    return mContext;
  }


  /**
   * Replaces the whole list rather than appending, and every row is rebound.
   */
  public void addElements(@NonNull List<BaseFormElement> elementList) {
    mDataset = elementList;
    notifyDataSetChanged();
  }


  public void addElement(@NonNull BaseFormElement element) {
    // Appends to whichever list is current, including one handed in through addElements.
    mDataset.add(element);
    notifyDataSetChanged();
  }


  /**
   * The index must be from 0 to size-1, or the list's get throws; unlike updateValue, the
   * value-change listener is not called.
   */
  public void setValueAtIndex(int index,@NonNull String value) {
    mDataset.get(index).setValue(value);
    notifyDataSetChanged();
  }


  /**
   * Only the first element with a matching tag is changed; with no match nothing changes, but the
   * list is still redrawn, and the listener is never called.
   */
  public void setValueAtTag(int tag,@NonNull String value) {
    for (BaseFormElement element : mDataset) {
      if (element.getTag() == tag) {
        element.setValue(value);
        break;
      }
    }
    notifyDataSetChanged();
  }


  public void setFocused(View _focused) {
    mFocused = _focused;
  }

  public View getFocused() {
    return mFocused;
  }


  @NonNull
  public BaseFormElement getValueAtIndex(int index) {
    return mDataset.get(index);
  }


  /**
   * Returns the first element whose tag matches, or null when none does.
   */
  @Nullable
  public BaseFormElement getValueAtTag(int tag) {
    for (BaseFormElement element : mDataset) {
      if (element.getTag() == tag) {
        return element;
      }
    }
    return null;
  }


  @NonNull
  public List<BaseFormElement> getDataset() {
    return mDataset;
  }


  @Nullable
  public OnFormElementValueChangedListener getValueChangeListener() {
    return mListener;
  }


  @Override
  public int getItemCount() {
    return mDataset.size();
  }

  /**
   * The element's type constant doubles as the view type that onCreateViewHolder switches on.
   */
  @Override
  public int getItemViewType(int position) {
    return mDataset.get(position).getType();
  }


  /**
   * Text-entry types get a focus-change listener and no text listener; the date, time, single,
   * multi and switch holders get the context and this adapter as their reload target; the toggle
   * flag gets only the adapter. Any unknown type falls back to a single-line text holder with a
   * text listener and no focus listener, which is the only case where FormItemEditTextListener is
   * used.
   */
  @Override
  public BaseViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {

    BaseViewHolder holder;
    View view;
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());

    switch (viewType) {

      case BaseFormElement.TYPE_HEADER: {

        // The RecyclerView attaches the row itself, so the view is inflated without attaching it
        // to the parent.
        view = inflater.inflate(R.layout.form_element_header,parent,false);
        holder = new FormElementHeader(view);
        break;

      }

      case BaseFormElement.TYPE_EDITTEXT_TEXT_SINGLELINE: {

        view = inflater.inflate(R.layout.form_element,parent,false);
        holder = new FormElementTextSingleLineViewHolder(view,null,new FormItemEditTextChangeFocusListner(this));
        break;

      }

      case BaseFormElement.TYPE_EDITTEXT_TEXT_MULTILINE: {

        view = inflater.inflate(R.layout.form_element,parent,false);
        holder = new FormElementTextMultiLineViewHolder(view,null,new FormItemEditTextChangeFocusListner(this));
        break;

      }

      case BaseFormElement.TYPE_EDITTEXT_NUMBER: {

        view = inflater.inflate(R.layout.form_element,parent,false);
        holder = new FormElementTextNumberViewHolder(view,null,new FormItemEditTextChangeFocusListner(this));
        break;

      }

      case BaseFormElement.TYPE_EDITTEXT_EMAIL: {

        view = inflater.inflate(R.layout.form_element,parent,false);
        holder = new FormElementTextEmailViewHolder(view,null,new FormItemEditTextChangeFocusListner(this));
        break;

      }

      case BaseFormElement.TYPE_EDITTEXT_PHONE: {

        view = inflater.inflate(R.layout.form_element,parent,false);
        holder = new FormElementTextPhoneViewHolder(view,null,new FormItemEditTextChangeFocusListner(this));
        break;

      }

      case BaseFormElement.TYPE_EDITTEXT_PASSWORD: {

        view = inflater.inflate(R.layout.form_element,parent,false);
        holder = new FormElementTextPasswordViewHolder(view,null,new FormItemEditTextChangeFocusListner(this));
        break;

      }

      case BaseFormElement.TYPE_PICKER_DATE: {

        view = inflater.inflate(R.layout.form_element,parent,false);
        holder = new FormElementPickerDateViewHolder(view,mContext,this);
        break;

      }

      case BaseFormElement.TYPE_PICKER_TIME: {

        view = inflater.inflate(R.layout.form_element,parent,false);
        holder = new FormElementPickerTimeViewHolder(view,mContext,this);
        break;

      }

      case BaseFormElement.TYPE_PICKER_SINGLE: {

        view = inflater.inflate(R.layout.form_element,parent,false);
        holder = new FormElementPickerSingleViewHolder(view,mContext,this);
        break;

      }

      case BaseFormElement.TYPE_PICKER_MULTI: {

        view = inflater.inflate(R.layout.form_element,parent,false);
        holder = new FormElementPickerMultiViewHolder(view,mContext,this);
        break;

      }

      case BaseFormElement.TYPE_SWITCH: {

        view = inflater.inflate(R.layout.form_element_switch,parent,false);
        holder = new FormElementSwitchViewHolder(view,mContext,this);
        break;

      }

      case BaseFormElement.TYPE_TOGGLE_FLAG: {

        view = inflater.inflate(R.layout.form_element_toggle_flag,parent,false);
        holder = new FormElementToggleFlagViewHolder(view,this);
        break;

      }

      default: {

        view = inflater.inflate(R.layout.form_element,parent,false);
        holder = new FormElementTextSingleLineViewHolder(view,new FormItemEditTextListener(this),null);
        break;

      }

    }

    return holder;

  }


  @Override
  public void onBindViewHolder(BaseViewHolder holder,int position) {
    // Holders and their listeners are reused for different rows, so each listener's position is
    // refreshed before binding; otherwise an edit would be written to the row the holder showed
    // before.
    if(holder.getListener()!=null) {
      holder.getListener().updatePosition(holder.getAdapterPosition());
    }
    if(holder.getFocusListner()!=null) {
      holder.getFocusListner().updatePosition(holder.getAdapterPosition());
    }
    holder.bind(position,mDataset.get(position),mContext);
  }


  /**
   * The position comes from a holder's listener; the value is stored, all rows are redrawn, and
   * then the listener receives the updated element.
   */
  @Override
  public void updateValue(int position,String value) {

    mDataset.get(position).setValue(value);
    notifyDataSetChanged();
    if(mListener!=null) {
      mListener.onValueChanged(mDataset.get(position));
    }

  }


  /**
   * For multi-select pickers: besides the shown value, it stores the chosen options. The cast
   * means the element at this position must be a FormElementPickerMulti, or a ClassCastException
   * is thrown.
   */
  @Override
  public void updateValue(int position,String value,List<String> data) {

    mDataset.get(position).setValue(value);
    ((FormElementPickerMulti)mDataset.get(position)).setOptionsSelected(data);
    notifyDataSetChanged();
    if(mListener!=null) {
      mListener.onValueChanged(mDataset.get(position));
    }
  }
}
