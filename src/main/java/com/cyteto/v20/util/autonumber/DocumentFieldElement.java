/*
 * Copies a field value from the document being numbered, or from a document reached through its
 * links, into the auto number. The element's document type is a dot-separated path. The
 * constructor splits it into fields; getValue follows every entry but the last as a link and reads
 * the last one as the field. Optional scripts run through the application's interpreter: ONLYIF
 * runs before the lookup and can substitute DEFAULT, POSTEVALUATE runs after it and can rewrite
 * the text, and START then drops leading characters. ONNULL and ONBROKENLINK, defaulted in
 * assureValues, stand in when the value is null or a link cannot be followed.
 */
package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.scripting.Interpreter;
import com.cyteto.v20.scripting.InterpreterException;
import com.cyteto.v20.util.Bool;
import com.cyteto.v20.util.Tokenizer;

import java.util.List;

public class DocumentFieldElement extends NumberFormatElement {

    /**
     * Path tokens from the document type: "customer.name" gives customer, then name. Every token
     * but the last names a link field.
     */
    protected List<String> fields;

    /**
     * Validates one attribute for this element. START must give a Value whose intValue is zero or
     * more, while ONNULL, ONBROKENLINK, WITHDOCUMENTTYPE and POSTEVALUATE accept any text. DEFAULT
     * and ONLYIF each pass only when the other is already held by the specification. Any other
     * attribute goes to the base class check.
     */
    protected static boolean isValidAttribute( String type,
            String attribute,
            String value,
            AutoNumberSpecification specification ) {

        if ( type == null ) {

            return false;

        }

        if ( attribute == null ) {

            return false;

        }

        if ( value == null ) {

            return false;

        }

        type = type.toUpperCase().trim();
        attribute = attribute.toUpperCase().trim();
        value = value.toUpperCase();

        if ( attribute.equals( "START" ) ) {

            Value temp = new Value( value );

            if ( temp.intValue() >= 0 ) {

                return true;

            }

            return false;

        }

        if ( attribute.equals( "ONNULL" ) ) {

            return true;

        }

        if ( attribute.equals( "ONBROKENLINK" ) ) {

            return true;

        }

        if ( attribute.equals( "WITHDOCUMENTTYPE" ) ) {

            return true;

        }

        if ( attribute.equals( "POSTEVALUATE" ) ) {

            return true;

        }

        if ( attribute.equals( "DEFAULT" ) ) {

            if ( specification.hasONLYIF() ) {

                return true;

            }

            return false;

        }

        if ( attribute.equals( "ONLYIF" ) ) {

            if ( specification.hasDEFAULT() ) {

                return true;

            }

            return false;

        }

        return NumberFormatElement.isValidAttribute( type,
                attribute,
                value );

    }

    public DocumentFieldElement( Document specificationDocument )
    throws FormatException {

        super( specificationDocument );

        try {

            fields = Tokenizer.tokenize( specification.getDocumentType(),
                                         ".",
                                         null,
                                         false,
                                         false );

        }
        catch ( Exception ex ) {
        }

    }

    public String getValue( Document actualDocument, String delimeter ) {

        boolean fillLeft = false;

        if ( specification.hasFILLLEFT() ) {

            fillLeft = specification.getFILLLEFT();

        }

        // The ONLYIF text becomes the condition of an if statement that sets the exported
        // writeDefault flag. When the condition holds, the formatted DEFAULT is returned without
        // reading any document. An InterpreterException goes to handleException and, unless the
        // flag was already set, falls through to the normal lookup.
        if ( specification.hasONLYIF() ) {

            Application application = specification.getApplication();
            Interpreter interpreter = application.getInterpreter();
            interpreter.start();

            String script = specification.getONLYIF();
            script = "if ( "
                    + script
                    + " ) writeDefault.value = true;";

            Bool writeDefault = new Bool( false );

            interpreter.exportObject( "writeDefault",
                                      writeDefault );

            interpreter.exportObject( "document",
                                      actualDocument );

            try {

                interpreter.run( "DocumentFieldElement_script",
                                 script.toString(),
                                 null );
            }
            catch ( InterpreterException ex ) {

                application.handleException( ex );

            }

            // Each start is paired with this stop once run returns or throws InterpreterException.
            interpreter.stop();

            if ( writeDefault.value ) {

                return format( specification.getDEFAULT(),
                               fillLeft,
                               delimeter );

            }

        }

        Document document = actualDocument;
        Application application = actualDocument.getApplication();

        // Every token except the last names a link to follow. THIS and blank tokens leave the
        // current document unchanged, so "THIS.customer.name" follows only customer and reads
        // name.
        int documentLinks = fields.size() - 1;

        for ( int i = 0; i < documentLinks; i ++ ) {

            String documentField = fields.get( i );

            if ( ( documentField.toUpperCase().trim().equals( "THIS" ) )
                    || ( documentField.trim().equals( "" ) ) ) {

                continue;

            }

            DocumentLink link = document.documentLinkValue( documentField );

            if ( link == null ) {

                return format( specification.getONBROKENLINK(),
                               fillLeft,
                               delimeter );

            }

            // access control is disabled for the referenced document
            link.setAccessControl( false );

            try {

                // The next document is loaded for the client of the original document, not the
                // current one. A DatastoreException ends the walk with ONBROKENLINK, while an
                // AccessException keeps the previous document and the walk continues.
                document = application.getDocument( actualDocument.getClientId(),
                                                    link,
                                                    false );
            }
            catch ( DatastoreException ex ) {

                application.handleException( ex );

                return format( specification.getONBROKENLINK(),
                               fillLeft,
                               delimeter );

            }
            catch ( AccessException ex ) {

                // ignore

            }

        }

        // An empty path gives a null field, which the branch below treats like a blank one.
        String field = fields.size() > 0 ? fields.get( fields.size() - 1 ) : null;

        String value = document.stringValue( field );

        // With no field name, the text becomes the caption of the document reached.
        // WITHDOCUMENTTYPE chooses whether getCaption is called with true or with false.
        if ( ( field == null ) || field.trim().equals( "" ) ) {

            if ( specification.getWITHDOCUMENTTYPE() ) {

                value = application.getCaption( document.getClientId(),
                                                new DocumentLink( document ),
                                                true );

            }
            else {

                value = application.getCaption( document.getClientId(),
                                                new DocumentLink( document ),
                                                false );

            }

        }
        else {

            // A field whose value has type code 8 is shown as the caption of
            // documentLinkValue(field) rather than as its string value.
            if ( ( document.getValue( field ) != null )
                    && ( document.getValue( field ).getType() == 8 ) ) {

                if ( specification.getWITHDOCUMENTTYPE() ) {

                    value = application.getCaption( document.documentLinkValue( field ),
                                                    true );

                }
                else {

                    value = application.getCaption( document.documentLinkValue( field ),
                                                    false );

                }

            }

        }

        // A null result yields ONNULL, by default the text "null", and skips both POSTEVALUATE and
        // START.
        if ( value == null ) {

            return format( specification.getONNULL(), fillLeft, delimeter );

        }

        int startIndex = specification.getSTARTAsInt();

        // The script sees the text as the exported Value named value and may replace it. START is
        // applied to the text read back afterwards, although its number was read before the script
        // ran.
        if ( specification.hasPOSTEVALUATE() ) {

            Interpreter interpreter = application.getInterpreter();
            interpreter.start();

            String script = specification.getPOSTEVALUATE();

            Value writeDefault = new Value( value );

            interpreter.exportObject( "value",
                                      writeDefault );

            interpreter.exportObject( "document",
                                      actualDocument );

            try {

                interpreter.run( "DocumentFieldElement_script",
                                 script.toString(),
                                 null );
            }
            catch ( InterpreterException ex ) {

                application.handleException( ex );

            }

            interpreter.stop();

            value = writeDefault.stringValue();

        }

        // START drops leading characters: "ABC123" with START 3 gives "123", and a START of 6 or
        // more gives the empty string.
        if ( startIndex >= value.length() ) {

            return format( "", fillLeft, delimeter );

        }

        return format( value.substring( startIndex ), fillLeft, delimeter );

    }

    /**
     * With ONCHANGE set to reset, the value must match the one computed now from the current
     * document; otherwise any value passes.
     */
    public boolean isValid( String value, Document actualDocument, String delimeter ) {

        if ( specification.hasONCHANGE()
                && specification.getONCHANGEisRESET() ) {

            if ( getValue( actualDocument, delimeter ).equals( value ) ) {

                return true;

            }

            return false;

        }

        return true;

    }

    protected boolean isValidAttribute( String attribute, String value ) {

        return isValidAttribute( specification.getDocumentType(), attribute, value, specification );

    }

    /**
     * Defaults are FILL "_", START 0, ONNULL and ONBROKENLINK as the literal text "null", and
     * WITHDOCUMENTTYPE true.
     */
    protected void assureValues() {

        if ( !specification.hasFILL() ) {

            specification.setFILL( "_" );

        }

        if ( !specification.hasSTART() ) {

            specification.setSTART( "0" );

        }

        if ( !specification.hasONNULL() ) {

            specification.setONNULL( "null" );

        }

        if ( !specification.hasONBROKENLINK() ) {

            specification.setONBROKENLINK( "null" );

        }

        if ( !specification.hasWITHDOCUMENTTYPE() ) {

            specification.setWITHDOCUMENTTYPE( true );

        }

    }

    protected boolean isFixedSize() {

        if ( specification.hasLENGTH() ) {

            return true;

        }

        if ( specification.hasONCHANGE()
                && specification.getONCHANGEisRESET() ) {

            return true;

        }

        return false;

    }

    /**
     * Without LENGTH but with on-change reset, the length is that of the value computed for the
     * current document. Otherwise it is -1, the case in which isFixedSize returns false.
     */
    protected int getLength( Document actualDocument, String delimeter ) {

        if ( specification.hasLENGTH() ) {

            return specification.getLENGTH();

        }

        if ( specification.hasONCHANGE()
                && specification.getONCHANGEisRESET() ) {

            return getValue( actualDocument, delimeter ).length();

        }

        return -1;

    }

    protected boolean isFixedValue() {

        return true;

    }

    /**
     * The current number is not saved while on-change reset is active.
     */
    protected boolean allowSaveCurrentNumber() {

        if ( onChangeReset() ) {

            return false;

        }

        return true;

    }

}
