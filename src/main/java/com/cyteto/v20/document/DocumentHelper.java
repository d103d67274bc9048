package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Purpose of this class is to create a Document object from a list of flat
 * parameter-value-strings. 
 * First line contains DocumentType (name of template) and perhaps other
 * document properties as name-value-pairs.
 * The other lines contain field name-value pairs for each field in the document.
 * For each field one can specify a property IsKey, and each field can have other
 * properties as parameter.
 */
public class DocumentHelper {

  
  /**
   * One Parameters object per put() call, in order; the first entry is the header line for
   * getDocument().
   */
  private List<Parameters> parameters = new ArrayList<Parameters>();
  
  
  public DocumentHelper() {
  }
  
  
  public void put( String line ) {
    parameters.add( new Parameters( line ) );
  }
  
  
  /**
   * With no lines put, the document is returned without a type and with no fields.
   */
  public Document getDocument( Application application ) throws DuplicateValueException {
    Document document = new Document( application );

    for ( int i = 0; i < parameters.size(); i++ ) {
      Parameters line = parameters.get( i );
      // The header line must name the template in DocumentType; every other pair on it becomes a
      // document property.
      if ( i == 0 ) {
        
        String documentType = line.getValue( "DocumentType" );
        if ( documentType == null ) {
          // A missing DocumentType fails here, before any properties are set.
          throw new NullPointerException( "Parameter 'DocumentType' missing in first line" );
        }
        document.setType( documentType );
        
        for ( int p = 0; p < line.size(); p++ ) {
          
          String name = line.getName( p );
          String value = line.getValue( p );
          
          if ( !name.equals( "DocumentType" ) ) {
            document.setProperty( name, Value.create( value ) );
          }
        }
      }
      else {
        
        // Defaults when absent: Type 0, IsKey false, IsPersistent true.
        byte type = line.has( "Type" ) ? Value.type( line.getValue( "Type" ) ) : 0;
        boolean isKey = line.has( "IsKey" ) ? Value.toBoolean( line.getValue( "IsKey" ) ) : false;
        boolean isPersistent = line.has( "IsPersistent" ) ? Value.toBoolean( line.getValue( "IsPersistent" ) ) : true;

        String fieldName = line.getValue( "FieldName" );
        if ( fieldName == null ) {
          throw new NullPointerException( "Parameter 'FieldName' missing in line " + ( i + 1 ) );
        }
        
        String fieldValue = line.getValue( "FieldValue" );
        
        // Without FieldValue the field is added with Value.create(type) instead of a value parsed
        // from text.
        if ( fieldValue == null ) {
          document.addValue( fieldName, Value.create( type ), isKey, isPersistent );
        }
        else {
          document.addValue( fieldName, new Value( fieldValue, type ), isKey, isPersistent );
        }
        
        for ( int p = 0; p < line.size(); p++ ) {
          
          String name = line.getName( p );
          
          // Names listed here are consumed above. IsPersistent is not listed, so it is also stored
          // as a field property.
          if ( 
            !name.equals( "FieldName" ) 
            && !name.equals( "Type" ) 
            && !name.equals( "IsKey" ) 
            && !name.equals( "FieldValue" )
            ) {
            String value = line.getValue( p );
            document.setProperty( fieldName, name, Value.create( value ) );
          }
        }
      }
    }

    // Set after all fields and properties are added, so this is the state the caller receives.
    document.setChangeState( ChangeState.New );
    
    return document;
  }
  
  
  
  /**
   * Sets the field values given as name-value-pairs. Throws
   * an exception if a field does not exist in the document.
   */
  public static void setValues( Document document, String values ) {
    Parameters parameters = new Parameters( values );
    for ( int p = 0; p < parameters.size(); p++ ) {
      String name = parameters.getName( p );
      String value = parameters.getValue( p );

      // Pairs before the unknown field have already been set when this throws; nothing is rolled
      // back.
      if ( !document.hasValue( name ) ) {
        throw new NullPointerException( "Field '" + name + "' does not exist in document " + document.debug() );
      }

      // The new text is parsed with the existing field's type, so the field keeps its type.
      document.setValue( name, new Value( value, document.getValue( name ).getType() ) );
    }
  }
  
}
