package com.cyteto.v20.datastore.filter;

import com.cyteto.v20.document.template.DocumentField;

/**
 * One input of a filter: a field of the filtered type, or of a document linked by one of its
 * fields (a linked filter).
 */
public class FilterComponent {

  private final DocumentField field;
  private final DocumentField linkField;


  /**
   * @param field The filtered field.
   * @param linkField The link field of the filtered type that leads to the field's document, or
   *        null if the field belongs to the filtered type itself.
   */
  public FilterComponent( DocumentField field, DocumentField linkField ) {
    this.field = field;
    this.linkField = linkField;
  }


  public DocumentField getField() {
    return field;
  }


  public FilterComponentType getType() {
    return field.getFilterType();
  }


  public boolean isLinkedFilter() {
    return linkField != null;
  }


  public DocumentField getLinkField() {
    return linkField;
  }


  /**
   * The field path as queries name it: "link.field" for linked filters.
   */
  String getPath() {
    return isLinkedFilter() ? linkField.getName() + "." + field.getName() : field.getName();
  }

}
