/*
 * Turns a live Document into a plain record of a type name, document-level properties and an
 * ordered map of fields. Each field carries its own properties and either a string value or a list
 * of typed collection entries. fromDocument fills the record from a Document. It writes only
 * properties that differ from the document's template, so the result holds what the document adds
 * to or overrides in that template.
 */
package com.cyteto.v20.document.serializable;

import com.cyteto.v20.J;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.util.DocumentUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Equivalent to a Document, but without type constraints.
 * 
 * @see Document
 */
public class SerializableDocument {


  private String type;
  /**
   * Document-level properties, filled through addProperty.
   */
  private Properties documentProperties = new Properties();
  /**
   * Keyed by field name. LinkedHashMap keeps fields in the order their names were first added; a
   * repeated name replaces the Field but keeps its first position.
   */
  private Map<String, Field> fields = new LinkedHashMap<String, Field>();



  public SerializableDocument( String type ) {

    setType( type );
  }


  public Properties getProperties() {

    return documentProperties;
  }


  public void addField( Field field ) {

    fields.put( field.getName(), field );
  }


  public String getType() {

    return type;
  }


  public void setType( String type ) {

    this.type = type;
  }



  /**
   * Walks the document's fields in index order. useLinkCaption matters only for document-link
   * fields: when it is true and DocumentUtils allows it for the link, the link caption is stored
   * as the field's ___cap property.
   */
  public static SerializableDocument fromDocument( Document document, boolean useLinkCaption ) {

    SerializableDocument result = new SerializableDocument( document.getType() );

    Application application = document.getApplication();
    DocumentTemplate template = document.getTemplate();

    // Detect dynamic templates
    if( template != null && template instanceof DocumentBasedTemplate &&
        J.equal( ((DocumentBasedTemplate)template).getDocumentLink(), document.createDocumentLink() ) ) {

      // With the template dropped, nothing is compared against a template built from this same
      // document, so every property is written out.
      template = null;
    }

    Map<String, Value> properties = document.getProperties();

    if( properties != null ) {

      for( String name: properties.keySet() ) {

        Value value = properties.get( name );
        Value templateValue = template == null ? null : template.getProperty( name );

        // Skip properties already defined equally by the template

        if( templateValue != null && templateValue.equals( value ) ) {

          continue;
        }

        result.addProperty( new Property( name, value.stringValue() ) );
      }

      // Access rights are written only inside this block, that is only when the document returned
      // a property map.
      IndividualAccessRights accessRights = document.getAccessRights();
      if( accessRights != null ) {

        String name = "AccessRights";

        result.addProperty( new Property( name, accessRights.format() ) );
      }
    }

    for( int index = 0; index < document.size(); index++ ) {

      String fieldName = document.getName( index );
      Field field = new Field( fieldName );
      result.addField( field );

      // Type code of the field's value; it fills the Type property and selects collection, link or
      // plain handling.
      byte type = document.getValue( index ).getType();
      
      // Only key fields get IsKey; other fields carry no IsKey property at all.
      if (document.isKey( index )) {
        
        field.addProperty( new Property( "IsKey", "1" ));
      }

      field.addProperty( new Property( "Type", Value.typeName( type ) ) );

      properties = document.getProperties( index );
      if( properties != null ) {

        DocumentField templateField = template == null ? null : template.getField( fieldName );

        for( String name: properties.keySet() ) {

          Value value = properties.get( name );
          // A property missing from the template field, or missing the whole template field, is
          // always written.
          Value templateValue = templateField == null ? null : templateField.getProperty( name );

          // Skip properties already defined equally by the template field

          if( templateValue != null && templateValue.equals( value ) ) {

            continue;
          }

          field.addProperty( new Property( name, value.stringValue() ) );
        }
      }

      // Value types: 7 = collection, 8 = document link
      
      if( type == 7 ) {

        // A collection field gets one entry per element, each with its own type name and string
        // form, and no field value of its own; a null collection yields no entries.
        ValueList collection = document.collectionValue( index );

        for( int v = 0; collection != null && v < collection.size(); v++ ) {

          com.cyteto.v20.document.Value value = collection.get( v );
          String entryType = Value.typeName( value.getType() );
          String entryValue = value.stringValue();

          field.addCollectionEntry( new CollectionEntry( entryType, entryValue ) );
        }
      }
      else {

        // Link fields also keep their string value here; the caption below is added on top of it.
        field.setValue( document.stringValue( index ) );

        if( type == 8 ) {

          DocumentLink link = document.documentLinkValue( index );

          if( link != null && useLinkCaption && DocumentUtils.storeLinkCaptionInXML( application, link ) ) {

            // A caption already held by the link is used first; the application is asked only when
            // that is null and an application exists.
            String caption = link.checkCaption();

            if( caption == null && application != null ) {

              caption = application.getCaption( link );
            }

            if( caption != null ) {

              field.addProperty( new Property( "___cap", caption ) );
            }
          }
        }
      }
    }

    return result;
  }


  public void addProperty( Property property ) {

    documentProperties.add( property );
  }


  public Collection<Field> getFields() {

    return fields.values();
  }


  public Field getField( String name ) {

    return fields.get( name );
  }


}
