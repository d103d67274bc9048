/*
 * Delegates ID generation to a class named at run time. The constructor separates the class name
 * from optional key=value parameters. The first saveID or generateID call loads and instantiates
 * that class, hands it the parameters and keeps the instance for later calls. If loading fails,
 * the error is logged and an ErrorAutoNumber takes its place, so the field receives an error
 * message instead of an ID.
 */
package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.J;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;

import java.util.HashMap;
import java.util.Map;

/**
 Execute Java code to generate an ID.
 */
public class JavaAutoNumber extends AutoNumber {

  private final String className;
  private final String fullName;
  private AutoNumberImplementation autoNumberImplementation;
  private final Map<String, String> extraParams = new HashMap<String, String>();


  /**
   * A '?' at index 0 does not count, so such a string is taken whole as the class name. Any token
   * from J.tokenize that has no '=' is skipped.
   */
  public JavaAutoNumber( String classNameAndParameters ) {
    fullName = classNameAndParameters;
    if ( classNameAndParameters.indexOf( '?' ) > 0 ) {
      className = J.beforeFirst( classNameAndParameters, "?" );
      String parameterString = J.afterFirst( classNameAndParameters, "?" );
      for ( String token : J.tokenize( parameterString, "&" ) ) {
        if ( token.indexOf( '=' ) != -1 ) {
          extraParams.put( J.beforeFirst( token, "=" ), J.afterFirst( token, "=" ) );
        }
      }
    } else {
      className = classNameAndParameters;
    }
  }


  @Override
  public String getName() {
    return fullName;
  }


  @Override
  public void saveID( Document document, String field ) throws DatastoreException, ApplicationException {
    getImplamentation().saveID( document, field );
  }


  /**
   * Only the document and the field reach the implementation; generateNext, lastNumber and
   * increaseAuto are not passed on.
   */
  @Override
  public void generateID( Document document, String field, boolean generateNext, String lastNumber,
                          boolean increaseAuto ) throws NumberExceededException, DatastoreException {
    getImplamentation().generateID( document, field );
  }


  private AutoNumberImplementation getImplamentation() {
    if ( autoNumberImplementation == null ) {
      try {
        // Needs a public no-argument constructor. A missing class, a failing constructor or a
        // class that is not an AutoNumberImplementation all end in the catch below.
        autoNumberImplementation = (AutoNumberImplementation)Class.forName( className ).newInstance();
        autoNumberImplementation.setInitParameters( extraParams );
      } catch ( Exception ex ) {
        application.log( ex );
        autoNumberImplementation = new ErrorAutoNumber( ex.toString() );
      }
    }
    return autoNumberImplementation;
  }

  /**
   * A number generator that writes the reason for the error into the field.
   */
  static class ErrorAutoNumber implements AutoNumberImplementation {

    private final String message;


    public ErrorAutoNumber( String message ) {
      this.message = "Error in auto number: " + message;
    }

    public void setInitParameters( Map<String, String> extraParams ) {
    }

    public void generateID( Document document, String field ) {
      document.set( field, message );
    }

    public void saveID( Document doc, String fieldName ) {
    }
  }
}
