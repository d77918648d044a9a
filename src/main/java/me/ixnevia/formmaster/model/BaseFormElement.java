package me.ixnevia.formmaster.model;

/**
 * One row of a form. The type selects the row's view holder in FormAdapter; the tag is the caller's
 * own id for the row. Text types and the toggle flag use this class directly.
 */
public class BaseFormElement {

  public static final int TYPE_HEADER = 0;
  public static final int TYPE_EDITTEXT_TEXT_SINGLELINE = 1;
  public static final int TYPE_EDITTEXT_TEXT_MULTILINE = 2;
  public static final int TYPE_EDITTEXT_NUMBER = 3;
  public static final int TYPE_EDITTEXT_EMAIL = 4;
  public static final int TYPE_EDITTEXT_PHONE = 5;
  public static final int TYPE_EDITTEXT_PASSWORD = 6;
  public static final int TYPE_PICKER_DATE = 7;
  public static final int TYPE_PICKER_TIME = 8;
  public static final int TYPE_PICKER_SINGLE = 9;
  public static final int TYPE_PICKER_MULTI = 10;
  public static final int TYPE_SWITCH = 11;
  /** Value "1" when checked, "0" otherwise. */
  public static final int TYPE_TOGGLE_FLAG = 12;

  private final int mType;
  private int mTag;
  private String mTitle = "";
  private String mValue = "";

  public BaseFormElement(int type) {
    mType = type;
  }

  public int getType() {
    return mType;
  }

  public int getTag() {
    return mTag;
  }

  public BaseFormElement setTag(int tag) {
    mTag = tag;
    return this;
  }

  public String getTitle() {
    return mTitle;
  }

  public BaseFormElement setTitle(String title) {
    mTitle = title == null ? "" : title;
    return this;
  }

  public String getValue() {
    return mValue;
  }

  public BaseFormElement setValue(String value) {
    mValue = value == null ? "" : value;
    return this;
  }
}
