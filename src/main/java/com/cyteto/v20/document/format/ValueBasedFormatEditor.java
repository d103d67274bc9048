/*
 * Shows a set of value-based formats as an editable grid, one row per format plus a number of
 * blank rows, with every cell stored in the view's document under a name ending in its row index.
 * Each action first reads the grid back into the working formats and the selection through
 * updateModel, then changes them and rebuilds the whole grid with install. The shared state is
 * formats, selectedIndexes, rowCount and newRows, and rowCount must match the rows last installed.
 * confirm hands the working formats to the change listener, and createView builds an editor over
 * document-backed formats that are saved when confirmed.
 */
package com.cyteto.v20.document.format;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.report.FormatChangeListener;
import com.cyteto.v20.report.PersistentValueBasedFormats;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportModule;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.CollectionUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Editor for {@link ValueBasedFormat definitions}.
 */
public class ValueBasedFormatEditor extends View
    implements ExtendedActionListener, DefaultViewCreator {
    
    /**
     * Number of blank rows added each time more is run.
     */
    private static final int NEW_ROWS_INCREASE = 5;
    /**
     * Count of blank rows appended after the existing formats, so a new format can be typed in; it
     * grows by NEW_ROWS_INCREASE on each more and is not reduced anywhere here.
     */
    private int newRows = NEW_ROWS_INCREASE;
    /**
     * Total rows last installed, existing formats plus blank rows; updateModel reads exactly this
     * many rows, so it must be set by install before any action reads the grid.
     */
    private int rowCount;
    /**
     * Working formats edited by this view; updateModel rebuilds its contents from the grid, and
     * confirm passes this same object to the listener.
     */
    private MutableValueBasedFormats formats;
    private FormatChangeListener formatChangeListener;
    private String formatName;
    private ActionListenerHelper actionHelper;
    /**
     * Row indexes whose Selected box was ticked at the last updateModel; install re-ticks these
     * rows, and the move, invert and remove actions use them.
     */
    private SortedSet<Integer> selectedIndexes = new TreeSet<>();
    /**
     * Read from the system property HiddenValueBasedFormat (default "0") on every install; it
     * shows or hides the Hidden column.
     */
    private boolean useHidden = false;
    /**
     * Formats restored by defaults; when null the layout gets no HAS_DEFAULTS definition.
     */
    private ValueBasedFormats defaultFormats;
    
    
    /** Constructor when used as a {@link DefaultViewCreator default view creator}. */
    public ValueBasedFormatEditor() {
        // Builds a bare instance for createView only; it has no application, formats or listener,
        // so it is not meant to be shown itself.
        super( (Application)null, new UidRef() );
    }
    
    
    public ValueBasedFormatEditor(
        Application application,
        ValueBasedFormats formats,
        FormatChangeListener formatChangeListener,
        String formatName,
        ValueBasedFormats defaultFormats
    ) {
        
        // The view reference is keyed by this class and the format name.
        super( application, new Gui5Ref( ValueBasedFormatEditor.class, formatName ) );
        this.defaultFormats = defaultFormats;
        this.formatChangeListener = formatChangeListener;
        this.formatName = formatName;
        actionHelper = new ActionListenerHelper( this );
        setActionListener( this );
        // Runs last because install reads defaultFormats and uses the application, so those must
        // be set first.
        setFormats( formats );
        
    }
    
    
    /**
     * Keeps a PersistentValueBasedFormats as that type so the listener made in createView can cast
     * the confirmed formats to it and save them; any other kind is wrapped in a
     * ValueBasedFormatsImpl.
     */
    private void setFormats( ValueBasedFormats formats ) {
        
        if ( formats instanceof PersistentValueBasedFormats ) {
            this.formats = new PersistentValueBasedFormats( (PersistentValueBasedFormats)formats );
        }
        else {
            this.formats = new ValueBasedFormatsImpl( formats );
        }
        install();

    }
    
    
    private void install() {
        
        // Clearing both the view and its document first lets installRow add fields under the same
        // names again without duplicates.
        clear();
        getDocument().clear();
        try {
            Set<String> ravDefinitions = new HashSet<String>();
            useHidden = Value.toBoolean( System.getProperty( "HiddenValueBasedFormat", "0" ) );
            if ( useHidden ) {
                ravDefinitions.add( "USE_HIDDEN" );
            }
            if ( defaultFormats != null ) {
                ravDefinitions.add( "HAS_DEFAULTS" );
            }
            // The layout comes from ValueBasedFormatEditor.rav, with USE_HIDDEN and HAS_DEFAULTS
            // as definitions; if it cannot be read the error is logged and the rows are still
            // built.
            RapidView rapidView = new RapidView(
                application, this, "ValueBasedFormatEditor.rav", ravDefinitions
            );
            rapidView.install( this );
        }
        catch ( IOException ex ) {
            application.log( ex );
        }

        // Existing formats take rows 0 to n-1 and blank rows follow; for example 3 formats with
        // newRows 5 give rows 0 to 7 and rowCount 8.
        int y = 0;
        for ( ValueBasedFormat format : formats ) {
            installRow( format, y++ );
        }
        
        for ( int i = 0; i < newRows; ++i ) {
            installRow( new ValueBasedFormatImpl(), y++ );
        }
        
        rowCount = y;
        installFooter();
        redisplay();
        
    }
    
    
    /**
     * Adds one grid row of eleven fields for the format at row y; each field name is its column
     * name plus "_" plus y, and updateModel reads back these same names.
     */
    private void installRow( ValueBasedFormat format, int y ) {
        
        Document document = getDocument();
        // The row's grid position is derived from y with an offset of 2, and g.next() before each
        // field moves one cell to the right.
        Geometry g = new Geometry( 1, 1, -1, 2 + y );
        try {
            
            // selected
            String fieldName = "Selected_" + y;
            document.addValue( fieldName, new Value( selectedIndexes.contains( y ) ), false );
            addField( g = g.next(), fieldName, "MAIN" );
            
            // comparator
            fieldName = "Comparator_" + y;
            String comparator = format.getComparator() == null ? "" : format.getComparator().toString();
            document.addValue( fieldName, new Value( comparator ), false );
            document.setProperty( fieldName, "Collection", new Value( "Comparator" ) );
            document.setProperty( fieldName, "CaptionsCategory", new Value( "Value.Comparator" ) );
            addField( g = g.next(), fieldName, "MAIN" );
            
            // value
            fieldName = "Value_" + y;
            String valueText = format.getValue();
            // Formats whose expression is not context-sensitive show the expression's text in the
            // Value cell instead of the stored value.
            if ( format.isExpression() && ! format.isContextSensitive() ) {
                valueText = format.getExpression().toString();
            }
            document.addValue( fieldName, new Value( valueText ), false );
            document.setProperty( fieldName, "TextColumns", new Value( "20" ) );
            document.setProperty( fieldName, "CharacterCounter", false );
            addField( g = g.next(), fieldName, "MAIN" );
            
            // operand mode
            fieldName = "OperandMode_" + y;
            document.addValue( fieldName, new Value( format.getOperandMode() ), false );
            document.setProperty( fieldName, "Collection", new Value( "OperandMode" ) );
            document.setProperty( fieldName, "CaptionsCategory", new Value( "Value.OperandMode" ) );
            addField( g = g.next(), fieldName, "MAIN" );
            
            // negate
            fieldName = "Negate_" + y;
            document.addValue( fieldName, new Value( format.getNegate() ), false );
            addField( g = g.next(), fieldName, "MAIN" );
            
            // case sensitive
            fieldName = "CaseSensitive_" + y;
            document.addValue( fieldName, new Value( format.getCaseSensitive() ), false );
            addField( g = g.next(), fieldName, "MAIN" );
            
            // text
            fieldName = "Text_" + y;
            document.addValue( fieldName, new Value( format.getText() ), false );
            document.setProperty( fieldName, "TextColumns", new Value( "15" ) );
            document.setProperty( fieldName, "CharacterCounter", false );
            addField( g = g.next(), fieldName, "MAIN" );
            
            // foreground color
            fieldName = "ForegroundColor_" + y;
            document.addValue( fieldName, new Value( format.getForegroundColor() ), false );
            document.setProperty( fieldName, "SubType", new Value( "COLOR" ) );
            addField( g = g.next(), fieldName, "MAIN" );
            
            // background color
            fieldName = "BackgroundColor_" + y;
            document.addValue( fieldName, new Value( format.getBackgroundColor() ), false );
            document.setProperty( fieldName, "SubType", new Value( "COLOR" ) );
            addField( g = g.next(), fieldName, "MAIN" );
            
            // hidden 
            fieldName = "Hidden_" + y;
            String hidden = format.getHidden() == null ? "" : format.getHidden();
            document.addValue( fieldName, new Value( hidden ), false );
            document.setProperty( fieldName, "Collection", new Value( "HiddenMode" ) );
            document.setProperty( fieldName, "CaptionsCategory", new Value( "Value.ValueBasedFormatHidden" ) );
            document.setProperty( fieldName, "Width", new Value( "100" ) );
            document.setProperty( fieldName, "DropDownWidth", new Value( "100" ) );
            document.setProperty( fieldName, "Visible", new Value( useHidden ) );
            addField( g = g.next(), fieldName, "MAIN" );
            
            // delta
            fieldName = "Delta_" + y;
            // The field is created with a byte value and then overwritten with the format's delta
            // when it has one.
            document.addValue( fieldName, (byte) 2, false );
            if ( format.getDelta() != null ) {
                document.setValue( fieldName, format.getDelta().doubleValue() );
            }
            document.setProperty( fieldName, "Min", 0 );
            addField( g = g.next(), fieldName, "MAIN" );
            
        }
        catch ( DuplicateValueException ex ) {
            // the document was cleared before, so field names are unique
        }
        
    }
    
    
    /**
     * Adds a legend under the rows pairing display texts with the operand text they stand for:
     * access denied, NaN, positive and negative infinity.
     */
    private void installFooter() {
        
        ReportModule reportModule = (ReportModule) application.getModule( "Report" );
        // The report module may give a replacement for each invalid value; when it gives none the
        // plain double is used, so the legend still has a label.
        Value nan = reportModule.getReplacementForInvalidValues( Report.InvalidTypes.NaN );
        Value pInfinity = reportModule.getReplacementForInvalidValues( Report.InvalidTypes.POSITIVE_INFINITY );
        Value nInfinity = reportModule.getReplacementForInvalidValues( Report.InvalidTypes.NEGATIVE_INFINITY );
        if ( nan == null ) {
            nan = new Value( Double.NaN );
        }
        if ( pInfinity == null ) {
            pInfinity = new Value( Double.POSITIVE_INFINITY );
        }
        if ( nInfinity == null ) {
            nInfinity = new Value( Double.NEGATIVE_INFINITY );
        }
        
        Geometry g = new Geometry();
        
        addSpace( g, "FOOTER" );
        g = g.newLine();
        LabelComponent l;
        l = addLabel( g, Loc.name( "Value" ), "FOOTER" );
        l.setBold( true );
        g = g.next();
        addSpace( g, "FOOTER" );
        g = g.next();
        l = addLabel( g, Loc.system( "Operand" ), "FOOTER" );
        l.setBold( true );
        
        g = g.newLine();
        addSpace( g, "FOOTER" );
        addLabel( g, Loc.access( "Access denied" ).toString( application ), "FOOTER" );
        g = g.next();
        addSpace( g, "FOOTER" );
        g = g.next();
        addLabel( g, "Access denied", "FOOTER" );
        
        g = g.newLine();
        // The left label is the localized replacement text; the right one is Java's text for the
        // value, for example "NaN" or "Infinity".
        addLabel( g, Loc.system( nan.stringValue() ).toString( application ), "FOOTER" );
        g = g.next();
        addSpace( g, "FOOTER" );
        g = g.next();
        addLabel( g, Double.toString( Double.NaN ), "FOOTER" );
        
        g = g.newLine();
        addLabel( g, Loc.system( pInfinity.stringValue() ).toString( application ), "FOOTER" );
        g = g.next();
        addSpace( g, "FOOTER" );
        g = g.next();
        addLabel( g, Double.toString( Double.POSITIVE_INFINITY ), "FOOTER" );
        
        g = g.newLine();
        addLabel( g, Loc.system( nInfinity.stringValue() ).toString( application ), "FOOTER" );
        g = g.next();
        addSpace( g, "FOOTER" );
        g = g.next();
        addLabel( g, Double.toString( Double.NEGATIVE_INFINITY ), "FOOTER" );
        
        
    }
    
    
    /**
     * Reads the grid into formats before telling the listener, so the listener receives the
     * current edits under formatName.
     */
    public void confirm( ActionEvent actionEvent, View source ) throws BsmException {
        
        updateModel();
        formatChangeListener.formatChanged( formatName, formats );
        
    }
    
    
    public void saveAndClose( ActionEvent actionEvent, View source ) throws BsmException {
        
        // If confirm throws, the view stays open.
        confirm( actionEvent, source );
        application.close( this );
        
    }
    
    
    /**
     * Rebuilds formats and selectedIndexes from the grid; a row whose Comparator cell is empty is
     * skipped entirely, so blank rows add nothing and their Selected tick is dropped.
     */
    private void updateModel() {
        
        // Both collections are emptied first because each row's data is added to them again.
        formats.clear();
        selectedIndexes.clear();
        
        Document document = getDocument();
        for ( int i = 0; i < rowCount; ++i ) {
            String fieldName = "Comparator_" + i;
            if ( ! document.getValue( fieldName ).isNull() ) {
                if ( document.booleanValue( "Selected_" + i ) ) {
                    selectedIndexes.add( i );
                }
                ValueBasedFormatImpl format = new ValueBasedFormatImpl();
                
                fieldName = "Value_" + i;
                String value = document.stringValue( fieldName );
                // An empty Value cell becomes "" rather than null.
                format.setValue( value == null ? "" : value );
                
                fieldName = "Comparator_" + i;
                // Less stays the comparator when the cell text is not a Comparator.Type name; the
                // failure is logged and the row is still kept.
                format.setComparator( Comparator.Type.Less ); // default
                if ( ! document.getValue( fieldName ).isNull() ) {
                    try {
                        String comparatorName = document.stringValue( fieldName );
                        Comparator.Type comparatorType = Comparator.Type.valueOf( comparatorName );
                        format.setComparator( comparatorType );
                    }
                    catch ( Exception ex ) {
                        application.log( ex );
                    }
                }
                
                fieldName = "OperandMode_" + i;
                if ( document.getValue( fieldName ).isNull() ) {
                    format.setOperandMode( 0 );
                }
                else {
                    format.setOperandMode( document.intValue( fieldName ) );
                }
                
                fieldName = "CaseSensitive_" + i;
                format.setCaseSensitive( document.booleanValue( fieldName ) );
                
                fieldName = "Text_" + i;
                format.setText( document.stringValue( fieldName ) );
                
                fieldName = "ForegroundColor_" + i;
                if ( document.getValue( fieldName ).isNull() ) {
                    format.setForegroundColor( null );
                }
                else {
                    // The cell's int is used as an RGB colour; for example 0xFF0000 becomes red
                    // with full opacity.
                    format.setForegroundColor( new Color( document.intValue( fieldName ) ) );
                }
                
                fieldName = "BackgroundColor_" + i;
                if ( document.getValue( fieldName ).isNull() ) {
                    format.setBackgroundColor( null );
                }
                else {
                    format.setBackgroundColor( new Color( document.intValue( fieldName ) ) );
                }
                
                fieldName = "Hidden_"  + i;
                if ( document.getValue( fieldName ).isNull() ) {
                    format.setHidden( null );
                }
                else {
                    format.setHidden( document.stringValue( fieldName ) );
                }
                
                fieldName = "Negate_" + i;
                format.setNegate( document.booleanValue( fieldName ) );
                
                fieldName = "Delta_" + i;
                // When Delta is empty, setDelta is not called and the format keeps the delta it
                // was constructed with.
                Value delta = document.getValue( fieldName );
                if ( ! delta.isNull() ) {
                    format.setDelta( delta.doubleValue() );
                }
                
                formats.add( format );
            }
        }
        
    }
    
    /**
     * Closes without reading the grid or calling the listener, so unconfirmed edits are lost.
     */
    public void cancel( ActionEvent actionEvent, View source ) throws BsmException {
        
        application.close( this );
        
    }
    
    
    /**
     * Reads the grid first so typed values survive the rebuild; for example newRows 5 becomes 10,
     * and blank rows where a comparator was chosen are now formats.
     */
    public void more( ActionEvent actionEvent, View source ) throws BsmException {
        
        updateModel();
        newRows += NEW_ROWS_INCREASE;
        install();
        
    }
    
    
    @Override
    public void actionPerformed(ActionEvent actionEvent) throws Exception {
        
        // Events are passed to actionHelper, which was created with this editor as its target.
        actionHelper.handle( actionEvent );
        
    }

    
    /**
     * Like bottom, up and down: capture the grid, reorder a list copy of the formats with
     * CollectionUtils by the selected indexes, put it back and rebuild; selectedIndexes is not
     * changed, so install ticks the same row positions as before.
     */
    public void top( ActionEvent actionEvent, View source ) throws BsmException {
        
        updateModel();
        List<ValueBasedFormat> list = new ArrayList<>();
        CollectionUtils.add( list, formats.iterator() );
        CollectionUtils.top( list, selectedIndexes );
        formats.clear();
        formats.addAll( list );
        install();
        
    }
    
    
    public void defaults( ActionEvent actionEvent, View source ) throws BsmException {
        
        // Replaces the working formats with ones built from defaultFormats and rebuilds; the grid
        // is not read first, so current edits are discarded and selectedIndexes is left as it was.
        setFormats( defaultFormats );
        
    }
    
    
    public void bottom( ActionEvent actionEvent, View source ) throws BsmException {
        
        updateModel();
        List<ValueBasedFormat> list = new ArrayList<>();
        CollectionUtils.add( list, formats.iterator() );
        CollectionUtils.bottom( list, selectedIndexes );
        formats.clear();
        formats.addAll( list );
        install();
        
    }
    
    
    public void up( ActionEvent actionEvent, View source ) throws BsmException {
        
        updateModel();
        List<ValueBasedFormat> list = new ArrayList<>();
        CollectionUtils.add( list, formats.iterator() );
        CollectionUtils.up( list, selectedIndexes );
        formats.clear();
        formats.addAll( list );
        install();
        
    }
    
    
    public void down( ActionEvent actionEvent, View source ) throws BsmException {
        
        updateModel();
        List<ValueBasedFormat> list = new ArrayList<>();
        CollectionUtils.add( list, formats.iterator() );
        CollectionUtils.down( list, selectedIndexes );
        formats.clear();
        formats.addAll( list );
        install();
        
    }
    
    
    /**
     * Selects every format row that was not selected; for example with 4 formats and {1, 3} ticked
     * the result is {0, 2}, and blank rows are never selected.
     */
    public void invert( ActionEvent actionEvent, View source ) throws BsmException {
        
        updateModel();
        SortedSet<Integer> sortedSet = new TreeSet<>();
        for ( int i = 0; i < formats.size(); ++i ) {
            Integer index = Integer.valueOf( i );
            if ( ! selectedIndexes.contains( index ) ) { 
                sortedSet.add( index );
            }
        }
        selectedIndexes = sortedSet;
        install();
        
    }
    
    
    /**
     * The TreeSet yields indexes in ascending order, and each removal shifts later formats down by
     * one, so each index is reduced by the number already removed; for example {1, 3} removes
     * position 1, then position 2.
     */
    public void remove( ActionEvent actionEvent, View source ) throws BsmException {
        
        updateModel();
        int removed = 0;
        for ( Integer index : selectedIndexes ) {
            formats.remove( index.intValue() - removed );
            ++removed;
        }
        selectedIndexes.clear();
        install();
        
    }
    

    @Override
    public View createView( Application callerApplication, Document document ) {
        
        try {
            // Reads the formats from the given document; if it cannot be parsed the error is shown
            // and no view is returned.
            MutableValueBasedFormats formats = new PersistentValueBasedFormats( document );
            return new ValueBasedFormatEditor(
                callerApplication,
                formats,
                new FormatChangeListener(){
                    
                    @Override
                    public void formatChanged( String name, ValueBasedFormats formats ) {
                        // The cast holds because setFormats keeps a PersistentValueBasedFormats as
                        // that type, and confirm passes that object here.
                        try {
                            ( (PersistentValueBasedFormats)formats ).save();
                        }
                        catch ( BsmException e ) {
                            application.log( e );
                        }
                    }
                    
                },
                null,
                defaultFormats
            );
        }
        catch ( ParseException ex ) {
            application.show( ex );
            return null;
        }
        
    }

    
}
