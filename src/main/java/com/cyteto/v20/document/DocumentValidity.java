package com.cyteto.v20.document;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.Language;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of validating a document: a validity per field, validities of the document as a whole
 * and the overall level, which is the highest level of all of them (see DocumentValidityTypes).
 */
public class DocumentValidity implements DocumentValidityTypes, Serializable {

    private static final long serialVersionUID = 1L;

    private Document document;

    private byte validity;

    /**
     * The field validities by field name, in the order the fields were first marked.
     */
    private Map<String, FieldValidity> fieldValidities = new LinkedHashMap<String, FieldValidity>();

    private List<FieldValidity> documentValidities = new ArrayList<FieldValidity>();


    public DocumentValidity( Document document ) {
        this( document, VALID, null );
    }


    /**
     * A non-null comment is kept as a validity of the whole document.
     */
    public DocumentValidity( Document document, byte validity, String comment ) {
        this.document = document;
        this.validity = validity;
        if ( comment != null ) {
            documentValidities.add( new FieldValidity( validity, comment, (byte) 0 ) );
        }
    }


    /**
     * The overall level.
     */
    public byte getValidity() {
        return validity;
    }


    /**
     * The level of the field, VALID for a field that was not marked.
     */
    public byte getValidity( String field ) {
        FieldValidity fieldValidity = fieldValidities.get( field );
        return fieldValidity == null ? VALID : fieldValidity.getValidity();
    }


    /**
     * Levels VALID and WARNING allow a save.
     */
    public boolean isSaveable() {
        return validity == VALID || validity == WARNING;
    }


    public boolean hasWarnings() {
        for ( FieldValidity fieldValidity : all() ) {
            if ( fieldValidity.getValidity() == WARNING ) {
                return true;
            }
        }
        return false;
    }


    /**
     * The number of marks on fields and on the document.
     */
    public int size() {
        return all().size();
    }


    public void invalidateField( String field, byte validity, String comment ) {
        invalidateField( field, new FieldValidity( validity, comment, (byte) 0 ) );
    }


    public void invalidateField( String field, byte validity, LocalizeableObject comment ) {
        invalidateField( field, new FieldValidity( validity, comment, (byte) 0 ) );
    }


    /**
     * A further mark of the same field is chained to the first one.
     */
    private void invalidateField( String field, FieldValidity fieldValidity ) {
        FieldValidity existing = fieldValidities.get( field );
        if ( existing == null ) {
            fieldValidities.put( field, fieldValidity );
        } else {
            existing.add( fieldValidity );
        }
        raise( fieldValidity.getValidity() );
    }


    public void invalidateDocument( byte validity, LocalizeableObject comment ) {
        documentValidities.add( new FieldValidity( validity, comment, (byte) 0 ) );
        raise( validity );
    }


    /**
     * Takes over all marks of the other validity; null adds nothing.
     */
    public void add( DocumentValidity other ) {
        if ( other == null || other == this ) {
            return;
        }
        for ( Map.Entry<String, FieldValidity> entry : other.fieldValidities.entrySet() ) {
            for ( FieldValidity fieldValidity : entry.getValue().flatten() ) {
                invalidateField( entry.getKey(), copy( fieldValidity ) );
            }
        }
        documentValidities.addAll( other.documentValidities );
        raise( other.validity );
    }


    /**
     * A single link of a chain, without the links behind it.
     */
    private static FieldValidity copy( FieldValidity fieldValidity ) {
        return new FieldValidity( fieldValidity.getValidity(), fieldValidity.getLocalizedComment( false ), (byte) 0 );
    }


    private void raise( byte level ) {
        if ( level > validity ) {
            validity = level;
        }
    }


    /**
     * The marks of the whole document.
     */
    public List<FieldValidity> getDocumentValidities() {
        return documentValidities;
    }


    /**
     * The names of the marked fields.
     */
    public Iterator<String> invalidFields() {
        return fieldValidities.keySet().iterator();
    }


    /**
     * The caption of the field in the document; the empty string for no field.
     */
    public String getCaption( String field ) {
        if ( field == null ) {
            return "";
        }
        if ( document != null && document.hasValue( field ) ) {
            return document.getCaption( field );
        }
        return field;
    }


    public String getComment( String field, Language language ) {
        return getComment( field, ", ", language );
    }


    /**
     * The comments of the field, joined by sep; null for a field that was not marked.
     */
    public String getComment( String field, String sep, Language language ) {
        FieldValidity fieldValidity = fieldValidities.get( field );
        if ( fieldValidity == null ) {
            return null;
        }
        return fieldValidity.getLocalizedComment( true, sep ).toString( language.toString() );
    }


    /**
     * The comments of the whole document, one per line; null if there are none.
     */
    public String getComment( String language ) {
        if ( documentValidities.isEmpty() ) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for ( FieldValidity fieldValidity : documentValidities ) {
            if ( result.length() > 0 ) {
                result.append( "\n" );
            }
            result.append( fieldValidity.getLocalizedComment().toString( language ) );
        }
        return result.toString();
    }


    public MemoryLog createLog( Document document ) {
        return createLog( document, true );
    }


    /**
     * A log of all marks. With title, the log starts with a line naming the document.
     */
    public MemoryLog createLog( Document document, boolean title ) {
        MemoryLog log = new MemoryLog( document.getApplication() );
        if ( title ) {
            log.log( LogLevel.INFO, new LocalizedString( "Validity", "Validation of $0", document.getDisplayName( true ) ) );
        }
        log( log, document );
        return log;
    }


    /**
     * Writes one message per mark: warnings as WARNING, higher levels as ERROR, with the field
     * caption in front of field marks.
     */
    public void log( MemoryLog log, Document document ) {
        for ( FieldValidity fieldValidity : documentValidities ) {
            log.log( level( fieldValidity.getValidity() ), fieldValidity.getLocalizedComment() );
        }
        for ( Map.Entry<String, FieldValidity> entry : fieldValidities.entrySet() ) {
            String caption = document != null && document.hasValue( entry.getKey() ) ?
                document.getCaption( entry.getKey() ) : entry.getKey();
            for ( FieldValidity fieldValidity : entry.getValue().flatten() ) {
                LocalizedString message = new LocalizedString( null, caption );
                message.append( ": ", fieldValidity.getLocalizedComment( false ) );
                log.log( level( fieldValidity.getValidity() ), message );
            }
        }
    }


    private static LogLevel level( byte validity ) {
        if ( validity <= VALID ) {
            return LogLevel.INFO;
        }
        return validity == WARNING ? LogLevel.WARNING : LogLevel.ERROR;
    }


    private List<FieldValidity> all() {
        List<FieldValidity> result = new ArrayList<FieldValidity>( documentValidities );
        for ( FieldValidity fieldValidity : fieldValidities.values() ) {
            result.addAll( fieldValidity.flatten() );
        }
        return result;
    }


    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for ( FieldValidity fieldValidity : documentValidities ) {
            if ( result.length() > 0 ) {
                result.append( "; " );
            }
            result.append( fieldValidity );
        }
        for ( Map.Entry<String, FieldValidity> entry : fieldValidities.entrySet() ) {
            if ( result.length() > 0 ) {
                result.append( "; " );
            }
            result.append( entry.getKey() ).append( ": " ).append( entry.getValue() );
        }
        return result.toString();
    }

}
