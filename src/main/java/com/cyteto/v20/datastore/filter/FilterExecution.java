package com.cyteto.v20.datastore.filter;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Value;

/**
 * The query of a filter, built from the inputs of its components. Empty inputs leave a
 * component out, so an execution without inputs finds all documents of the type.
 */
public class FilterExecution {

  private final Query query;


  public FilterExecution( String documentType ) {
    this.query = Query.create( documentType );
  }


  private static boolean isEmpty( Value value ) {
    return value == null || value.isNull() || value.stringValue().trim().isEmpty();
  }


  /**
   * Both bounds are included; either may be empty.
   */
  public void setRange( FilterComponent component, Value lo, Value hi ) {
    if ( ! isEmpty( lo ) ) {
      query.add( component.getPath(), ">=", lo );
    }
    if ( ! isEmpty( hi ) ) {
      query.add( component.getPath(), "<=", hi );
    }
  }


  public void setLike( FilterComponent component, Value value ) {
    if ( ! isEmpty( value ) ) {
      query.add( component.getPath(), "~", value );
    }
  }


  public void setEqual( FilterComponent component, Value value ) {
    if ( ! isEmpty( value ) ) {
      query.add( component.getPath(), "=", value );
    }
  }


  /**
   * The field must equal one of the selected values.
   */
  public void setSelection( FilterComponent component, Value value ) {
    if ( ! isEmpty( value ) ) {
      query.add( component.getPath(), "contains", value );
    }
  }


  public Query getQuery() {
    return query;
  }

}
