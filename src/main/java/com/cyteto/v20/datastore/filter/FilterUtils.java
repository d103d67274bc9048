package com.cyteto.v20.datastore.filter;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.util.Iterator;

/**
 * Which fields of a template are filters.
 */
public class FilterUtils {

  /**
   * A field is a filter when its Filter property is set, or when it names its FilterType.
   */
  public static boolean isFilter( DocumentField field ) {
    Value filter = field.getProperty( "Filter" );
    if ( filter != null && ! filter.isNull() && filter.booleanValue() ) {
      return true;
    }
    Value filterType = field.getProperty( "FilterType" );
    return filterType != null && ! filterType.isNull();
  }


  /**
   * True if the template has a filter field or a link field with linked filters.
   */
  public static boolean containsFilters( DocumentTemplate template ) {
    Iterator<String> names = template.getNames();
    while ( names.hasNext() ) {
      DocumentField field = template.getField( names.next() );
      if ( field != null && ( isFilter( field ) || ! field.getLinkedFilters().isEmpty() ) ) {
        return true;
      }
    }
    return false;
  }

}
