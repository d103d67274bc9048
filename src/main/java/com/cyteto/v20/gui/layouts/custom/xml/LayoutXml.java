/*
 * Converts a layout between its in-memory form and an XML form read and written by XStream, in
 * which each tab's rows are kept as a compact text grid. The constructor walks a Layout and writes
 * one text block per tab, holding fieldset headers, separator markers, quoted captions-above lines
 * and field names with modifier prefixes, and it adds one FieldXml per placed field. getLayout
 * reverses this. It parses each tab's text line by line through SpecialLine and Group into
 * FieldRows of SimpleFields, then applies the Fieldsets, Labels and Field entries, and finally
 * adds document fields that must appear but were not placed. parse and marshal register the
 * annotated classes before reading or writing.
 */
package com.cyteto.v20.gui.layouts.custom.xml;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.Dimension;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.Field;
import com.cyteto.v20.gui.layouts.FieldRow;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.LayoutType;
import com.cyteto.v20.gui.layouts.ListColumns;
import com.cyteto.v20.gui.layouts.Separator;
import com.cyteto.v20.gui.layouts.TabOrder;
import com.cyteto.v20.gui.layouts.base.DocumentFieldWrapper;
import com.cyteto.v20.gui.layouts.base.SimpleButtons;
import com.cyteto.v20.gui.layouts.base.SimpleField;
import com.cyteto.v20.gui.layouts.custom.CustomLayout;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ParameterParser;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.xml.XStreamFile;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * The XStream-mapped root element; the annotated fields become attributes or implicit child lists,
 * while id is set through the constructors or setId and handed to the CustomLayout that getLayout
 * builds.
 */
@XStreamAlias( "Layout" )
public class LayoutXml {

    /**
     * String form of the TabOrder; the constructor writes it from the order without the all-tab
     * entry, and getLayout turns it back with TabOrder.fromTabOrder.
     */
    @XStreamAlias( "TabOrder" )
    @XStreamAsAttribute
    protected String          tabOrder;

    /**
     * Name of a LayoutType constant, null when the layout has no type; getLayout applies it with
     * valueOf only when it is not empty.
     */
    @XStreamAlias( "Type" )
    @XStreamAsAttribute
    protected String          type;

    /**
     * Boxed so that an absent attribute stays null, which both getLayout and
     * getHideSingleFieldsets read as true.
     */
    @XStreamAlias( "HideSingleFieldsets" )
    @XStreamAsAttribute
    protected Boolean hideSingleFieldsets;

    /**
     * One entry per tab; each entry's rows text is the grid that getLayout parses.
     */
    @XStreamAlias( "Tabs" )
    @XStreamImplicit
    protected List<TabXml>    tabs         = new ArrayList<TabXml>();

    /**
     * Per-field properties; getLayout applies each entry to every field in the built layout that
     * has that name.
     */
    @XStreamAlias( "Fields" )
    @XStreamImplicit
    protected List<FieldXml>  fields       = new ArrayList<FieldXml>();

    /**
     * Caption overrides and styles, keyed by name in getLayout; a name may match a field, a quoted
     * item caption, a caption-above text or a row name.
     */
    @XStreamAlias( "Labels" )
    @XStreamImplicit
    protected List<LabelXml>  labels       = new ArrayList<LabelXml>();

    /**
     * Conditions per tab and fieldset, applied once all rows from the grid exist.
     */
    @XStreamAlias( "Fieldsets" )
    @XStreamImplicit
    protected List<FieldsetXml>  fieldsets = new ArrayList<FieldsetXml>();

    private String        id;

    /**
     * Matches names made only of dashes, such as "-" or "---", which parseField turns into empty
     * space fields.
     */
    private static final Pattern SPACE_PATTERN = Pattern.compile( "^-+$" );


    /**
     * Serializes the layout's rows into text, one TabXml per tab that has rows; tabs are visited
     * in tab order, with "All" used when the order has no names and "NoTab" always visited last.
     */
    public LayoutXml( Layout layout, String id ) {
        this.id = id;
        TabOrder noAllTab = layout.getTabOrder().noAllTab();
        tabOrder = noAllTab.toString();
        type = layout.getType() == null ? null : layout.getType().name();
        List<String> tabNames = noAllTab.getNames();
        if( tabNames.isEmpty() )
            tabNames.add( "All" );
        tabNames.add( "NoTab" );
        for( String tabName : tabNames ) {
            List<FieldRow> rows = layout.getRows( tabName );
            if( rows != null ) {
                TabXml tab = new TabXml( tabName );
                tabs.add( tab );
                StringList rowsString = new StringList( "\n" );
                String currentFieldset = null;
                int indent = 0;
                // The row-name column is as wide as the longest named row plus three, to leave
                // room for ": " and a space; e.g. the names "Address" and "Phone" give an indent
                // of 10. Auto-grouped rows are not counted.
                for( FieldRow row : rows ) {
                    if( !row.getAutoGroup() )
                        indent = Math.max( row.getName().length()+3, indent );
                }
                String indentString = StringUtils.repeat( " ", indent );
                for( FieldRow row : rows ) {
                    Separator separator = row.getSeparatorAbove();
                    // The marker goes on its own line; the parser treats such lines as special and
                    // attaches the separator to the next field row.
                    if( separator != null )
                        rowsString.add( separator.getMarker() );
                    StringList rowString = new StringList( "   " );
                    StringList captionString = new StringList( "   " );
                    boolean hasCaptions = false;
                    boolean firstField = true;
                    for( Field field : row ) {
                        String fieldSet = field.getFieldSet();
                        // A fieldset header is written only before the first field of a row and
                        // only when the fieldset changes, so consecutive rows in one fieldset
                        // share a single header.
                        if( firstField && fieldSet != null && ( currentFieldset == null || !currentFieldset.equals( fieldSet ) ) ) {
                            // The flags are prepended in this order so a fixed, collapsed fieldset
                            // is written as "--[!-Name]--", which matches getLayout stripping "!"
                            // first and then "-".
                            String prepend = "";
                            if( !layout.getFieldSetExpanded( fieldSet ) )
                                prepend = "-"+prepend;
                            if( layout.getFieldSetFixed( fieldSet ) )
                                prepend = "!"+prepend;
                            rowsString.add( "--["+prepend+fieldSet+"]--" );
                            currentFieldset = fieldSet;
                        }
                        firstField = false;
                        // Every field gets a caption slot, left empty when it has no caption, so
                        // that caption and field columns keep the same index.
                        if( J.notEmpty( field.getAboveCaption() ) ) {
                            captionString.add( "\"" + field.getAboveCaption() + "\"" );
                            hasCaptions = true;
                        }
                        else {
                            captionString.add( "" );
                        }

                        String fieldName = field.getName();

                        // Each modifier that is set is prepended in turn, so the last one applied
                        // ends up first; e.g. a hidden secret field becomes the Secret character,
                        // then the Hidden character, then the name.
                        if( field.getFullWidth() )
                            fieldName = FieldModifier.Fullwidth.modifier() + fieldName;

                        if( field.getHidden() )
                            fieldName = FieldModifier.Hidden.modifier() + fieldName;
                        if( field.getReadOnly() )
                            fieldName = FieldModifier.ReadOnly.modifier() + fieldName;
                        if( field.getAlwaysRequired() )
                            fieldName = FieldModifier.Required.modifier() + fieldName;
                        if( field.getSecret() )
                            fieldName = FieldModifier.Secret.modifier() + fieldName;
                        // A group item caption is written as a quoted token before the name, and
                        // Group reads it back as that item's caption.
                        if( field.getGroupItem() != null )
                            fieldName = "\"" + field.getGroupItem() + "\" " + fieldName;

                        rowString.add( fieldName );
                        fields.add( new FieldXml( field ) );
                    }
                    // Named rows get "Name: " and auto-grouped rows get only spaces, both cut or
                    // padded to exactly indent characters; e.g. with an indent of 10, "Address"
                    // becomes "Address:  ".
                    String groupName = indentString;
                    if( !row.getAutoGroup() ) groupName = row.getName() + ": ";
                    groupName = ( groupName + indentString ).substring( 0, indent );
                    // When any field has a caption above, each caption and field name is padded to
                    // the longer of the two so the caption line sits column-aligned over the field
                    // line; e.g. a quoted "Street" (8 characters) over "street" (6) pads the name
                    // by two spaces.
                    if( hasCaptions ) {
                        StringList captions0 = captionString;
                        StringList fields0 = rowString;
                        captionString = new StringList( "   " );
                        rowString = new StringList( "   " );
                        for( int i = 0; i < captions0.size(); i++ ) {
                            String caption = captions0.getString( i );
                            String fieldName = fields0.getString( i );
                            int len = Math.max( caption.length(), fieldName.length() );
                            while( caption.length() < len )
                                caption += " ";
                            while( fieldName.length() < len )
                                fieldName += " ";
                            captionString.add( caption );
                            rowString.add( fieldName );
                        }
                        // The caption line gets only spaces in the row-name column, so after
                        // trimming it begins with a quote, which is what the parser looks for on a
                        // captions-above line.
                        rowsString.add( indentString + captionString.toString() );
                    }
                    rowsString.add( groupName + rowString.toString() );
                }
                tab.setRows( rowsString.toString() );
            }
        }

    }


    private LayoutXml( String id ) {
        this.id = id;
    }


    public String getTabOrder() {
        return tabOrder;
    }


    public void setTabOrder( String tabOrder ) {
        this.tabOrder = tabOrder;
    }


    public void addTab( TabXml tab ) {
        tabs.add( tab );
    }


    public List<TabXml> getTabs() {
        return tabs;
    }


    public void setTabs( List<TabXml> tabs ) {
        this.tabs = tabs;
    }


    /**
     * Uses the shared Captions instance for the translations and value captions registered while
     * building.
     */
    public CustomLayout getLayout( Layout baseLayout, String clientId, Document document ) {
        Captions captions = Captions.getInstance();
        return getLayout( baseLayout, clientId, document, captions );
    }


    /**
     * Builds a CustomLayout from the stored text and entries. The order matters: rows are created
     * from the grid first, because the fieldset, row-caption and Field-entry passes work on fields
     * and rows already added, and the final pass checks what the grid placed. The document
     * supplies fallback row captions, names for inline value collections and the fields that must
     * appear.
     */
    public CustomLayout getLayout( Layout baseLayout, String clientId, Document document, Captions captions ) {

        CustomLayout layout = new CustomLayout( baseLayout, id );
        layout.setTabOrder( TabOrder.fromTabOrder( tabOrder ) );
        if( J.notEmpty( type ) )
            layout.setType( LayoutType.valueOf( type ) );
        // A missing attribute defaults to hiding single fieldsets.
        layout.setHideSingleFieldsets( hideSingleFieldsets == null ? true : hideSingleFieldsets );

        // Declared outside the tab loop, so a fieldset opened in one tab carries into the next tab
        // until another header appears.
        String currentFieldset = null;

        Map<String, LabelXml> labelMap = new HashMap<String, LabelXml>();
        // Labels with a colspan are names that can appear quoted inside a field row; listing them
        // keeps such a row from being taken for a captions-above line.
        Set<String> notAboveCaptions = new HashSet<String>();
        for( LabelXml labelXml : J.iterable( labels ) ) {
            labelMap.put( labelXml.getName(), labelXml );
            if( labelXml.hasColspan() )
                notAboveCaptions.add( labelXml.getName() );
        }

        for( TabXml tab : tabs ) {

            if( tab.getCondition() != null ) {
                layout.setTabCondition( tab.getName(), tab.getCondition() );
            }

            // StringTokenizer drops empty tokens, so truly blank lines vanish; only lines that
            // hold whitespace reach the empty-row branch after trimming.
            StringTokenizer lines = new StringTokenizer( J.safe( tab.getRows() ), "\n\r" );
            while( lines.hasMoreTokens() ) {
                // Reset for each row: special lines before a field row (fieldset headers,
                // dividers, comments, blanks, captions above) accumulate into one SpecialLine that
                // applies to that row only.
                SpecialLine specialLine = null;
                String line = lines.nextToken().trim();
                if( line != null ) {
                    // Consumes special lines one after another until a field row is found; if the
                    // text ends while skipping, line becomes null and nothing more is built from
                    // this tab.
                    do {
                        specialLine = SpecialLine.check( line, specialLine, notAboveCaptions );
                        if( specialLine != null && specialLine.fieldSet != null ) {
                            // The header text may carry "!" for fixed and then "-" for collapsed;
                            // e.g. "!-Address" yields fieldset "Address", fixed and not expanded.
                            // Only states that differ from the defaults are set on the layout.
                            currentFieldset = specialLine.fieldSet;
                            boolean fixed = false;
                            boolean expanded = true;
                            if( currentFieldset.startsWith( "!" ) ) {
                                currentFieldset = currentFieldset.substring( 1 );
                                fixed = true;
                            }
                            if( currentFieldset.startsWith( "-" ) ) {
                                currentFieldset = currentFieldset.substring( 1 );
                                expanded = false;
                            }
                            if( fixed )
                                layout.setFieldSetFixed( currentFieldset, true );
                            if( !expanded )
                                layout.setFieldSetExpanded( currentFieldset, false );
                        }
                        if( specialLine != null && specialLine.skip ) {
                            line = null;
                            if( lines.hasMoreElements() ) {
                                line = lines.nextToken().trim();
                            }
                        }
                    }
                    while( specialLine != null && specialLine.skip && line != null );
                }
                if( line == null )
                    continue;
                FieldRow row = null;
                // Splits the row into an optional explicit group name and its items.
                Group group = new Group( line );
                // Counts every item, including ones with empty names, so captions above are
                // matched to items by position.
                int fieldIndex = 0;
                for( GroupItem item : group ) {
                    String fieldName = item.name;
                    if( J.notEmpty( fieldName ) ) {
                        // The n-th quoted caption above goes to the n-th item; items past the end
                        // of the caption list get none.
                        String captionAbove = null;
                        if( specialLine != null && specialLine.captionsAbove != null )
                            if( specialLine.captionsAbove.size() > fieldIndex )
                                captionAbove = specialLine.captionsAbove.get( fieldIndex );
                        SimpleField field = parseField( baseLayout, tab.getName(), fieldName, captionAbove, currentFieldset, item.isLabel );
                        // A separator from a preceding divider or blank line is set on every field
                        // of the row.
                        if( specialLine != null && specialLine.separator != null )
                            field.setSeparatorAbove( specialLine.separator );
                        LabelXml labelXml = null;
                        // A label entry is looked up by the item's quoted caption when there is
                        // one, otherwise by the field name.
                        String itemCaption = item.caption;
                        if( itemCaption != null ) {
                            labelXml = labelMap.get( itemCaption );
                        }
                        else {
                            if( labelXml == null )
                                labelXml = labelMap.get( fieldName );
                        }
                        if( labelXml != null ) {
                            // A label with a caption replaces the item caption; its style is put
                            // on the field except when the field is the first item of an
                            // auto-grouped row.
                            if( labelXml.getCaption() != null )
                                itemCaption = labelXml.getCaption();
                            field.setRawHtmlCaption( labelXml.getRawHtml() );
                            if( row != null || group.getGroup() != null )   // apply caption style to row/group label
                                field.setCaptionStyle( labelXml.getStyle() );
                        }
                        // A caption above can also name a label entry, which then supplies its
                        // style and may replace its text.
                        LabelXml aboveLabelXml = labelMap.get( field.getAboveCaption() );
                        if( aboveLabelXml != null ) {
                            field.setAboveCaptionStyle( aboveLabelXml.getStyle() );
                            if( aboveLabelXml.getCaption() != null )
                                field.setAboveCaption( aboveLabelXml.getCaption() );
                        }
                        // In an auto-grouped row the item caption becomes the field's own caption;
                        // in an explicit group it becomes the group item text instead.
                        if( group.getGroup() == null ) {
                            if( itemCaption != null )
                                field.setCaption( Captions.parse( itemCaption ) );
                        }
                        else {
                            field.setGroupItem( itemCaption );
                        }
                        // The first field with a name opens the row. Its name defaults to the
                        // field name, and its caption comes from the field or, failing that, from
                        // the document; an explicit group overrides both, and a leading label item
                        // supplies its caption as the name.
                        if( row == null ) {
                            String groupName = field.getName();
                            LocalizedString caption = field.getCaption();
                            if( caption == null && document != null && document.hasValue( field.getName() ) ) {        // no caption yet but field is in document: take the caption from the document
                                caption = Loc.untranslated( document.getCaption( field.getName() ) );
                            }
                            if( group.getGroup() != null ) {    // use Group: definition
                                groupName = group.getGroup();
                                caption = Loc.name( groupName );
                            }
                            else if( item.isLabel ) {   // first item is a label - use its caption as group name
                                groupName = item.caption;
                            }
                            row = new FieldRow( groupName, caption );
                            row.setAutoGroup( group.getGroup() == null );
                            layout.addRow( tab.getName(), row );
                        }
                        // Later items on the same line join the row opened by the first one.
                        row.add( field );
                    }
                    fieldIndex++;
                }
            }
        }

        for( FieldsetXml fieldsetXml : J.iterable( fieldsets ) ) {
            layout.setFieldsetCondition( fieldsetXml.getTab(), fieldsetXml.getName(), fieldsetXml.getCondition() );
            layout.setFieldsetStateCondition( fieldsetXml.getTab(), fieldsetXml.getName(), fieldsetXml.getStateCondition() );
        }

        // apply captions to groups
        for( FieldRow row : layout.getAllRows() ) {
            // Row names are matched against label names; a label caption replaces the row caption
            // under the "Document" category.
            LabelXml labelXml = labelMap.get( row.getName() );
            if( labelXml != null ) {
                if( labelXml.getCaption() != null )
                    row.setCaption( new LocalizedString( "Document", labelXml.getCaption() ) );
                row.setRawHtmlCaption( labelXml.getRawHtml() );
                row.setCaptionStyle( labelXml.getStyle() );
            }
        }

        // read properties from <Field> entries
        for( FieldXml fieldXml : J.iterable( fields ) ) {
            // A name can occur on several tabs, so the entry applies to each occurrence; the cast
            // expects every field returned here to be a SimpleField, as parseField creates.
            for( Field fieldEntry : layout.getFields( fieldXml.getName() ).values() ) {
                SimpleField field = (SimpleField) fieldEntry;

                Buttons buttons = null;
                if( J.notEmpty( fieldXml.getButtons() ) )
                    buttons = SimpleButtons.parse( fieldXml.getButtons() );

                if( buttons != null ) {
                    field.setButtons( buttons );
                }
                // Labels are keyed by the group item text for fields in explicit groups, otherwise
                // by the field name.
                String labelName = field.getGroupItem();
                if( labelName == null )
                    labelName = field.getName();
                LabelXml labelXml = labelMap.get( labelName );
                if( labelXml != null ) {
                    field.setCaptionStyle( labelXml.getStyle() );
                }

                String caption = null;
                // Caption precedence is a non-empty label caption first, then the entry's own
                // caption; a label caption also renames the group item.
                if( labelXml != null && J.notEmpty( labelXml.getCaption() ) ) {     // overwrite caption as defined in <Labels>
                    caption = labelXml.getCaption();
                    if( field.getGroupItem() != null )
                        field.setGroupItem( caption );
                }
                else if( J.notEmpty( fieldXml.getCaption() ) ) {
                    caption = fieldXml.getCaption();
                }

                if( caption != null )
                    field.setCaption( new LocalizedString( "Document", caption ) );

                if( J.notEmpty( fieldXml.getDimension() ) )
                    field.setDimension( new Dimension( fieldXml.getDimension() ) );

                // An unknown style name makes valueOf throw, and the error is reported through
                // BSM.fatal together with the bad value.
                if( J.notEmpty( fieldXml.getListStyle() ) ) {
                    try {
                        field.setListStyle( ListStyle.valueOf( fieldXml.getListStyle() ) );
                    }
                    catch( Throwable ex ) {
                        BSM.fatal( ex, "Invalid list style: '"+fieldXml.getListStyle()+"'" );
                    }
                }

                // List columns come from the column order string, the column entries, or both,
                // with entries appended after the parsed columns; geometries are generated for the
                // configured columns per row when the columns lack valid ones.
                if( fieldXml.isAList() ) {
                    ListConfig listConfig = new ListConfig();
                    listConfig.setRowsPerPage( fieldXml.getRowsPerPage() );
                    listConfig.setColumnsPerRow( fieldXml.getColumnsPerRow() );
                    listConfig.setNewRows( fieldXml.getNewRows() );
                    listConfig.setButtons( buttons );
                    listConfig.setMultiLine( fieldXml.getMultiLine() );
                    listConfig.setGroupField( fieldXml.getGroup() );
                    field.setListConfig( listConfig );
                    ListColumns listColumns = null;
                    String columnOrder = fieldXml.getColumnOrder();
                    if( J.notEmpty( columnOrder ) )
                        listColumns = ListColumns.parseProperty_ColumnConfig( columnOrder, listConfig.getColumnsPerRow() );
                    if( J.notNull( fieldXml.getColumns() ) ) {
                        if( listColumns == null )
                            listColumns = new ListColumns();
                        for( ColumnXml columnXml : fieldXml.getColumns() ) {
                            listColumns.add( columnXml.createColumn() );
                        }
                    }                           // generate geometries if the columns lack valid ones
                    if( listColumns != null ) {
                        if( !listColumns.geometriesOk() )
                            listColumns.generateAutoGeometries( listConfig.getColumnsPerRow() );
                    }
                    field.setListColumns( listColumns );
                }

                String captionsCategory = fieldXml.getCaptionsCategory();
                if( !J.isEmpty( captionsCategory ) )
                    field.setCaptionsCategory( captionsCategory );

                // Translations are stored under the "Document" category, keyed by the entry's
                // caption, or by the field name when the entry has none.
                String fieldCaption = fieldXml.getCaption();
                if( J.isEmpty( fieldCaption ) )
                    fieldCaption = field.getName();
                for( TranslationXml translation : J.each( fieldXml.getTranslations() ) ) {
                    captions.set( translation.getLanguage(), "Document", fieldCaption, translation.getTranslation() );
                }

                if( J.notEmpty( fieldXml.getQuery() ) )
                    field.setQuery( fieldXml.getQuery() );

                // A named collection wins over inline values. Inline values are stored as a server
                // collection named from the document's datastore, type and field name, e.g.
                // "AutoCollection_ds_Order_status", under client "0" when no client is given or
                // clientId is "*". This path reads the document, so it needs one. Each value also
                // registers its captions in the field's captions category.
                if( J.notEmpty( fieldXml.getCollection() ) )
                    field.setCollectionName( fieldXml.getCollection() );
                else if( J.notNull( fieldXml.getValues() ) ) {
                    ValueList collection = new ValueList();
                    for( ValueXml value : fieldXml.getValues() ) {
                        collection.add( new Value( value.getValue() ) );
                        value.registerCaptions( captions, field.getCaptionsCategory() );
                    }
                    String datastoreName = document.getDatastoreName();
                    String documentType = document.getType();
                    String name = "AutoCollection_" + datastoreName + "_" + documentType + "_" + field.getName();
                    if( J.isEmpty( clientId ) || J.equal( "*", clientId ) )
                        clientId = "0";
                    Server.getServerCollectionManager().setCollection( clientId, name, collection );
                    field.setCollectionName( name );
                }

            }
        }

        // Rows made here for forced fields, kept separately so that several forced fields sharing
        // a Group property land in one row.
        List<FieldRow> rows = new ArrayList<FieldRow>();

        if( document != null ) {

            for( DocumentField templateField : document.getFields() ) {
                boolean newRow = false;
                // Only fields marked to force their layout and not already placed anywhere in the
                // layout are added.
                if( templateField.getForceLayout() ) {
                    Field layoutField = new DocumentFieldWrapper( templateField );
                    Collection<String> tabs = templateField.getTabs();
                    boolean fieldAvailableInLayout = layout.getFields( layoutField.getName() ).values().size() > 0;
                    if( !fieldAvailableInLayout ) {
                        // The row name is the Group property, or the field's own name when none is
                        // set.
                        Value group = templateField.getProperty( "Group" );
                        if( J.isNull( group ) )
                            group = new Value( templateField.getName() );
                        FieldRow row = null;
                        for( FieldRow currentRow : rows ) {
                            if( currentRow.getName().equals( group.stringValue() ) ) {
                                row = currentRow;
                                break;
                            }
                        }
                        if( row == null ) {
                            row = new FieldRow( group.stringValue(), templateField.getCaption() );
                            rows.add( row );
                            newRow = true;
                        }

                        // A GroupItem property wraps the field in a SimpleField whose caption is
                        // that text.
                        Value groupItem = templateField.getProperty( "GroupItem" );
                        if( J.notNull( groupItem ) ) {
                            layoutField = new SimpleField( layoutField );
                            ( (SimpleField) layoutField ).setCaption( Loc.name( groupItem.stringValue() ) );
                        }

                        row.add( layoutField );

                        // Only a new row is added to the layout; later fields of the same group
                        // join the row object already placed. If the template field lists no tabs,
                        // the row goes to the first tab in the order, or to "All" when the order
                        // is empty; otherwise it goes to each listed tab, and tabs missing from
                        // the order are appended to it.
                        if( newRow ) {
                            if( J.isEmpty( tabs ) ) {
                                if( layout.getTabOrder().size() > 0 )
                                    layout.addRow( layout.getTabOrder().getNames().get( 0 ), row );
                                else
                                    layout.addRow( "All", row );
                            } else {
                                for( String tabName : tabs ) {
                                    if( layout.getTabOrder().getIndex( tabName ) == -1 )
                                        layout.getTabOrder().add( tabName );
                                    layout.addRow( tabName, row );
                                }
                            }
                        }

                    }

                }
            }
        }

        return layout;
    }


    /**
     * Turns one grid token into a SimpleField. Labels keep their name unchanged and get no base
     * field, and a dash-only token becomes a space field. Any other token has its leading modifier
     * characters stripped into flags and is paired with the base layout's field of the same tab
     * and name.
     */
    private SimpleField parseField( Layout baseLayout, String tabName, String fieldName, String aboveCaption, String fieldset, boolean isLabel ) {
        Boolean hidden = false;
        Boolean readonly = false;
        Boolean required = false;
        Boolean secret = false;
        Boolean fullwidth = false;
        boolean space = false;
        Field baseField = null;
        if( !isLabel ) {
            space = SPACE_PATTERN.matcher( fieldName ).matches();     // "-", "--", "---"... mark an empty space field
            if( !space ) {
                // Each modifier is checked once, in enum declaration order, against the current
                // first character, so stacked prefixes are all removed only when they follow that
                // order.
                for( FieldModifier modifier : FieldModifier.values() ) {
                    if( fieldName.charAt( 0 ) == modifier.modifier() ) {
                        if( modifier == FieldModifier.Hidden ) {
                            hidden = true;
                            fieldName = fieldName.substring( 1 );
                        }
                        else if( modifier == FieldModifier.ReadOnly ) {
                            readonly = true;
                            fieldName = fieldName.substring( 1 );
                        }
                        else if( modifier == FieldModifier.Required ) {
                            required = true;
                            fieldName = fieldName.substring( 1 );
                        }
                        else if( modifier == FieldModifier.Secret ) {
                            secret = true;
                            fieldName = fieldName.substring( 1 );
                        }
                        else if( modifier == FieldModifier.Fullwidth ) {
                            fullwidth = true;
                            fieldName = fieldName.substring( 1 );
                        }
                    }
                }

                if( baseLayout != null )
                    baseField = baseLayout.getField( tabName, fieldName );
            }
        }

        SimpleField field = new SimpleField( baseField, fieldName, null, null, fieldset, null, null, required, hidden, readonly, secret, fullwidth, null, null, aboveCaption, space, isLabel );
        return field;
    }


    /**
     * Annotations must be processed before reading so the element and attribute aliases resolve;
     * ColumnXml is registered as well, for the list columns inside Field entries.
     */
    public static LayoutXml parse( XStreamFile xfile ) throws IOException {
        XStream parser = xfile.getXStream();
        parser.processAnnotations( LayoutXml.class );
        parser.processAnnotations( TabXml.class );
        parser.processAnnotations( ColumnXml.class );
        LayoutXml layout = (LayoutXml) xfile.fromXml();
        return layout;
    }


    /**
     * Writes this object using the same aliases that reading relies on.
     */
    public void marshal( XStreamFile xfile ) throws IOException {
        XStream parser = xfile.getXStream();
        parser.processAnnotations( LayoutXml.class );
        parser.processAnnotations( TabXml.class );
        xfile.toXml( this );
    }


    /**
     * Carries what the special lines before a field row said: captions above, a separator and a
     * fieldset header; skip marks that the line just checked was consumed.
     */
    private static class SpecialLine {
        public List<String> captionsAbove;
        public Separator separator;
        public boolean skip = false;
        private String fieldSet;


        /**
         * Classifies one trimmed line, updating the given SpecialLine or creating one, and returns
         * it unchanged (possibly null) for an ordinary field row. The fieldset test runs before
         * the divider test because "--[Name]--" also starts and ends with "--".
         */
        public static SpecialLine check( String line, SpecialLine specialLine, Set<String> notAboveCaptions ) {
            if( specialLine != null )
                specialLine.skip = false;
            // E.g. "--[!-Address]--" yields "!-Address"; without a closing "]--", everything after
            // "--[" is kept.
            if( line.startsWith( "--" ) && line.indexOf( "--[" ) != -1 ) {
                line = J.afterFirst( line,  "--[" );
                if( line.indexOf( "]--" ) != -1 )
                    line = J.beforeFirst( line,  "]" );
                line = line.trim();
                specialLine = create( specialLine );
                specialLine.fieldSet = line;
                specialLine.skip = true;
            } else if( line.startsWith( "--" ) && line.endsWith( "--" ) ) {                // a complete divider line? "----------"
                specialLine = create( specialLine );
                specialLine.separator = Separator.Line;
                specialLine.skip = true;
            } else if( line.startsWith( "//" ) ) {                // a comment
                specialLine = create( specialLine );
                specialLine.skip = true;
            } else if( J.isEmpty( line ) ) {                // an empty row
                specialLine = create( specialLine );
                specialLine.separator = Separator.Space;
                specialLine.skip = true;
            } else {                                            // "Caption1" "Caption2" "Caption3" above fields fieldA fieldB fieldC
                List<String> currentCaptionsAbove = checkCaptionsAbove( line, notAboveCaptions );
                if( J.notNull( currentCaptionsAbove ) ) {
                    specialLine = create( specialLine );
                    specialLine.captionsAbove = currentCaptionsAbove;
                    specialLine.skip = true;
                }
            }
            return specialLine;
        }

        /**
         * Creates the object only on demand, so a row preceded by no special lines keeps a null
         * SpecialLine.
         */
        private static SpecialLine create( SpecialLine specialLine ) {
            if( specialLine == null )
                specialLine = new SpecialLine();
            return specialLine;
        }


        /**
         * Recognizes a captions-above line: it must start with a quote, and every token must be
         * quoted and must not be a colspan label name. E.g. "Street" "City" gives [Street, City],
         * while "Street" city gives null and the line is parsed as a field row.
         */
        private static List<String> checkCaptionsAbove( String line, Set<String> notAboveCaptions ) {
            if( J.isEmpty( line ) )
                return null;
            line = line.trim();
            if( !line.startsWith( "\"" ) )
                return null;

            List<String> captions = new ArrayList<String>();
            ParameterParser tokens = new ParameterParser( line );
            while( tokens.hasNext() ) {
                String token = tokens.next();
                if( notAboveCaptions.contains( token ) ) {
                    return null;
                }
                captions.add( token );
                if( tokens.getQuote() == null ) {
                    return null;
                }
            }
            return captions;
        }

    }


    /**
     * Parses one field row into an optional group name and its items, in order.
     */
    private static class Group implements Iterable<GroupItem> {
        private String group;
        private List<GroupItem> items = new ArrayList<GroupItem>();


        public Group( String line ) {
            // Text before the first colon is the group name unless it contains "${", in which case
            // the colon stays part of the line. E.g. Name: "First" first "Last" last gives group
            // Name with the items first and last, captioned First and Last.
            if( line.indexOf( ':' ) != -1 ) {
                String group = StringUtils.beforeFirst( line, ':' ).trim();
                if( !group.contains( "${" ) ) {    // remove group name
                    this.group = group;
                    line = StringUtils.afterFirst( line, ':' );
                }
            }
            ParameterParser tokens = new ParameterParser( line );
            while( tokens.hasNext() ) {
                String field = tokens.next().trim();
                String caption = null;
                // A quoted token is a caption. Followed by an unquoted token, it captions that
                // field; followed by another quoted token, or by nothing, each quoted token
                // becomes a label item.
                if( tokens.getQuote() != null ) {
                    caption = field;
                    field = null;
                    if( tokens.hasNext() ) {
                        field = tokens.next();
                        if( tokens.getQuote() != null ) {
                            items.add( new GroupItem( caption ) );
                            items.add( new GroupItem( field ) );
                            field = null;
                        }
                    }
                    else {
                        items.add( new GroupItem( caption ) );
                    }
                }
                if( field != null ) {
                    items.add( new GroupItem( field, caption ) );
                }
            }
        }


        public String getGroup() {
            return group;
        }


        public Iterator<GroupItem> iterator() {
            return items.iterator();
        }

    }


    /**
     * One grid item; label items are named "text" and carry their text in caption.
     */
    private static class GroupItem {
        String name;
        String caption;
        boolean isLabel;


        public GroupItem( String field, String caption ) {
            this.name = field;
            this.caption = caption;
        }


        public GroupItem( String caption ) {
            this.caption = caption;
            this.name = "text";
            isLabel = true;
        }

    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    /**
     * Null reads as true, matching the default that getLayout applies.
     */
    public boolean getHideSingleFieldsets() {
        return hideSingleFieldsets == null || hideSingleFieldsets;
    }


    public void setHideSingleFieldsets( boolean hideSingleFieldsets ) {
        this.hideSingleFieldsets = hideSingleFieldsets;
    }

    public void setId( String id ) {
        this.id = id;
    }

}
