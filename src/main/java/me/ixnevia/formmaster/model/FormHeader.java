package me.ixnevia.formmaster.model;

/**
 * A section title; it has no value to edit.
 */
public class FormHeader extends BaseFormElement {

  public FormHeader(String title) {
    super(TYPE_HEADER);
    setTitle(title);
  }
}
