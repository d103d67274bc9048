/*
 * Maps chart parameters onto fields of one wrapped document. Named accessors use fixed fields,
 * while set, add, has and get take any field name. Inputs live in the collection field
 * "Inputdata", which the input methods change in place. Optional text fields read as null when
 * absent, and display format and paper size have fallbacks.
 */
package com.cyteto.v20.chart.base;

import com.cyteto.v20.chart.ChartParameters;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.format.PaperSize;
import com.cyteto.v20.report.OutputFormat;

import java.util.Date;

/**
 * Chart parameters kept in a chart document: each parameter is a field of the document, and the
 * input documents are the collection field "Inputdata".
 */
public class DocumentBasedChartParameters implements ChartParameters {

    /**
     * Name of the collection field that holds the input documents; every input method goes through
     * it.
     */
    private final static String INPUTS = "Inputdata";

    private Document document;


    public DocumentBasedChartParameters( Document document ) {
        this.document = document;
    }


    @Override
    public String getName() {
        return document.stringValue( "Name" );
    }


    @Override
    public String getChartAction() {
        return document.stringValue( "ChartAction" );
    }


    @Override
    public void setChartAction( String chartAction ) {
        document.setValue( "ChartAction", chartAction );
    }


    @Override
    public void addInput( Document input ) {
        document.collectionValue( INPUTS ).add( new Value( input ) );
    }


    @Override
    public void addInputs( CollectionDocument inputs ) {
        // A null collection adds nothing, which lets setInputs(null) simply leave the inputs
        // empty.
        if ( inputs != null ) {
            document.collectionValue( INPUTS ).add( inputs.getCollection(), false );
        }
    }


    @Override
    public CollectionDocument getInputs() {
        return new CollectionDocument( document.getApplication(), INPUTS, document.collectionValue( INPUTS ) );
    }


    @Override
    public void setInputs( CollectionDocument inputs ) {
        // Clearing first makes this a replacement rather than an append; with null inputs the
        // field ends up empty.
        document.collectionValue( INPUTS ).clear();
        addInputs( inputs );
    }


    /**
     * Sets the field, adding it first when the document does not have it.
     */
    @Override
    public void set( String parameterName, Value value ) {
        // setValue is used only for fields the document already has; new names go through addValue
        // instead.
        if ( document.hasValue( parameterName ) ) {
            document.setValue( parameterName, value );
        } else {
            document.addValue( parameterName, value, false );
        }
    }


    /**
     * Replaces an existing value, like set.
     */
    @Override
    public void add( String name, Value value ) {
        set( name, value );
    }


    @Override
    public boolean has( String name ) {
        return document.hasValue( name );
    }


    @Override
    public Value get( String parameterName ) {
        return document.getValue( parameterName );
    }


    @Override
    public Document getDocument() {
        return document;
    }


    /**
     * The chart's name, or the document's caption when it has none.
     */
    @Override
    public String getCaption() {
        String name = getName();
        // A null name, or one of only whitespace such as "  ", falls back to the caption.
        return name == null || name.trim().isEmpty() ? document.getCaption() : name;
    }


    @Override
    public String getDescription() {
        return document.hasValue( "ChartDescription" ) ? document.stringValue( "ChartDescription" ) : null;
    }


    /**
     * The output format named in the field "Display" as a legacy code; HTML when it is missing or
     * unknown.
     */
    @Override
    public byte getDisplayFormat() {
        String display = document.hasValue( "Display" ) ? document.stringValue( "Display" ) : null;
        try {
            // ClassNotFoundException is the only exception caught here, so any other exception
            // from forName or toLegacy reaches the caller.
            return OutputFormat.toLegacy( OutputFormat.forName( display ) );
        } catch ( ClassNotFoundException ex ) {
            return OutputFormat.toLegacy( OutputFormat.HTML );
        }
    }


    /**
     * Null when the document can be saved, else the findings.
     */
    @Override
    public DocumentValidity validate() {
        // A null result from the validator is treated like a saveable one, so a non-null return
        // always holds findings that block saving.
        DocumentValidity validity = new DocumentValidator().validate( document );
        if ( validity == null || validity.isSaveable() ) {
            return null;
        }
        return validity;
    }


    @Override
    public void reloadInputs() throws DatastoreException {
        // Inputs are reloaded in collection order; a DatastoreException from one input stops the
        // loop, and later inputs are not reloaded.
        for ( Document input : getInputs() ) {
            input.reload();
        }
    }


    @Override
    public String getDocumentType() {
        return document.getType();
    }


    @Override
    public String getReportSelection() {
        return document.hasValue( "ReportSelection" ) ? document.stringValue( "ReportSelection" ) : null;
    }


    @Override
    public void setReportSelection( String reportSelection ) {
        set( "ReportSelection", new Value( reportSelection ) );
    }


    @Override
    public void setStart( Date start ) {
        set( "Start", new Value( start ) );
    }


    @Override
    public void setEnd( Date end ) {
        set( "End", new Value( end ) );
    }


    @Override
    public boolean getLandscapeMode() {
        // A missing field gives false without calling booleanValue.
        return document.hasValue( "Landscape" ) && document.booleanValue( "Landscape" );
    }


    /**
     * The field "PaperSize", A4 when it is missing or unknown.
     */
    @Override
    public PaperSize getPaperSize() {
        String name = document.hasValue( "PaperSize" ) ? document.stringValue( "PaperSize" ) : null;
        // The name is upper-cased before forName, so the case of the stored text does not matter;
        // a null from forName falls back to A4 below.
        PaperSize paperSize = name == null ? null : PaperSize.forName( name.toUpperCase() );
        return paperSize == null ? PaperSize.A4 : paperSize;
    }

}
