package com.cyteto.v20.report;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;

import java.text.ParseException;

/**
 * Value based formats kept in a settings document (Settings.ValueBasedFormat), whose field
 * Formats holds them in their text form ("format#format..."). Changes are written back with
 * save().
 */
public class PersistentValueBasedFormats extends ValueBasedFormatsImpl {

    public static final String FIELD_FORMATS = "Formats";

    private final Document document;


    public PersistentValueBasedFormats( Document document ) throws ParseException {
        super( document.hasValue( FIELD_FORMATS ) ? document.stringValue( FIELD_FORMATS ) : null );
        this.document = document;
    }


    /**
     * A copy of the formats that saves to the same document.
     */
    public PersistentValueBasedFormats( PersistentValueBasedFormats original ) {
        super( (ValueBasedFormats) original );
        this.document = original.document;
    }


    /**
     * Writes the formats into the document and saves it.
     */
    public void save() throws DatastoreException, ApplicationException {
        document.setValue( FIELD_FORMATS, format() );
        document.save( true );
    }

}
