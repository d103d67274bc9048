/*
 * Builds the filter inputs of one template once, in the constructor. Own filter fields become
 * components while the template's names are scanned; each link field that names linked filters and
 * an allowed type adds components for those fields of the linked type's template. Linked
 * components are appended after the scan, and executions start from an empty query on the
 * template's type.
 */
package com.cyteto.v20.datastore.filter.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.filter.FilterComponent;
import com.cyteto.v20.datastore.filter.FilterDefinition;
import com.cyteto.v20.datastore.filter.FilterExecution;
import com.cyteto.v20.datastore.filter.FilterUtils;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Filter of a template: its filter fields, followed by the fields that its link fields name as
 * LinkedFilters, taken from the template of the linked type.
 */
public class StandardFilterDefinition implements FilterDefinition {

  private final DocumentTemplate template;
  private final List<FilterComponent> components = new ArrayList<FilterComponent>();


  public StandardFilterDefinition( Application application, DocumentTemplate template ) {

    this.template = template;

    // Held apart so that every own field precedes every linked one, whatever order the template
    // lists them in.
    List<FilterComponent> linked = new ArrayList<FilterComponent>();
    Iterator<String> names = template.getNames();
    while ( names.hasNext() ) {
      DocumentField field = template.getField( names.next() );
      if ( field == null ) {
        continue;
      }
      if ( FilterUtils.isFilter( field ) ) {
        components.add( new FilterComponent( field, null ) );
      }
      List<String> linkedFilters = field.getLinkedFilters();
      String linkedType = field.getAllowedDocumentType();
      // Nothing is added for a link field without an allowed type, or when its linked template or
      // a named field is not found.
      if ( ! linkedFilters.isEmpty() && linkedType != null ) {
        DocumentTemplate linkedTemplate = application.getTemplate( linkedType );
        if ( linkedTemplate != null ) {
          for ( String name : linkedFilters ) {
            DocumentField linkedField = linkedTemplate.getField( name );
            if ( linkedField != null ) {
              linked.add( new FilterComponent( linkedField, field ) );
            }
          }
        }
      }
    }
    components.addAll( linked );

  }


  @Override
  public List<FilterComponent> getComponents() {
    // The internal list itself is returned, so changes by a caller alter this definition.
    return components;
  }


  @Override
  public FilterExecution createExecution( Application application ) {
    return new FilterExecution( template.getType() );
  }

}
