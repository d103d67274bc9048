/*
 * Presents a dialog in which the user fills in a query's user parameters and, optionally, the
 * figure settings (chart period, start, end, interval, maximum age). It then turns those entries
 * back into a query and an updated settings document. The constructor loads a layout from
 * QueryParameters.rav with sections chosen by flags and access rights, adds one row per distinct
 * parameter, and then adds the figure fields. Form events come back to actionPerformed. Confirm
 * events keep Start/End and ChartPeriod consistent with each other. Commands carrying the caller's
 * prefix first sync the form into the stored settings document and are then forwarded to the
 * caller's listener, which can read the result through getQuery, getQueryParameters and
 * getIdqlDocument.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.datastore.impl.UserParameter;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryParameterDialog extends View implements
        ExtendedActionListener {

    /**
     * Only the entity of this ref is reused; the constructor pairs it with a freshly created uid
     * entity so every dialog instance gets its own ref.
     */
    public static final Gui5Ref REF = new Gui5Ref( "QueryParameterDialog" );

    private final static String RAV_FILE = "QueryParameters.rav";

    /**
     * Constant names are used directly as document field names: addFigureFields,
     * updateIdqlDocument and contains compare or look up fields by toString().
     */
    public enum FigureField {
        ChartPeriod( (byte) 0 ),
        Start( (byte) 4 ),
        End( (byte) 4 ),
        Period( (byte) 0 ),
        MaxAge( (byte) 2 );

        private byte type;

        FigureField( byte type ) {
            this.type = type;
        }

        public byte getType() {
            return type;
        }

        /**
         * Exact, case-sensitive match against the constant names; a null name gives false because
         * equals(null) is false.
         */
        public static boolean contains( String name ) {
            for ( FigureField field : FigureField.values() ) {
                if ( field.toString().equals( name ) ) return true;
            }
            return false;
        }
    }

    /**
     * Parameters with these names are filled from Start/End by updateInterval and are never shown
     * as rows in the parameter form.
     */
    public enum ChartPeriodField {
        ChartStart,
        ChartEnd;

        public static boolean contains( String name ) {
            for ( ChartPeriodField field : ChartPeriodField.values() ) {
                if ( field.toString().equals( name ) ) return true;
            }
            return false;
        }

        /**
         * True as soon as one user parameter is ChartStart or ChartEnd; a query with no user
         * parameters gives false.
         */
        public static boolean hasChartPeriodFields( DocumentFinder idqlQuery ) {
            List<UserParameter> parameters = idqlQuery.getUserParameters();
            for ( UserParameter parameter : parameters )
                if ( contains( parameter.name ) ) return true;
            return false;
        }

        /**
         * Example: parameters [ChartStart, Region] give true, while [ChartStart, ChartEnd] give
         * false. The constructor uses this so that a query whose only parameters are chart-period
         * fields does not get the hasParameters layout section.
         */
        public static boolean hasOtherParameters( DocumentFinder idqlQuery ) {
            List<UserParameter> parameters = idqlQuery.getUserParameters();
            for ( UserParameter parameter : parameters )
                if ( !contains( parameter.name ) ) return true;
            return false;
        }

    }

    /**
     * Marks the companion dropdown field of a parameter; getQuery and getDefaultValues strip it to
     * recover the parameter name.
     */
    private final static String SELECTION_FIELD_PREFIX = "Selection-";
    private DocumentFinder query;
    private Document idqlDocument;
    private String actionPrefix;
    private ExtendedActionListener listener;
    private DocumentList documentsOfType;
    /**
     * Holds the parameter names already given a field, in order, so that a repeated name in the
     * query's parameter list is skipped.
     */
    private List<String> parameterNames = new ArrayList<String>();
    private ReportDefinition reportDefinition;
    private OutputFormat outputFormat;

    private String documentType;
    /**
     * Both flags are overwritten in the constructor from system properties; SUPPORT_DROPDOWN
     * decides whether parameters with a value selection get a dropdown field.
     */
    private boolean SUPPORT_DROPDOWN = true;
    private boolean SUPPORT_DATEPERIOD = false;
    private SearchConfig searchConfig;

    @Override
    public void actionPerformed( ActionEvent e ) throws Exception {
        String command = e.getActionCommand();
        // Prefixed commands (the OK and Cancel actions wired in the constructor) are tested first,
        // so they are forwarded even if their text also matches a Confirm command.
        if ( command.startsWith( actionPrefix ) ) {
            if ( idqlDocument != null ) {
                // ChartStart/ChartEnd are refreshed from Start/End before the event leaves, so a
                // listener calling getQuery sees the current dates.
                updateInterval();
                updateIdqlDocument();

            }
            // The listener runs only after the sync, so getIdqlDocument already returns the edited
            // figure values.
            listener.actionPerformed( e );
        } else if ( command.equals( "ConfirmTimespan" ) ) {
            confirmTimespan();
        } else if ( command.equals( "ConfirmChartPeriod" ) ) {
            confirmChartPeriod();
        } else if ( command.startsWith( "ConfirmChartPeriod" ) ) {
            confirmChartPeriod( command );
        }
    }

    /**
     * Copies each non-null figure value from the form into the stored settings document. Fields
     * the settings document does not already have are left out rather than added.
     */
    private void updateIdqlDocument() {
        // transfer from parameter dialog
        Document document = getDocument();
        for ( FigureField key : FigureField.values() ) {
            String fieldName = key.toString();
            Value value = document.getValue( fieldName );
            if ( value == null || value.isNull() ) continue;
            if ( idqlDocument.hasValue( fieldName ) )
                idqlDocument.setValue( fieldName, value );
        }
    }

    /**
     * Runs when Start or End is confirmed. If the period derived from ChartPeriod no longer has
     * exactly the entered start and end, ChartPeriod is switched to the fixed period. This keeps a
     * named period from later overwriting the typed dates in confirmChartPeriod.
     */
    private void confirmTimespan() {
        Document document = getDocument();
        TimePeriod period = getPeriod();
        if ( period != null ) {
            DateTime start = document.dateValue( "Start" );
            DateTime end = document.dateValue( "End" );
            if ( start == null || end == null || !period.getStart().equals( start )
                    || !period.getEnd().equals( end ) ) {
                document.setValue( "ChartPeriod", NamedPeriod.FIX_PERIOD
                        .getName() );
            }
        }
    }

    @SuppressWarnings("unused")
    private void confirmChartPeriod( String action ) {
    }

    /**
     * Runs when ChartPeriod is confirmed, and once from the constructor after the figure fields
     * exist. It writes the derived period's start and end into Start/End and redisplays the form;
     * without a period name nothing is changed except the redisplay.
     */
    private void confirmChartPeriod() {
        Document document = getDocument();
        TimePeriod period = getPeriod();
        if ( period != null ) {
            document.setValue( "Start", period.getStart() );
            document.setValue( "End", period.getEnd() );
        }
        redisplay();
    }

    /**
     * Each chart field is written only if the form has it. The value comes from the form's
     * Start/End when present and otherwise from the settings document. Requires idqlDocument to be
     * set, which actionPerformed checks.
     */
    private void updateInterval() {
        Document document = getDocument();
        if ( document.hasValue( "ChartStart" ) ) {
            Value v = idqlDocument.getValue( "Start" );
            if ( document.hasValue( "Start" ) ) v = document.getValue( "Start" );
            document.setValue( "ChartStart", v );
        }
        if ( document.hasValue( "ChartEnd" ) ) {
            Value v = idqlDocument.getValue( "End" );
            if ( document.hasValue( "End" ) ) v = document.getValue( "End" );
            document.setValue( "ChartEnd", v );
        }
    }

    /**
     * The form's ChartPeriod takes precedence over the one in the settings document. The period is
     * built from that name plus the form's current Start and End, and a missing name yields null,
     * which both callers skip.
     */
    private TimePeriod getPeriod() {
        TimePeriod period = null;
        Document document = getDocument();
        String periodName = idqlDocument.stringValue( "ChartPeriod" );
        if ( document.hasValue( "ChartPeriod" ) )
            periodName = document.stringValue( "ChartPeriod" );
        if ( periodName != null )
            period = DateUtils.createPeriod( periodName, document
                    .dateValue( "Start" ), document.dateValue( "End" ) );
        return period;
    }

    public QueryParameterDialog(
            Application application,
            DocumentFinder query,
            boolean hasParameters,
            boolean hasFigures,
            ExtendedActionListener listener,
            String actionPrefix,
            Document idqlDocument ) {

        super(
                application,
                new Gui5Ref( REF.getEntity(), View.createUidRef().getEntity() ) );

        setIcon( "fff_parameters" );

        // Read once per dialog instance; when the properties are unset the defaults make dropdowns
        // enabled and date periods disabled.
        SUPPORT_DROPDOWN = Value.toBoolean( System.getProperty(
                "bsm.idql.userParameters.supportDropDown", "true" ) );
        SUPPORT_DATEPERIOD = Value.toBoolean( System.getProperty(
                "bsm.idql.userParameters.supportDatePeriod", "false" ) );

        this.query = query;

        boolean showDescInParam = false;
        boolean hasDescription = false;
        // Used when no settings document is given or it has no LimitResult; it is written into the
        // form only after the layout and fields are installed.
        Value limit = new Value( (byte) 1 );
        if ( idqlDocument != null ) {
            // Later updates go to this newly built document, while the description and limit below
            // are still read from the argument.
            this.idqlDocument = new Document( idqlDocument, true, false );
            showDescInParam = idqlDocument.hasValue( "ShowDescInParam" )
                    && idqlDocument.booleanValue( "ShowDescInParam" );
            hasDescription = idqlDocument.hasValue( "Description" )
                    && !idqlDocument.getValue( "Description" ).isNull();
            if ( idqlDocument.hasValue( "LimitResult" ) )
                limit = idqlDocument.getValue( "LimitResult" );
        }
        this.actionPrefix = actionPrefix;
        this.listener = listener;

        // select sgui
        Set<String> definitions = new HashSet<String>();
        if ( hasParameters && ChartPeriodField.hasOtherParameters( query ) )
            definitions.add( "hasParameters" );
        if ( hasFigures ) definitions.add( "hasFigures" );

        Credential limitResultAccess = new Credential( "LimitQueryResult",
                new LocalizedString( "ACL", "LimitQueryResult" ) );

        // The limitResult section is shown only when the access list reports LimitQueryResult as
        // enabled.
        if ( application.getAcl().enabledOrNull( limitResultAccess, true ) )
            definitions.add( "limitResult" );

        if ( hasDescription && showDescInParam )
            definitions.add( "hasDescription" );

        RapidView sgui;
        try {
            sgui = new RapidView(
                    application,
                    QueryParameterDialog.class,
                    RAV_FILE,
                    definitions );
        } catch ( IOException ex ) {
            // A failure to load the layout file is rethrown unchecked, so the constructor declares
            // no checked exception.
            throw new RuntimeException( ex );
        }
        sgui.install( this );

        // The layout must already be installed so the added fields land in its tabs. Figure fields
        // come after the parameters, and confirmChartPeriod needs Start/End to exist before it can
        // set them.
        if ( hasParameters ) addParameterFields();
        if ( hasFigures ) {
            addFigureFields();
            confirmChartPeriod();
        }

        getDocument().set( "LimitResult", limit, false );

        // install controller
        setActionListener( this );

        if ( hasDescription && showDescInParam ) {
            LabelComponent lc = (LabelComponent) getFromTab(
                    null,
                    "lblDescription" );
            lc.setCaption( idqlDocument.stringValue( "Description" ) );
        }

        ButtonComponent button = (ButtonComponent) getFromTab( null, "bOk" );
        // Prefixing the OK and Cancel commands with actionPrefix is what makes actionPerformed
        // sync the form and forward them to the listener.
        button.setOnAction( "actionEvent:" + actionPrefix + "Ok" );

        button = (ButtonComponent) getFromTab( null, "bCancel" );
        button.setOnAction( "actionEvent:" + actionPrefix + "Cancel" );
    }

    /**
     * Report variant: there is no query and no parameter rows, and the settings document is built
     * from the report definition. The fields below are assigned after this() returns, so they are
     * still null while the main constructor runs.
     */
    public QueryParameterDialog(
            Application application,
            DocumentList documentsOfType,
            ReportDefinition reportDefinition,
            OutputFormat outputFormat,
            String documentType,
            boolean hasFigures,
            ExtendedActionListener listener,
            String actionPrefix ) {
        this( application, null, false, hasFigures, listener, actionPrefix,
                createIdqlDocument( application, reportDefinition ) );
        this.documentsOfType = documentsOfType;
        this.reportDefinition = reportDefinition;
        this.outputFormat = outputFormat;
        this.documentType = documentType;
    }

    /**
     * Seeds a new IDQLQuery settings document with the report's start, end and chart period.
     * Period is set only when the report has an interval.
     */
    private static Document createIdqlDocument(
            Application application,
            ReportDefinition reportDefinition ) {
        Document idqlDocument = application.create( "Settings", "IDQLQuery" );
        idqlDocument.setValue( "Start", reportDefinition.getPeriodStart() );
        idqlDocument.setValue( "End", reportDefinition.getPeriodEnd() );
        idqlDocument.setValue( "ChartPeriod", reportDefinition.getPeriod() );
        if ( reportDefinition.getInterval() != null ) {
            idqlDocument.setValue( "Period", reportDefinition.getInterval()
                    .getName() );
        }
        return idqlDocument;
    }

    // =========================================================================
    //
    // PARAMETERS
    //
    // =========================================================================

    private void addParameterFields() {
        // Builds one row per distinct parameter name: a label, an optional dropdown, and the
        // parameter field, each shown only when the parameter is visible. Hidden parameters still
        // get fields, so getQuery submits their values.
        Document document = getDocument();

        // create parameters
        List<UserParameter> parameters = query.getUserParameters();
        Map<String, DocumentField> fields = getFields( query, application );
        Map<String, String> defaultValues = getDefaultValues( idqlDocument );
        // Saved defaults from the settings document's DefaultValues text are applied first.
        for ( UserParameter parameter : parameters ) {
            String def = defaultValues.get( parameter.name );
            if ( def != null ) parameter.value = def;
        }

        // set application values
        Map<String, String> applicationValues = application
                .createQueryDefaultInputs();
        // Application default inputs are applied after the saved defaults, so they win. A
        // parameter that has one is also hidden from the form.
        for ( UserParameter parameter : parameters ) {
            String def = applicationValues.get( parameter.name );
            if ( def != null ) {
                parameter.value = def;
            }
        }

        parameterNames = new ArrayList<String>();
        // next() moves along the current row, and newLine() starts a new row after each visible
        // parameter field.
        Geometry geometry = new Geometry( 1, 1, 0, 0 );

        for ( int i = 0; i < parameters.size(); i++ ) {
            UserParameter parameter = parameters.get( i );
            try {
                String fieldName = parameter.name;
                // The first occurrence of a name wins; later parameters with the same name get no
                // field.
                if ( parameterNames.contains( fieldName ) ) continue;
                parameterNames.add( fieldName );
                boolean visible = !applicationValues.containsKey( fieldName )
                        && !ChartPeriodField.contains( fieldName );

                DocumentField field = fields.get( fieldName );
                Byte type = null;
                if ( field != null ) type = field.getType();

                if ( visible ) {
                    addLabel( geometry, fieldName, "PARAMETERS_LIST" );
                    geometry = geometry.next();
                }

                // add collection
                if ( field != null && SUPPORT_DROPDOWN
                        && field.hasValueSelection() ) {
                    String selectionFieldName = SELECTION_FIELD_PREFIX
                            + fieldName;
                    ValueList values = field.getAvailableValues( application );

                    // from query
                    Value queryName = field.getProperty( "Query" );
                    // When the field lists no values but names a query, that query is looked up.
                    // It is replaced by a plain query over its document type and run only if it is
                    // context-sensitive. This local variable shadows the query field inside this
                    // block.
                    if ( values.size() == 0 && queryName != null ) {
                        Query query = application.getQueryManager().getQuery(
                                application.getClientId(),
                                queryName.stringValue() );
                        if ( query.isContextSensitive() ) {
                            query = Query.create( query.getDocumentType() );
                            values = application.perform( query )
                                    .getCollection();
                        }
                    }

                    // add to context
                    application.getCollectionManager().setCollection(
                            selectionFieldName,
                            values );

                    // add SELECTION-field
                    Value value = new Value( (byte) 0 );
                    // The value type depends on the field: one type when it allows a document
                    // type, and for multi-selection another type that overrides it. That
                    // multi-selection type is the one getQuery joins into a comma-separated list.
                    if ( field.getAllowedDocumentType() != null ) value = new Value(
                            (byte) 8 );
                    if ( parameter.getAllowMultiSelection() ) {
                        value = new Value( (byte) 7 );
                    }
                    document.addValue( selectionFieldName, value, false );
                    document.setProperty(
                            selectionFieldName,
                            "Collection",
                            selectionFieldName );
                    document.setProperty(
                            selectionFieldName,
                            "CaptionsCategory",
                            field.getCaptionsCategory() );
                    document.setProperty(
                            selectionFieldName,
                            "ShowGoto",
                            false );
                    document.setProperty(
                            selectionFieldName,
                            "ShowFind",
                            false );
                    document.setProperty(
                            selectionFieldName,
                            "ShowPaste",
                            false );
                    document.setProperty(
                            selectionFieldName,
                            "ShowRemove",
                            false );
                    document.setProperty(
                            selectionFieldName,
                            "ShowNew",
                            false );

                    if ( parameter.getAllowMultiSelection() ) {
                        document.setProperty(
                                selectionFieldName,
                                "DefaultType",
                                Value.typeName( value.getType() ) );
                        document.setProperty(
                                selectionFieldName,
                                "IsSelectBox",
                                true );
                    }

                    // A preset value is written to both the dropdown field and the plain parameter
                    // field below.
                    if ( parameter.value != null )
                        document.setValue( selectionFieldName, parameter.value );
                    if ( visible ) {
                        addField(
                                geometry,
                                selectionFieldName,
                                "PARAMETERS_LIST" );
                        geometry = geometry.next();
                    }
                }

                // add parameter field, keeping date and time types
                if ( type != null
                        && ( type.byteValue() == 4
                                || type.byteValue() == 5 || type
                                .byteValue() == 6 ) ) {
                    // Any other or unknown template type falls back to a type-0 value.
                    document.addValue( fieldName, new Value( type
                            .byteValue() ), false );
                } else {
                    document.addValue( fieldName, new Value( (byte) 0 ),
                            false );
                }
                if ( parameter.value != null )
                    document.setValue( fieldName, parameter.value );
                if ( visible ) {
                    addField( geometry, fieldName, "PARAMETERS_LIST" );
                    geometry = geometry.newLine();
                }
            } catch ( DuplicateValueException e ) {
                // field already present
            }
        }
    }

    // lines of parameter-field=default
    protected static Map<String, String> getDefaultValues( Document idqlDocument ) {
        // Splits the text into lines and cuts each line at its first '=', so a value may itself
        // contain '='. Lines without '=' are ignored, and a Selection- prefix on the key is
        // dropped. Example: "Selection-Region=North" then "Region=South" gives Region→North,
        // because the first entry for a key is kept. A missing settings document or empty text
        // gives an empty map.
        Map<String, String> results = new HashMap<String, String>();
        String s = idqlDocument != null ? idqlDocument
                .stringValue( "DefaultValues" ) : null;
        if ( s == null || s.isEmpty() ) return results;

        String[] values = s.split( "\n" );
        for ( String value : values ) {
            int n = value.indexOf( '=' );
            if ( n < 0 ) continue;
            String key = value.substring( 0, n );
            if ( key.startsWith( SELECTION_FIELD_PREFIX ) ) {
                key = key.substring( SELECTION_FIELD_PREFIX.length() );
            }
            if ( !results.containsKey( key ) ) {
                results.put( key, value.substring( n + 1 ) );
            }
        }

        return results;
    }

    /**
     * Resolves each parameter to a template field. A dotted field such as "Customer.name" uses
     * template Customer and field name, and only the first dot splits, so "a.b.c" gives template a
     * and field "b.c". Without a dot, the parameter's document type is used, or else the query's.
     * The datastore is the query's own, or else the current one. Parameters whose template or
     * field is not found are left out.
     */
    protected static Map<String, DocumentField> getFields(
            DocumentFinder query,
            Application application ) {
        Map<String, DocumentField> results = new HashMap<String, DocumentField>();
        List<UserParameter> parameters = query.getUserParameters();
        for ( UserParameter parameter : parameters ) {
            String field = parameter.field;
            String templateName = query.getDocumentType();
            if ( field.indexOf( '.' ) != -1 ) {
                templateName = field.substring( 0, field.indexOf( '.' ) );
                field = field.substring( field.indexOf( '.' ) + 1 );
            } else if ( parameter.documentType != null ) {
                templateName = parameter.documentType;
            }

            String datastoreName = application.getCurrentDatastore().getName();
            if ( query.getDatastore() != null )
                datastoreName = query.getDatastore();

            // template exists?
            DocumentTemplate template = application.getTemplate(
                    datastoreName,
                    templateName );
            if ( template != null && template.hasValue( field ) ) {
                results.put( parameter.name, template.getField( field ) );
            }

        }
        return results;
    }

    // =========================================================================
    //
    // FIGURE DISPLAY
    //
    // =========================================================================

    private void addFigureFields() {
        // Copies each figure value present in the settings document into the form. It then points
        // the OnConfirm actions of ChartPeriod, Start and End at the Confirm commands handled in
        // actionPerformed.
        Document document = getDocument();

        for ( FigureField key : FigureField.values() ) {
            String fieldName = key.toString();
            if ( idqlDocument.hasValue( fieldName ) )
                document.addValue( fieldName, idqlDocument.getValue( fieldName ) );
        }

        document
                .setProperty( "ChartPeriod", "OnConfirm",
                        "actionEvent:ConfirmChartPeriod" );
        document.setProperty( "Start", "OnConfirm",
                "actionEvent:ConfirmTimespan" );
        document.setProperty( "Start", "AutoCommit", true );
        document.setProperty( "End", "OnConfirm",
                "actionEvent:ConfirmTimespan" );
        document.setProperty( "End", "AutoCommit", true );
    }

    /**
     * A Query is turned into IDQL text and parsed again to get a separate query object. Client
     * access, access control, the result modifier and the marked/deleted flags are then copied
     * over from the original.
     */
    public DocumentFinder getQuery() throws ParseException {
        DocumentFinder qq = query;
        if ( query instanceof Query ) {
            String idql = ( (Query) query ).toIdql( application, true );
            qq = QueryManager.parse( idql, application, true );
            ( (Query) qq ).setClientAccess( query.getClientAccess() );
            ( (Query) qq ).setAccessControl( ( (Query) query )
                    .getAccessControl() );
            qq.setQueryResultModifier( query.getQueryResultModifier() );
            ( (Query) qq ).setShowMarkedDocuments( ( (Query) query )
                    .getShowMarkedDocuments() );
            ( (Query) qq ).setShowDeletedDocuments( ( (Query) query )
                    .getShowDeletedDocuments() );
        }

        Document document = getDocument();
        Map<String, String> values = new HashMap<String, String>();
        // Every form field is collected, including figure fields and LimitResult. A non-null
        // dropdown value overrides the plain field of the same parameter. Example:
        // Selection-Region="North" and Region="X" give Region=North, whatever order the fields
        // come in.
        for ( int i = 0; i < document.size(); i++ ) {
            String fieldName = document.getName( i );
            if ( fieldName.startsWith( SELECTION_FIELD_PREFIX ) ) {
                String value = document.stringValue( fieldName );

                // A multi-selection dropdown holds a collection, which is joined with commas, for
                // example [A, B] becomes "A,B".
                if ( document.getType( fieldName ) == 7 ) {
                    value = CollectionUtils.toString(
                            document.collectionValue( fieldName ).iterator(),
                            "," );
                }

                String field = fieldName
                        .substring( SELECTION_FIELD_PREFIX.length() );
                if ( value != null ) values.put( field, value );
            } else {
                String selectionFieldName = SELECTION_FIELD_PREFIX + fieldName;
                if ( !document.hasValue( selectionFieldName )
                        || document.isNull( selectionFieldName ) ) {
                    values.put( fieldName, document.stringValue( i ) );
                }
            }
        }
        // Inputs are set on a clone, so qq and the dialog's own query are left without these
        // inputs.
        DocumentFinder queryWithInputs = qq.cloneQuery();
        queryWithInputs.setUserInputs( values, application );
        return queryWithInputs;
    }

    /**
     * Returns every form field in getFields order, including Selection- companions and figure
     * fields; if two fields share a name, the later one's value replaces the earlier.
     */
    public Map<String, Value> getQueryParameters() {
        Map<String, Value> results = new LinkedHashMap<String, Value>();
        for ( DocumentField field : getDocument().getFields() )
            results.put( field.getName(),
                    getDocument().getValue( field.getName() ) );
        return results;
    }

    public Document getIdqlDocument() {
        return idqlDocument;
    }

    public DocumentList getDocumentsOfType() {
        return documentsOfType;
    }

    public ReportDefinition getReportDefinition() {
        return reportDefinition;
    }

    public SearchConfig getSearchConfig() {
        return searchConfig;
    }

    public void setSearchConfig( SearchConfig searchConfig ) {
        this.searchConfig = searchConfig;
    }

    public OutputFormat getOutputFormat() {
        return outputFormat;
    }

    public String getDocumentType() {
        return documentType;
    }

}
