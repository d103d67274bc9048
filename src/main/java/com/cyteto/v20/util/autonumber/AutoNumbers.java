package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;

import java.util.HashMap;
import java.util.Map;

/**
 * Application component that numbers document fields. The AutoNumber property of a field names
 * the numbering:
 * <ul>
 * <li>"java:ClassName?key=value" runs a JavaAutoNumber,</li>
 * <li>a number format such as "$UID" or "INV-${AUTO:LENGTH=4}" is used directly ("$X" is short
 * for "${X}"),</li>
 * <li>any other text is the Name of an AutoNumber definition document (fields NumberFormat,
 * ChildNumberFormat, ParentField, UseCurrentNumber, CurrentNumber, AutoCheckExistence,
 * FillGaps), looked up in the Settings datastore or else in the document's datastore.</li>
 * </ul>
 * The AutoNumber objects are kept per client, datastore and name, because saveNumber only saves
 * the number that the same object generated.
 */
public class AutoNumbers implements ApplicationComponent {

    /**
     * Document type of the numbering definitions.
     */
    private static final String DEFINITION_TYPE = "AutoNumber";

    private static final String JAVA_PREFIX = "java:";

    private final Application application;

    private final Map<String, AutoNumber> autoNumbers = new HashMap<>();


    public AutoNumbers( Application application ) {
	this.application = application;
    }


    /**
     * Sets a new number in the field. Does nothing for an empty type or while auto numbers are
     * switched off in the application.
     *
     * @param type the AutoNumber property of the field
     * @param generateNext true to take the current field value as base for the next number
     * @param lastNumber a number to continue from, or null
     * @throws AutoNumberException if the numbering is not defined or its format is wrong
     */
    public void generateNumber( Document document, String type, String field, boolean generateNext, String lastNumber )
	    throws NumberExceededException, AutoNumberException, DatastoreException {
	if ( type == null || type.trim().isEmpty() || !isActive( document ) ) {
	    return;
	}
	AutoNumber autoNumber = getAutoNumber( document, type.trim() );
	autoNumber.generateID( document, field, generateNext, lastNumber, true );
    }


    /**
     * Saves the number of the field as current number of its numbering, where the numbering keeps
     * one (UseCurrentNumber).
     */
    public void saveNumber( Document document, String type, String field )
	    throws DatastoreException, ApplicationException {
	if ( type == null || type.trim().isEmpty() || !isActive( document ) ) {
	    return;
	}
	AutoNumber autoNumber;
	try {
	    autoNumber = getAutoNumber( document, type.trim() );
	} catch ( AutoNumberException ex ) {
	    throw new ApplicationException( ex );
	}
	autoNumber.saveID( document, field );
    }


    private boolean isActive( Document document ) {
	Application app = document.getApplication() != null ? document.getApplication() : application;
	return app == null || app.getAutoNumbersActive();
    }


    private synchronized AutoNumber getAutoNumber( Document document, String type ) throws AutoNumberException {
	String key = document.getClientId() + "/" + document.getDatastore() + "/" + type;
	AutoNumber autoNumber = autoNumbers.get( key );
	if ( autoNumber == null ) {
	    autoNumber = createAutoNumber( document, type );
	    autoNumbers.put( key, autoNumber );
	}
	return autoNumber;
    }


    private AutoNumber createAutoNumber( Document document, String type ) throws AutoNumberException {
	Application app = document.getApplication() != null ? document.getApplication() : application;

	if ( type.startsWith( JAVA_PREFIX ) ) {
	    AutoNumber autoNumber = new JavaAutoNumber( type.substring( JAVA_PREFIX.length() ).trim() );
	    autoNumber.application = app;
	    return autoNumber;
	}

	if ( type.indexOf( '$' ) != -1 ) {
	    String format = type;
	    if ( type.startsWith( "$" ) && !type.startsWith( "${" ) ) {
		format = "${" + type.substring( 1 ) + "}";
	    }
	    return new AutoNumber( createDefinition( app, type, format ) );
	}

	Document definition = findDefinition( app, document, type );
	if ( definition == null ) {
	    throw new AutoNumberException( "AutoNumber definition not found: " + type );
	}
	return new AutoNumber( definition );
    }


    /**
     * A definition held in memory only, for a format given in the field property.
     */
    private Document createDefinition( Application app, String name, String format ) throws AutoNumberException {
	Document definition = new Document( app );
	definition.setType( DEFINITION_TYPE );
	try {
	    definition.addValue( "Name", new Value( name ), true );
	    definition.addValue( "NumberFormat", new Value( format ), false );
	    definition.addValue( "ChildNumberFormat", new Value( (String) null ), false );
	    definition.addValue( "ParentField", new Value( (String) null ), false );
	    definition.addValue( "UseCurrentNumber", new Value( false ), false );
	    definition.addValue( "CurrentNumber", new Value( (String) null ), false );
	    definition.addValue( "AutoCheckExistence", new Value( true ), false );
	    definition.addValue( "FillGaps", new Value( false ), false );
	} catch ( DuplicateValueException ex ) {
	    throw new AutoNumberException( "Cannot create definition for " + name, ex );
	}
	return definition;
    }


    private Document findDefinition( Application app, Document document, String name ) {
	if ( app == null ) {
	    return null;
	}
	Document definition = findDefinition( app.getSettingsDatastore(), name );
	if ( definition == null ) {
	    definition = findDefinition( document.getDatastore(), name );
	}
	return definition;
    }


    private Document findDefinition( Datastore datastore, String name ) {
	if ( datastore == null ) {
	    return null;
	}
	Query query = new Query();
	query.setDocumentType( DEFINITION_TYPE );
	query.setAccessControl( false );
	query.add( "Name", "=", new Value( name ) );
	CollectionDocument result = datastore.query( query );
	if ( result == null || result.size() == 0 ) {
	    return null;
	}
	return result.getDocument( 0 );
    }

}
