/*
 * Exposes a document's fields as a dynamic bean so bean-copying utilities can read and write them.
 * Bean property names map to document field names by upper-casing the first letter. Every plain
 * read or write first checks that the dynamic class declares the property and, when an access
 * control is present, that the field may be accessed. Values convert by field type: links become
 * strings and are parsed back, value lists become string lists, and date, date-time and time
 * strings are parsed with fixed patterns. All other values go through ValueUtils; indexed access
 * works on collection fields, and mapped access always throws.
 */
package com.cyteto.v20.bean;

import com.cyteto.bsm.api.rest.RestException;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.bean.converter.JsonArrayConverter;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.PrimaryKeyFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.document.util.ValueUtils;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;

public class DocumentBean implements DynaBean {
    
    /**
     * Built on first use from the document's template unless a prebuilt class is passed in. Both
     * property existence checks and read target types come from it.
     */
    private DynaClass dynaClass;
    
    private Document document;
    
    private BeanAccessControl beanControl;
    
    /**
     * Used only when this bean builds its own dynamic class; it is ignored when a class is
     * supplied.
     */
    private MappingExceptions mappingExceptions;

    /**
     * These patterns are used only by set, for string values of date, date-time and time fields.
     * Reads return converted objects instead.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
    
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );

    private SimpleDateFormat timeFormat = new SimpleDateFormat( "HH:mm" );
    

    /**
     * Starts with no dynamic class; getDynaClass builds one from the document when first needed.
     */
    public DocumentBean( Document document, BeanAccessControl beanControl ) {
        this( document, beanControl, null );
    }
    
    public DocumentBean( Document document, BeanAccessControl beanControl,
            MappingExceptions mappingExceptions ) {
        this.document = document;
        this.beanControl = beanControl;
        this.mappingExceptions = mappingExceptions;
    }

    
    /**
     * Rejects a class built for another document type: a class for type Order with a document of
     * type Invoice throws IllegalArgumentException. mappingExceptions stays null on this path.
     */
    public DocumentBean( Document document, DocumentTemplateDynaClass dynaClass, BeanAccessControl beanControl ) {
        this( document, beanControl );
        if( !dynaClass.getDocumentType().equals( document.getType() ) ) {
            throw new IllegalArgumentException( "Wrong document type. "
                    + "Expected: " + dynaClass.getDocumentType() 
                    + " but found: " + document.getType() );
        }
        this.dynaClass = dynaClass;
    }
        
    public BeanAccessControl getAccessControl() {
        return beanControl;
    }
    
    public void setAccessControl( BeanAccessControl beanControl ) {
        this.beanControl = beanControl;
    }
    
    /**
     * Mapped properties are unsupported; contains, get, remove and set with a key all throw.
     */
    @Override
    public boolean contains( String arg0, String arg1 ) {
        throw new RuntimeException( "No support for mapped values" );
    }
    
    @Override
    public Object get( String name ) {
    	// This name is reserved for writing a map of extra fields, so reading it always gives
    	// null.
    	if( name.equals( "bsmExtraFields" ) ) {
    		return null;
    	}
        // Unknown properties and refused reads both yield null. A refused read throws only when
        // the access control asks to raise problems.
        if( !Beans.has( this, name ) ) {
            return null;
        }
        if( !accessAllowed( name, false ) ) {
            return null;
        }
        String fieldName = bean2document( name );
        
        // "<field>_caption" yields the display value of a link field
        if( fieldName.endsWith( "_caption" ) && !document.has( fieldName ) ) {
        	// Example: property customer_caption maps to field Customer_caption. When the document
        	// lacks that field but has Customer, a link field returns its display text and a value
        	// list returns one display text per entry.
        	fieldName = J.beforeLast( fieldName, "_caption" );
        	if( document.has( fieldName ) ) {
            	Application application = document.getApplication();
        		if( document.getType( fieldName ) == 8 ) { // document link
                	return document.getDisplayValue( document.getIndex( fieldName ) ) .toString( application );
        		} else if( document.getType( fieldName ) == 7 ) { // value list
        			List<String> captions = new ArrayList<>();
                	int fieldIndex = document.getIndex( fieldName );
        			// Each entry's display value is resolved against the field's index, so
        			// captions follow entry order.
        			for( Value value : document.collectionValue( fieldName ) ) {
        				captions.add( document.getDisplayValue( fieldIndex, value ).toString( application ) );
        			}
        			return captions;
        		}
        	}
        }        
        
        // fieldName may now be the stripped base name, for example when the base field is neither
        // a link nor a list; the base field's value is then returned.
        Value value = document.get( fieldName );
        try {
            if( value.getType() == 8 ) { // document link
                if( value.isNull() ) {
                    return null;
                }
                DocumentLink link = value.documentLinkValue();
                DocumentField field = document.getField( fieldName );
                // A field with an unspecified link type returns the full link string, which set
                // can parse back. A typed field returns the bare key, or the link id when the key
                // has several parts.
                if( field.getUnspecifiedLinkType() ) {
                    return link.toString();
                } else {
                    if( link.getKeyCount() > 1 ) {
                        return link.getId() + "";
                    } else {
                        return link.getKey( 0 );    
                    }                    
                }
            } else if( value.getType() == 7 ) { // value list
                DocumentField field = document.getField( fieldName );
                boolean unspecifiedLinkType = field.getUnspecifiedLinkType();
                List<String> list = new ArrayList<String>();
                // Null link entries are skipped, so the list can be shorter than the collection.
                // Non-link entries are turned into strings.
                for( Value entry : value.collectionValue() ) {
                    if( entry.getType() == 8 ) {
                        DocumentLink link = entry.documentLinkValue();
                        if( link == null ) {
                            continue;
                        }
                        if( unspecifiedLinkType ) {
                            list.add( link.toString() );
                        } else if( link.getKeyCount() > 1 ) {
                            list.add( link.getId() + "" );
                        } else {
                            list.add( link.getKey( 0 ) );
                        }
                    } else {
                        list.add( entry + "" );
                    }
                }
                return list;
            } else {
                if( value.isNull() ) {
                    return null;
                }
                // Other types convert to the Java type the dynamic class declares for the bean
                // property, which is looked up under the original bean name.
                Class<?> targetType = getDynaClass().getDynaProperty( name ).getType();
                return ValueUtils.toObject( value, targetType );
            }
        } catch( UnsupportedValueTypeException ex ) {
            throw new RuntimeException( ex );
        }
    }
    
    /**
     * With no access control, everything is allowed. Otherwise a refusal either throws a
     * BeanAccessException with a localized reason or returns false, as raiseProblems decides. The
     * check is given the bean name, not the capitalised field name.
     */
    private boolean accessAllowed( String name, boolean forWrite ) {
        if( beanControl != null ) {
            if( forWrite ) {
                if( !beanControl.isWriteable( name ) ) {
                    if( beanControl.raiseProblems() ) {
                        throw new BeanAccessException( name, 
                                Phrase.cannotChangeReason( Loc.name( name ), 
                                        Phrase.noAccessTo( Loc.name( name ) ) ) );
                    } else {
                        return false;
                    }
                }
            } else {
                if( !beanControl.isReadable( name ) ) {
                    if( beanControl.raiseProblems() ) {
                        throw new BeanAccessException( name, 
                                Phrase.noAccessTo( Loc.name( name ) ) );
                        
                    } else {
                        return false;
                    }
                }
            }   
        }
        return true;
    }
    

    @Override
    public Object get( String name, int index ) {
        // Unlike get by name, this skips the dynamic class existence check. The index is passed to
        // the collection unchecked.
        if( !accessAllowed( name, false ) ) {
            return null;
        }
        name = bean2document( name );
        ValueList col = document.collectionValue( name );
        return col.get( index );
    }
    
    
    @Override
    public Object get( String arg0, String arg1 ) {
        throw new RuntimeException( "No support for mapped values" );
    }
    
    
    @Override
    public DynaClass getDynaClass() {
        // With no template, one is derived from the document's own fields, so beans also work on
        // documents without a template. The class is built once per bean.
        if( dynaClass == null ) {
            DocumentTemplate template = document.getTemplate();
            if( template == null ) {
                template = new DocumentBasedTemplate(
                        document, document.getDatastoreName(), false );
            }            
            dynaClass = new DocumentTemplateDynaClass( template, 
                    mappingExceptions );
        }
        return dynaClass;
    }
    
    @Override
    public void remove( String arg0, String arg1 ) {
        throw new RuntimeException( "No support for mapped values" );
    }    
    
    
    @Override
    public void set( String name, Object value ) {
        // The extra-fields name skips the existence check because no template declares it, but it
        // still passes the write access check. Unknown properties are ignored silently.
        if( !name.equals( "bsmExtraFields" ) && !Beans.has( this, name ) ) {
            return;
        }
        if( !accessAllowed( name, true ) ) {
            return;
        }
        name = bean2document( name );
        try {
        	// After capitalisation the reserved name reads BsmExtraFields. Each map entry is
        	// written back through set under its own name, so every entry gets the same existence
        	// and access checks.
        	if( name.equals( "BsmExtraFields" ) ) {
        		@SuppressWarnings( "unchecked" )
				Map<String,Object> extraFields = (Map<String,Object>) value;
        		for( Map.Entry<String,Object> entry : J.iterable( extraFields ) ) {
        			set( entry.getKey(), entry.getValue() );
        		}
        	} else if( value == null ) {
                // A null value stores a new Value built only from the field's type, replacing
                // whatever was there.
                document.set( name, new Value( document.getType( name ) ) );
            } else {
                DocumentField field = document.getField( name );
                String allowedDocumentType = field.getAllowedDocumentType();
                boolean unspecifiedLinkType = field.getUnspecifiedLinkType();
                String datastore = document.getDatastoreName();
                // Links arrive as strings. When the field names an allowed document type or leaves
                // the link type unspecified, the string is parsed and checked as a DocumentLink;
                // otherwise it is stored as given.
                if( field.getType() == 8 ) { // document link
                    String entry = (String) value;
                    if( J.notEmpty( allowedDocumentType ) || unspecifiedLinkType ) {
                        try {
                            DocumentLink link = getDocumentLink( datastore, 
                                    allowedDocumentType, entry, name );
                            document.setValue( name, link );
                        } catch( RestException ex ) {
                            throw new RuntimeException( ex );
                        }
                    } else {
                        document.setValue( name, entry );
                    }
                } else if( field.getType() == 7 ) { // value list
                    // JSON arrays are first converted to a List so the loop below can read them.
                    // Any other non-list value fails with a ClassCastException.
                    if( value instanceof JSONArray ) {
                    	JsonArrayConverter converter = new JsonArrayConverter( false );
                    	value = converter.convert( List.class, value );
                    }
                    @SuppressWarnings( "unchecked" )
                    List<String> list = (List<String>) value;
                    ValueList col = new ValueList();
                    // Entries are parsed like single links. A bad entry throws before setValue
                    // runs, so the field keeps its old collection.
                    for( String entry : list ) {
                        if( J.notEmpty( allowedDocumentType ) || unspecifiedLinkType ) {
                            try {
                                DocumentLink link = getDocumentLink( 
                                        datastore, allowedDocumentType, entry, name );
                                col.add( link );
                            } catch( RestException ex ) {
                                throw new RuntimeException( ex );
                            }
                        } else {
                            col.add( entry );
                        }
                    }
                    document.setValue( name, col );
                } else if( field.getType() == 4 && value instanceof String ) { // date
                    try {
                        Value value2 = new Value( (byte)4 );
                        if( ((String) value).trim().length() > 0 ) {
                            value2 = new Value( dateFormat.parse( (String) value ) );
                        }
                        document.setValue( name, value2 );
                    } catch( ParseException ex ) {
                        throw new RuntimeException( ex );
                    }
                } else if( field.getType() == 5 && value instanceof String ) { // date and time
                    try {
                        Value value2 = new Value( (byte)5 );
                        if( ((String) value).trim().length() > 0 ) {
                            value2 = new Value( dateTimeFormat.parse( (String) value ) );
                        }
                        document.setValue( name, value2 );
                    } catch( ParseException ex ) {
                        throw new RuntimeException( ex );
                    }
                } else if( field.getType() == 6 && value instanceof String ) { // time
                    try {
                        Value value2 = new Value( (byte)6 );
                        if( ((String) value).trim().length() > 0 ) {
                            value2 = new Value( timeFormat.parse( (String) value ) );
                        }
                        document.setValue( name, value2 );
                    } catch( ParseException ex ) {
                        throw new RuntimeException( ex );
                    }
                } else {
                    // Everything else, including dates passed as Date objects rather than strings,
                    // is converted by ValueUtils and stored with set instead of setValue.
                    Value v = ValueUtils.fromObject( value );
                    document.set( name, v );
                }
            }
        } catch( UnsupportedValueTypeException ex ) {
            throw new RuntimeException( ex );
        }
    }
    
    @Override
    public void set( String name, int index, Object value ) {
        // An index at or past the end appends instead. For example, index 5 on a two-entry list
        // adds a third entry, while a smaller index replaces that entry's value in place.
        if( !accessAllowed( name, true ) ) {
            return;
        }
        name = bean2document( name );
        try {
            Value v = ValueUtils.fromObject( value );
            ValueList col = document.collectionValue( name );
            if( col.size() <= index ) {
                col.add( v );
            } else {
                col.get( index ).setValue( v );
            }
        } catch( UnsupportedValueTypeException ex ) {
            throw new RuntimeException( ex );
        }
    }
    
    /**
     * For example, customer becomes Customer. An empty name throws StringIndexOutOfBoundsException
     * from charAt.
     */
    public static String bean2document( String name ) {
        return Character.toUpperCase( name.charAt( 0) ) + name.substring( 1 );
    }


    @Override
    public void set( String arg0, String arg1, Object arg2 ) {
        throw new RuntimeException( "No support for mapped values" );        
    }
    
    
    @Override
    public String toString() {
        return document.toString();
    }


    /**
     * A qualified type such as Sales.Order splits into datastore Sales and type Order. The value
     * is first parsed as a full link, which must match that datastore and type or a RestException
     * with INVALID_PARAMETERS is thrown. A value that is not a link is treated as a primary key of
     * the required type. With no required type, a malformed value yields null and a well-formed
     * link is returned unchecked.
     */
    private DocumentLink getDocumentLink( String datastore, 
            String documentType, String value, String field ) throws RestException {
        if( documentType != null ) {
            int index = documentType.indexOf( "." );
            if( index != -1 ) {
                datastore = documentType.substring( 0, index );
                documentType = documentType.substring( index + 1 );
            }
        }
        DocumentLink link = null;
        try {
            link = new DocumentLink( value );
            if( documentType != null
                    && ( !documentType.equals( link.getDocumentType() ) 
                            || !datastore.equals( link.getDatastore() ) ) ) {
                String type = documentType;
                // The error names the type qualified by its datastore unless the datastore is
                // Default.
                if( !datastore.equals( "Default" ) ) {
                    type = datastore + "." + documentType;
                }
                LocalizedString message = Loc.error( "Invalid document link '$0'", value );
                message.append( Loc.error(
                        "Field '$0' requires documents of type '$1'", field, type ) );
                throw new RestException( StatusCode.INVALID_PARAMETERS, message );
            }
        } catch( MalformedDocumentLinkException ex ) {
            if( documentType != null ) {
                link = new DocumentLink( datastore, documentType, PrimaryKeyFormat.parse( value ) );
            }
        }
        return link;
    }
    
}
