/*
 * Static helpers for report definition documents, which store each column as a set of numbered
 * values such as FieldName_0, Formula_0 and Asc_0. The column count is never stored: autoUpdate,
 * validateFormulas, retranslateReport and countColumns probe FieldName_i upward from zero and stop
 * at the first missing index, so columns must stay contiguous. beforeSave pads or trims the
 * columns so that exactly five blank ones follow the last used one; it does this through add,
 * remove, clear and move, which act on the names in columnFields. The caption helpers convert
 * between display captions and their encoded form. The name checks recognise pseudo-columns such
 * as (Formula) in a default spelling or in the translator's caption, and retranslateReport uses
 * them to rewrite localized column names into internal ones. The remaining helpers find templates,
 * render HTML, locate OpenOffice templates, write and read BDD files, and open the report
 * designer.
 */
package com.cyteto.v20.report;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.bdd.BddReadAction;
import com.cyteto.v20.document.bdd.BddUtils;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.SessionTemplates;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.figures.FigureUtils;
import com.cyteto.v20.figures.constants.FigureAvailability;
import com.cyteto.v20.locale.DocumentCaptionPathProcessor;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizationException;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.SimpleTranslator;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.report.base.ReportDesignerCollections;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.container.ReportContainer;
import com.cyteto.v20.report.definitionDatastore.ReportDefinitionDatastore;
import com.cyteto.v20.report.designer.PreviewData;
import com.cyteto.v20.report.designer.ReportDesignerView;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class ReportUtils implements Reporting {

    /**
     * Per-column value prefixes; the column index is appended to form the stored name. move swaps
     * exactly these names and remove deletes exactly these at the old last index, so a new
     * per-column value must be listed here or it is left behind when columns shift.
     */
    private static String[] columnFields = {
            "FieldName_", "Visible_", "Flat_", "Aggregate_", "Group_", "PageBreak_",
            "Formula_", "FormulaIsValidAndInternalized_",
            "Caption_", "Select_",
            "ChartData_", "ValueBasedFormat_", "NumberFormat_",
            "SortKey_", "Asc_",
            "ColumnWidth_", "ColumnWidthPixel_",
            "PeriodicColumnMode_",
            "IsImported_",
            "ImportKey_",
            "LookupField_",
            "ImportColumn_",
            "Mapping_",
            "DefaultValue_",
            "Pattern_",
            "AutoTranslate_"
    };


    /**
     * Enumerates a template's fields.
     *
     * @return encoded caption => encoded caption of the linked type, or null
     */
    public static TreeMap<String, String> getFieldsForType(
            Application application, DocumentTemplate template
    ) {

        // The TreeMap keeps the keys sorted by encoded caption. Two fields whose encoded captions
        // are equal share one key, and the later put overwrites the earlier one.
        TreeMap<String, String> fields = new TreeMap<String, String>();
        // A null template yields an empty map rather than an exception.
        for (int i = 0; template != null && i < template.size(); i++) {
            DocumentField field = template.getField(i);
            // Hidden fields are skipped entirely, including any link entry they would add.
            if (field.isVisible()) {

                // A field is offered by default; only a figure field with availability NONE or
                // VIEW is excluded.
                boolean availableInReport = true;

                // Encoding makes, for example, "Net Price (EUR)" into "Net_Price_[EUR]", the same
                // form that equalCaptions and decodeCaption expect.
                String caption = encodeCaption(
                        field.getCaption().toString(application)
                );
                final Value figure = field.getProperty( "Figure" );
                // A non-null "Figure" property marks the field as a figure, which may restrict its
                // availability and may add the " *" marker below.
                if ( J.notNull( figure )) {

                    final Value figureAvailabilityName = field.getProperty( "FigureAvailability" );
                    if ( figureAvailabilityName != null && !figureAvailabilityName.isNull() ) {
                        // An unknown availability name raises ClassNotFoundException, and the
                        // field then keeps the default of being available.
                        try {
                            final FigureAvailability figureAvailability = FigureAvailability.forName(
                                    figureAvailabilityName.stringValue()
                            );
                            if ( figureAvailability == FigureAvailability.NONE || figureAvailability == FigureAvailability.VIEW ) {
                                availableInReport = false;
                            } else if ( figureAvailability == FigureAvailability.REPORT || figureAvailability == FigureAvailability.VIEW_AND_REPORT ) {
                                availableInReport = true;
                            }
                        } catch ( ClassNotFoundException e ) {
                            // never mind
                        }
                    }


                    final String figureName = figure.stringValue();
                    // A figure that is not an expression gets the suffix " *", e.g. "Amount *".
                    // removeFigureSuffix strips this marker, and validateFormulas and
                    // retranslateReport accept it.
                    if ( !FigureUtils.isExpression( figureName )) {
                        caption += " *";
                    }

                }
                if ( availableInReport ) {

                    // A null value marks an ordinary entry. Only link entries carry the linked
                    // type's caption as their value.
                    fields.put(caption, null);

                    // Type 8 fields are resolved through followLink. An extra key with a "..."
                    // suffix maps to the encoded localized name of the linked type, e.g.
                    // "Customer..." => "Customer_Account".
                    if (field.getType() == 8) {
                        try {
                            DocumentTemplate linkedTemplate =
                                    template.followLink(i);
                            if (linkedTemplate != null) {
                                fields.put(caption + "...",
                                        encodeCaption(Loc.name( linkedTemplate.getType() ).toString(application)));
                            }
                        }
                        catch (Exception e) {
                            // template not found?
                        }
                    }

                }
            }
        }

        return fields;
    }


    /**
     * Shows reports that are available to the user.
     */
    public static void showAvailableReports(Application application)
    throws ApplicationException {

        // Lists every document of type "Report" in the "Reports" datastore and hands the result to
        // the application for display.
        Query query = new Query();
        query.setType("Report");
        application.show(
                application.getDatastore("Reports").query(query));

    }


    /**
     * Updates an old report definition.
     */
    public static void autoUpdate(Document report) {

        // check structure
        report.checkStructure(true, false);

        // Visits columns 0, 1, 2 and so on until the first missing FieldName_ value, so a gap in
        // the numbering hides all later columns from the upgrade.
        for (int i = 0; report.hasValue("FieldName_" + i); i++) {

            // An old column without a sort direction is given true for Asc_.
            if (!report.hasValue("Asc_" + i)) {
                report.addValue("Asc_" + i, new Value(true), false);
            }

            // charts
            if (!report.hasValue("ChartData_" + i)) {
                report.addValue("ChartData_" + i, new Value((byte) 0), false);
            }

            // The category property is set only when absent, so a category the user has already
            // chosen is kept.
            if ( report.getProperty( "ChartData_" + i, "CaptionsCategory" ) == null ) {
                report.setProperty(
                        "ChartData_" + i, "CaptionsCategory", new Value( "Value.ChartData" )
                );
            }

            if (!report.hasValue("ValueBasedFormat_" + i)) {
                report.addValue("ValueBasedFormat_" + i, new Value((byte) 0), false);
            }

        }

        // The save happens only when the document reports NeedUpdate. Datastore and application
        // failures are logged rather than rethrown, so the sum migration below still runs.
        if (report.getChangeState() == ChangeState.NeedUpdate) {
            try {
                report.save(true);
            }
            catch (DatastoreException ex) {
                report.getApplication().log(ex);
            }
            catch (ApplicationException ex) {
                report.getApplication().log(ex);
            }
        }

        // set new sums values
        if (report.getValue( "SubTotals" ).isNull() && report.has( "ShowSubTotals" )) {
            // Maps the legacy boolean onto the new setting, true to BELOW and false to NONE, and
            // only when SubTotals is still null. The values set here are not saved by this method.
            report.setValue( "SubTotals", report.booleanValue( "ShowSubTotals" ) ? ShowSums.BELOW.getName() : ShowSums.NONE.getName() );
        }
        if (report.getValue( "Totals" ).isNull() && report.has( "ShowTotals" )) {
            // Same migration for grand totals: ShowTotals true becomes BELOW and false becomes
            // NONE, applied only while Totals is null.
            report.setValue( "Totals", report.booleanValue( "ShowTotals" ) ? ShowSums.BELOW.getName() : ShowSums.NONE.getName() );
        }

    }


    /**
     * Looks up the template registered for the type in the given datastore, or in the current
     * datastore when none is given, and derives one from the row data only when that lookup
     * returns null.
     */
    public static DocumentTemplate findTemplate(
            Application application,
            String datastore, String documentType,
            DocumentList data
    ) {

        if (datastore == null) {
            datastore = application.getCurrentDatastoreName();
        }

        DocumentTemplate template = Templates.getTemplate(
                application, datastore, documentType);

        if (template == null) {
            template = ReportUtils.findTemplate(application, data);
        }

        return template;

    }


    /**
     * Same lookup order as the DocumentList overload, with the fallback reading the datastore and
     * type from the preview data.
     */
    public static DocumentTemplate findTemplate(
            Application application,
            String datastore, String documentType,
            PreviewData data
    ) {

        if (datastore == null) {
            datastore = application.getCurrentDatastoreName();
        }

        DocumentTemplate template = Templates.getTemplate(
                application, datastore, documentType);

        if (template == null) {
            template = ReportUtils.findTemplate(application, data);
        }

        return template;

    }


    /**
     * Derives a template from the first row only; the other rows are assumed to share its type. A
     * null or empty list yields null.
     */
    public static DocumentTemplate findTemplate(
            Application application, DocumentList data
    ) {

        // find a template
        DocumentTemplate template = null;
        if (data != null && data.size() > 0) {

            Document firstDocumentAdapter = data.get(0);
            String datastoreName = firstDocumentAdapter.getDatastoreName();

            try {

                // The list entry is treated as an adapter, and the full document is loaded for it
                // here.
                Document firstDocument
                        = firstDocumentAdapter.getDocument(application);

                template = firstDocument.getTemplate();
                // A document without its own template gets one built from its values, tagged with
                // the adapter's datastore name.
                if (template == null) {
                    template = new DocumentBasedTemplate(
                            firstDocument, datastoreName, false
                    );
                }

            }
            catch (DataNotFoundException ex) {

                // fall back to the template registered for the document type
                return application.getTemplate(
                        datastoreName,
                        firstDocumentAdapter.getDocumentType()
                );

            }

        }
        return template;

    }


    /**
     * Only the preview data's datastore and type are used, and null data yields null.
     */
    public static DocumentTemplate findTemplate(
            Application application, PreviewData data
    ) {

        // find a template
        return (data != null)
                ? application.getTemplate(
                data.getDatastoreName(),
                data.getDocumentType()
        )
                : null;

    }

    //
    // String 'parsers'
    //

    public final static boolean isFormula(
            final String name, final Translator translator
    ) {

        // default language / fallback
        boolean isFormula = name.equals("(Formula)")
                || name.equals("(Formel)");
        if ( isFormula ) {
            return true;
        }

        // active locale
        if ( translator != null
                && name.equals("(" + translator.getCaption("Report", "Formula") + ")")) {
            return true;
        }

        return false;

    }


    /**
     * Same scheme as isFormula for the periods pseudo-column, and it also tolerates a null
     * translator.
     */
    public final static boolean isPeriods(
            final String name, final Translator translator
    ) {

        // default language / fallback
        boolean isPeriods = name.equals("(Periods)")
                || name.equals("(Perioden)");
        if ( isPeriods) {
            return true;
        }

        if ( translator != null
                && name.equals("(" + translator.getCaption("Report", "Periods") + ")")) {
            return true;
        }

        return false;

    }


    /**
     * Unlike isFormula and isPeriods, this check and the translator-based ones below call the
     * translator unconditionally, so it must not be null.
     */
    public static boolean isPeriodDays(String name, Translator translator) {
        String caption = "(" + translator.getCaption("Report", "PeriodDays") + ")";
        return name.equals("(PeriodDays)") || name.equals(caption);
    }


    public static boolean isPeriodStart(String name, Translator translator) {
        String caption = "(" + translator.getCaption("Report", "PeriodStart") + ")";
        return name.equals("(PeriodStart)") || name.equals(caption);
    }


    public static boolean isPeriodEnd(String name, Translator translator) {
        String caption = "(" + translator.getCaption("Report", "PeriodEnd") + ")";
        return name.equals("(PeriodEnd)") || name.equals(caption);
    }


    /**
     * Recognised only by its fixed internal spelling; no translated caption is checked.
     */
    public static boolean isClient(String name) {
        return name.equals("(Client)");
    }


    public static boolean isFlyer(final String name) {
        return name.equals("(Flyer)");
    }


    /**
     * The caption is taken from the "Action" group, while the other checks use the "Report" group.
     */
    public static boolean isRelatedDocuments(String name, Translator translator) {
        String caption
                = "(" + translator.getCaption("Action", "RelatedDocuments")
                + ")";
        return name.equals("(RelatedDocuments)") || name.equals(caption);
    }


    public static boolean isWorkflow(String name) {
        return name.equals("(Workflow)");
    }


    public static boolean isVoters(String name, Translator translator) {
        String caption
                = "(" + translator.getCaption("Report", "RemainingVoters") + ")";
        return name.equals("(RemainingVoters)") || name.equals(caption);
    }


    public static boolean isVoted(String name, Translator translator) {
        String caption
                = "(" + translator.getCaption("Report", "AlreadyVoted") + ")";
        return name.equals("(AlreadyVoted)") || name.equals(caption);
    }


    public static boolean isWorkflowComment(String name, Translator translator) {
        String caption
                = "(" + translator.getCaption("Report", "WorkflowComment") + ")";
        return name.equals("(WorkflowComment)") || name.equals(caption);
    }


    /**
     * Also true for the internal variant, so callers that need to tell the two apart must test
     * isAccessRightsInternal first.
     */
    public static boolean isAccessRights(String name, Translator translator) {
        String caption
                = "(" + translator.getCaption("Report", "AccessRights") + ")";
        return name.equals("(AccessRights)")
                || name.equals(caption) || isAccessRightsInternal(name, translator);
    }


    public static boolean isAccessRightsInternal(String name, Translator translator) {
        String caption
                = "(" + translator.getCaption("Report", "AccessRightsInternal") + ")";
        return name.equals("(AccessRightsInternal)")
                || name.equals(caption);
    }


    /**
     * Compares character by character and treats each encoded character as equal to its decoded
     * partner. For example "Net Price (EUR)" equals "Net_Price_[EUR]", and "1.5" equals "1,5".
     * Captions of different length are never equal, and a null argument throws
     * NullPointerException.
     */
    public static boolean equalCaptions(String caption1, String caption2) {

        final int l1 = caption1.length();

        if (l1 != caption2.length()) {
            return false;
        }

        for (int i = 0; i < l1; i++) {

            char c1 = caption1.charAt(i);
            char c2 = caption2.charAt(i);

            if (c1 != c2 && !(isDot(c1) && isDot(c2))
                    && !(isSpace(c1) && isSpace(c2))
                    && !(isLeft(c1) && isLeft(c2))
                    && !(isRight(c1) && isRight(c2))) {
                return false;
            }

        }

        return true;

    }


    private static boolean isDot(char c1) {
        return c1 == '.' || c1 == ',';
    }


    private static boolean isSpace(char c1) {
        return c1 == '_' || c1 == ' ';
    }


    private static boolean isLeft(char c1) {
        return c1 == '(' || c1 == '[';
    }


    private static boolean isRight(char c1) {
        return c1 == ')' || c1 == ']';
    }


    /**
     * Reverses encodeCaption character by character, e.g. "Net_Price_[EUR]" becomes "Net Price
     * (EUR)". A comma, underscore or bracket that was already in the original caption also
     * decodes, so the round trip does not always restore the input.
     */
    public static String decodeCaption(String caption) {
        return caption
                .replace(',', '.')
                .replace('_', ' ')
                .replace('[', '(')
                .replace(']', ')');

    }


    /**
     * Encodes dots as commas, spaces as underscores and round brackets as square ones.
     * getFieldsForType uses the result as map keys.
     */
    public static String encodeCaption(String caption) {
        return caption
                .replace('.', ',')
                .replace(' ', '_')
                .replace('(', '[')
                .replace(')', ']');
    }


    /**
     * Returns the intervals between the definition's start and end at its configured interval. If
     * any of the three settings is missing, the result is the immutable empty list.
     */
    public static List<TimePeriod> getPeriods(ReportDefinition reportDefinition) {

        if (
                reportDefinition.getPeriodStart() == null
                        || reportDefinition.getPeriodEnd() == null
                        || reportDefinition.getInterval() == null
        ) {
            return Collections.emptyList();
        }

        DateTime start = reportDefinition.getPeriodStart();
        DateTime end = reportDefinition.getPeriodEnd();
        return DateUtils.createIntervals(
                start == null ? null : start.getTime(),
                end == null ? null : end.getTime(),
                reportDefinition.getInterval()
        );

    }


    /**
     * Strips the " *" figure marker added by getFieldsForType, e.g. "Amount *" becomes "Amount";
     * names without the marker are returned unchanged.
     */
    public static String removeFigureSuffix(final String fieldName) {
        if ( fieldName.endsWith(" *") ) {
            return StringUtils.before( fieldName, " *");
        } else {
            return fieldName;
        }
    }

    /**
     * The datastore named in the definition wins, then the preview data's datastore; with neither,
     * null is returned.
     */
    public static String getDatastoreName(
            String datastoreFromReportDefinition, Application application,
            PreviewData previewData) {

        if (datastoreFromReportDefinition != null) {
            return datastoreFromReportDefinition;
        }

        if (previewData != null) {
            return previewData.getDatastoreName();
        }

        return null;

    }


    public static void markReportDirty(
            Application application,
            String clientId, String reportName, String documentType,
            boolean isSystemReport
    ) {

        // Dirty-marking is delegated to the application's ReportContainer component, keyed by
        // client, report name, document type and the system-report flag.
        ReportContainer reportContainer
                = application.getComponentOfType(ReportContainer.class);

        reportContainer.markDirty(
                clientId, reportName, documentType, isSystemReport
        );

    }


    /**
     * Checks each unchecked formula column and records errors on the Formula_ value of every
     * invalid column. Columns already flagged as valid and internalized are skipped.
     */
    public static void validateFormulas(Document document) {

        // Reads field-name collections cached in application data under "<type>_linked" and
        // "<type>_nonlinked". Membership is checked only when both are present.
        Collection<String> linkedFieldNames
                = (Collection) document.getApplication().getData(
                document.getType() + "_linked");
        Collection<String> nonLinkedFieldNames
                = (Collection) document.getApplication().getData(
                document.getType() + "_nonlinked");

        Application application = document.getApplication();

        String templateContainer = getDatastoreName(
                document.stringValue("Datastore"),
                application, null
        );
        // The trailing true makes unresolvable caption paths raise LocalizationException, which
        // the loop below turns into an error entry.
        DocumentCaptionPathProcessor captionProc
                = new DocumentCaptionPathProcessor(
                document.stringValue("DocumentType"),
                new SimpleTranslator(application),
                templateContainer, true // throw localization exception
        );


        for (int i = 0; document.hasValue("FieldName_" + i); i++) {

            boolean valid = true;
            String fieldNamePath = document.stringValue("FieldName_" + i);
            // A missing flag counts as unchecked.
            boolean checked = document.hasValue("FormulaIsValidAndInternalized_" + i) && document.booleanValue("FormulaIsValidAndInternalized_"+i);

            if (fieldNamePath != null && isFormula(fieldNamePath, application) && !checked ) {

                // Collects the offending paths for the not-found message, joined with ", ".
                StringList list = new StringList(", ");

                String formula = document.stringValue("Formula_" + i);

                try {

                    Expression expression = Expression.parse(formula);

                    boolean haveDropDowns
                            = linkedFieldNames != null
                            && nonLinkedFieldNames != null;

                    List<String> paths = expression.getFieldNamePaths(application, captionProc);

                    Iterator<String> j = paths.iterator();
                    boolean containsReferences = false;
                    while (j.hasNext()) {
                        String path = j.next();
                        // A dotted path such as "Customer.Name" is a reference: its first segment,
                        // "Customer", must appear in the linked list, either plain or with the "
                        // *" figure marker.
                        if (path.indexOf('.') != -1) {
                            containsReferences = true;
                            String firstField
                                    = path.substring(0, path.indexOf('.'));
                            String firstFieldFigure = firstField + " *";
                            if (
                                    haveDropDowns
                                            && !linkedFieldNames.contains( firstField )
                                            && !linkedFieldNames.contains( firstFieldFigure )
                            ) {
                                valid = false;
                                list.add(path);
                            }
                        } else {
                            // A path without a dot must appear in the non-linked list, either
                            // plain or with the " *" marker.
                            final String pathFigure = path + " *";
                            if (
                                    haveDropDowns
                                            && !nonLinkedFieldNames.contains( path )
                                            && !nonLinkedFieldNames.contains( pathFigure )
                            ) {
                                valid = false;
                                list.add(path);
                            }
                        }
                    }

                    // The trial conversion runs only for formulas that passed the membership test
                    // and contain references; its result is discarded, and only the failure
                    // matters.
                    if (valid && containsReferences) {

                        try {
                            expression.toSystemString(application, captionProc);
                        }
                        catch (LocalizationException e) {
                            // unable to get path for field
                            valid = false;
                            list.add(e.getText());
                        }

                    }
                }
                catch (Exception e) {
                    // invalid formula
                    valid = false;
                }

                // Two errors can be marked on the same value: first the general usage message,
                // then the list of unknown paths when it is not empty.
                if (!valid) {
                    document.markError("Formula_" + i, new LocalizedString(
                            "Validity",
                            "invalid formula: please use solely localized field "
                                    + "names: field paths must start with a supported "
                                    + "field (see ...)"
                    ));

                    if (list.size() > 0) {
                        document.markError("Formula_" + i,
                                Phrase.notFound(list.toString()));
                    }
                }

            }

        }

    }


    /**
     * Rewrites localized column names and formulas into internal names once per report, then sets
     * HasInternalFieldnames so that later calls return at once.
     */
    public static void retranslateReport(Document document) {

        // only if the report does not have internal field names yet

        if (document.booleanValue("HasInternalFieldnames")) {
            return;
        }

        Application application = document.getApplication();

        String templateContainer = getDatastoreName(
                document.stringValue("Datastore"),
                application, null
        );
        DocumentCaptionPathProcessor captionProc
                = new DocumentCaptionPathProcessor(
                document.stringValue("DocumentType"),
                new SimpleTranslator(application),
                templateContainer
        );

        // The session templates are needed by captionProc.retranslate for the ordinary field paths
        // below.
        SessionTemplates sessionTemplates = SessionTemplates.getInstance(application);

        for (int i = 0; document.hasValue("FieldName_" + i); i++) {

            String fieldNamePath = document.stringValue("FieldName_" + i);

            if (fieldNamePath != null) {

                // Localized formula columns are renamed to "(Formula)" and their formula text is
                // converted to internal names. The flag is set only when conversion succeeds; a
                // failure is logged at level 2 and leaves the formula as it was.
                if (isFormula(fieldNamePath, application)) {

                    document.setValue(
                            "FieldName_" + i, "(Formula)"
                    );

                    String formula = document.stringValue("Formula_" + i);
                    try {
                        Expression expression = Expression.parse(formula);
                        String systemized
                                = expression.toSystemString(application, captionProc);
                        // A conversion result of the text "null" is not written back, and the
                        // stored formula is kept.
                        if (!systemized.equals("null")) {
                            document.setValue("Formula_" + i, systemized);
                        }
                        setTranslatedFlag(document, i, true);
                    }
                    catch (Exception e) {
                        application.log(2, "failed to translate formula due to invalidity");
                    }

                }
                else if (isPeriods(fieldNamePath, application)) {
                    document.setValue("FieldName_" + i, "(Periods)");
                }
                else if (isPeriodDays(fieldNamePath, application)) {
                    document.setValue("FieldName_" + i, "(PeriodDays)");
                }
                else if (isPeriodStart(fieldNamePath, application)) {
                    document.setValue("FieldName_" + i, "(PeriodStart)");
                }
                else if (isPeriodEnd(fieldNamePath, application)) {
                    document.setValue("FieldName_" + i, "(PeriodEnd)");
                }
                else if (isClient(fieldNamePath)) {
                    document.setValue("FieldName_" + i, "(Client)");
                }
                else if (isFlyer(fieldNamePath)) {
                    document.setValue("FieldName_" + i, "(Flyer)");
                }
                else if (isRelatedDocuments(fieldNamePath, application)) {
                    document.setValue("FieldName_" + i, "(RelatedDocuments)");
                }
                else if (isAccessRightsInternal(fieldNamePath, application)) {
                    document.setValue("FieldName_" + i, "(AccessRightsInternal)");
                }
                else if (isAccessRights(fieldNamePath, application)) {
                    document.setValue("FieldName_" + i, "(AccessRights)");
                }
                else if (isWorkflow(fieldNamePath)) {
                    document.setValue("FieldName_" + i, "(Workflow)");
                }
                else if (isVoters(fieldNamePath, application)) {
                    document.setValue("FieldName_" + i, "(RemainingVoters)");
                }
                else if (isVoted(fieldNamePath, application)) {
                    document.setValue("FieldName_" + i, "(AlreadyVoted)");
                }
                else if (isWorkflowComment(fieldNamePath, application)) {
                    document.setValue("FieldName_" + i, "(WorkflowComment)");
                }
                else {

                    // Ordinary field paths are retranslated without their figure marker, which is
                    // then appended again, e.g. "Amount *" becomes retranslate("Amount") + " *". A
                    // LocalizationException leaves the column's name and flag unchanged.
                    try {
                        String translated = fieldNamePath;
                        boolean isFigure = false;
                        if ( translated.endsWith(" *")) {
                            translated = translated.substring(
                                    0,
                                    translated.length() - " *".length()
                            );
                            isFigure = true;
                        }

                        translated = captionProc.retranslate(
                                sessionTemplates, translated
                        );

                        if ( isFigure ) {
                            translated += " *";
                        }

                        document.setValue(
                                "FieldName_" + i, translated
                        );
                        setTranslatedFlag(document, i, true);
                    }
                    catch (LocalizationException e) {
                    }


                }

            }

        }

        // The marker is created when absent and set otherwise. It is set even if some columns
        // failed to translate, so those columns are not retried.
        if (!document.hasValue("HasInternalFieldnames")) {
            document.addValue(
                    "HasInternalFieldnames", new Value(true), false
            );
        } else {
            document.setValue(
                    "HasInternalFieldnames", true
            );
        }

    }

    /**
     * Creates FormulaIsValidAndInternalized_<index> when it is missing and otherwise overwrites
     * it.
     */
    protected static void setTranslatedFlag(Document d, int index, boolean v) {
        if (!d.hasValue("FormulaIsValidAndInternalized_" + index)) {
            d.addValue("FormulaIsValidAndInternalized_" + index, new Value(v), false);
        }  else {
            d.setValue("FormulaIsValidAndInternalized_" + index, v);
        }
    }


    /**
     * Counts the contiguous columns, then pads or trims them so that exactly five empty columns
     * follow the last used one.
     */
    public static void beforeSave(Document document) {
        // count the existing columns
        int columnCount = countColumns(document);

        // keep five empty columns after the last used one
        columnCount = validate(document, columnCount);


    }

    /**
     * Discards the cached definition for this document after it has been saved.
     */
    public static void afterSave(Document document) {
        // clear report definition cache
        ReportDefinitionDatastore.clearCache( document );
    }


    /**
     * Returns the index of the first missing FieldName_ value; with FieldName_0 to FieldName_3
     * present the result is 4.
     */
    protected static int countColumns(Document document) {

        int columnCount = 0;
        for (; document.hasValue("FieldName_" + columnCount); columnCount++) {
            // nop
        }
        return columnCount;
    }


    /**
     * The number of trailing empty columns is columnCount - 1 - lastUsed, and toAdd is five minus
     * that number. With 4 columns and column 1 last used there are 2 empty ones, so 3 are added
     * and the count becomes 7. With 10 columns and column 1 last used there are 8 empty ones, so
     * the last column is removed three times and the count is again 7. An empty report (count 0,
     * lastUsed -1) gets 5 columns.
     */
    protected static int validate(Document document, int columnCount) {

        final int FILLER = 5;
        final int toAdd = FILLER - (columnCount - 1 - lastUsed( document, columnCount ));
        if ( toAdd > 0 ) {
            for ( int i=0; i<toAdd; i++ ) {
                columnCount = add( document, columnCount );
            }
        } else {
            for ( int i=toAdd; i<0; i++ ) {
                // Removing the last index each time means remove never has to shift any columns.
                columnCount = remove( document, columnCount, columnCount - 1 );
            }
        }

        return columnCount;

    }


    /**
     * Scans from the highest index down. A column counts as used when FieldName_ is non-null and
     * non-empty; -1 means no column is used.
     */
    public static int lastUsed( Document document, int columnCount ) {
        for ( int i=columnCount-1; i>-1; i-- ) {
            if (!get( document, i, "FieldName_").isNull()
                    && get( document, i, "FieldName_").stringValue().length() > 0) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Appends one blank column at index columnCount and returns the new count. The arguments are
     * positional in the long overload's parameter order, not in columnFields order; for example
     * the fifteenth argument, false, is formulaIsValidAndInternalized and the sixteenth is the
     * column width.
     */
    public static int add( Document document, int columnCount ) {

        return add(document, columnCount,

                // fieldname
                new Value( (byte) 0 ),

                // visible
                new Value(true), new Value(false), new Value((byte) 0),
                new Value(false), new Value( false ), new Value( (byte) 0 ), new Value( (byte) 0 ), new Value( false ), new Value( (byte) 0 ),
                new Value( (byte) 0 ), new Value( (byte) 0 ), new Value( (byte) 0 ), new Value(true), new Value( false ),
                new Value( (byte) 2 ),
                new Value( (byte) 2 ),
                new Value( (byte) 0 ),
                new Value(true),
                new Value( (byte) 3 ),
                new Value( (byte) 0 ),
                new Value( (byte) 0 ),
                new Value( (byte) 7 ),
                new Value( (byte) 0 ),
                new Value( (byte) 0 ),
                new Value(true)
        );

    }

    /**
     * Adds every per-column value at index columnCount, so columnCount must equal the current
     * column count for the new column to stay contiguous. Returns columnCount + 1.
     */
    public static int add(Document document, int columnCount,
            Value fieldName,
            Value visible, Value flat, Value aggregate,

            Value group, Value pageBreak, Value formula, Value caption, Value select, Value chartData, Value valueBasedFormat,
            final Value numberFormat,
            Value sortKey, Value asc, Value formulaIsValidAndInternalized,

            Value columnWidthPercent, Value columnWidthPixel, Value periodicColumnMode,

            Value isImported, Value importKey, Value importColumn, Value lookupField, Value mapping, Value defaultValue,
            Value pattern, Value autoTranslate)
    {

        document.addValue("FieldName_" + columnCount, fieldName, false);
        document.addValue("Visible_" + columnCount, visible, false);
        document.addValue("Flat_" + columnCount, flat, false);
        document.addValue("Aggregate_" + columnCount, aggregate, false);
        document.addValue("Group_" + columnCount, group, false);
        document.addValue("PageBreak_" + columnCount, pageBreak, false);
        document.addValue("Formula_" + columnCount, formula, false);
        document.addValue("FormulaIsValidAndInternalized_" + columnCount,
                formulaIsValidAndInternalized, false);
        document.addValue("Caption_" + columnCount, caption, false);
        document.addValue("Select_" + columnCount, new Value(false), false);
        document.addValue("ChartData_" + columnCount, chartData, false);
        document.addValue("ValueBasedFormat_" + columnCount, valueBasedFormat, false);

        document.addValue("NumberFormat_" + columnCount, numberFormat, false);

        document.addValue("SortKey_" + columnCount, sortKey, false);
        document.addValue("Asc_" + columnCount, asc, false);
        document.addValue("ColumnWidth_" + columnCount, columnWidthPercent, false);
        document.addValue("ColumnWidthPixel_" + columnCount, columnWidthPixel, false);

        document.addValue("PeriodicColumnMode_" + columnCount, periodicColumnMode, false);

        document.addValue("IsImported_" + columnCount, isImported, false);
        document.addValue("ImportKey_" + columnCount, importKey, false);
        document.addValue("ImportColumn_" + columnCount, importColumn, false);
        document.addValue("LookupField_" + columnCount, lookupField, false);
        document.addValue("Mapping_" + columnCount, mapping, false);
        document.addValue("DefaultValue_" + columnCount, defaultValue, false);
        document.addValue("Pattern_" + columnCount, pattern, false);
        document.addValue("AutoTranslate_" + columnCount, autoTranslate, false);

        // Every new Mapping_ value gets the DefaultType and CopyToDuplicate properties.
        document.setProperty("Mapping_" + columnCount, "DefaultType", "STRING");
        document.setProperty("Mapping_" + columnCount, "CopyToDuplicate", true);

        final int newColumnCount = columnCount + 1;

        return newColumnCount;

    }


    /**
     * Reads the value named prefix plus index, e.g. get(d, 3, "FieldName_") reads "FieldName_3".
     */
    public static Value get( Document document, int index, String name) {
        return document.getValue( name + index );
    }


    /**
     * Blanks the target column, moves it step by step to the last position, and deletes the values
     * at that index. With 5 columns and index 1, the swaps 2↔1, 3↔2 and 4↔3 carry the blank column
     * to index 4. That index's values are then deleted and 4 is returned.
     */
    public static int remove( Document document, int columnCount, int columnIndex ) {

        clear( document, columnIndex );

        for ( int i=columnIndex+1; i<columnCount; i++ ) {
            move( document, i, -1 );
        }

        columnCount--;

        // delete excess columns
        for ( int fieldIndex=0; fieldIndex<columnFields.length; fieldIndex++ ) {
            final String name = columnFields[fieldIndex] + columnCount;
            if ( document.hasValue(name)) {
                document.removeValue( name );
            }
        }

        return columnCount;

    }


    /**
     * Resets a column to blank values; FieldName_ is always written, while each other value is
     * reset only if it exists. Values such as NumberFormat_, SortKey_, Asc_ and the widths keep
     * their contents.
     */
    public static void clear( Document document, int columnIndex ) {

        document.setValue("FieldName_" + columnIndex, new Value( (byte) 0 ) );

        String name = "Visible_" + columnIndex;
        if ( document.hasValue( name ) ) {
            document.setValue(name, new Value(false) );
        }

        name = "Flat_" + columnIndex;
        if ( document.hasValue( name ) ) {
            document.setValue(name, new Value(false) );
        }

        name = "Aggregate_" + columnIndex;
        if ( document.hasValue( name ) ) {
            document.setValue(name, new Value( (byte) 0 ) );
        }

        name = "Group_" + columnIndex;
        if ( document.hasValue( name ) ) {
            document.setValue(name, new Value( false ) );
        }

        name = "PageBreak_" + columnIndex;
        if ( document.hasValue( name ) ) {
            document.setValue(name, new Value( false ) );
        }

        name = "Formula_" + columnIndex;
        if ( document.hasValue( name ) ) {
            document.setValue(name, new Value( (byte) 0 ) );
        }

        name = "Caption_" + columnIndex;
        if ( document.hasValue( name ) ) {
            document.setValue(name, new Value( false ) );
        }

        name = "Select_" + columnIndex;
        if ( document.hasValue( name ) ) {
            document.setValue(name, new Value( false ) );
        }

        name = "ChartData_" + columnIndex;
        if ( document.hasValue( name ) ) {
            document.setValue(name, new Value( false ) );
        }

        name = "PeriodicColumnMode_" + columnIndex;
        if ( document.hasValue( name ) ) {
            document.setValue(name, new Value( (byte) 0 ) );
        }

        name = "IsImported_" + columnIndex;
        if ( document.hasValue( name ) ) {
            document.setValue(name, new Value( true ) );
        }

        name = "ImportKey_" + columnIndex;
        if ( document.hasValue( name ) ) {
            document.setValue(name, new Value( (byte) 3 ) );
        }

        name = "Pattern_" + columnIndex;
        if ( document.hasValue( name ) ) {
            document.setValue(name, new Value( (byte) 0 ) );
        }

        name = "ImportKey_" + columnIndex;
        if ( document.hasValue( name ) ) {
            document.setValue(name, new Value( (byte) 0 ) );
        }

        name = "DefaultValue_" + columnIndex;
        if ( document.hasValue( name ) ) {
            document.setValue(name, new Value( (byte) 3) );
        }

        name = "LookupField_" + columnIndex;
        if ( document.hasValue( name ) ) {
            document.setValue(name, new Value( (byte) 0 ) );
        }

        name = "ImportColumn_" + columnIndex;
        if ( document.hasValue( name ) ) {
            document.setValue(name, new Value( (byte) 0 ) );
        }

        name = "AutoTranslate_" + columnIndex;
        if ( document.hasValue( name ) ) {
            document.setValue(name, new Value( (byte) 3 ) );
        }

    }


    /**
     * Swaps every columnFields value between column index and column index + up, so up = -1
     * exchanges a column with the one before it. Both columns must exist.
     */
    public static void move( Document document, int index, int up ) {

        for ( String fieldName : columnFields ) {

            final Value temp = new Value( document.getValue( fieldName + index ));
            document.setValue(fieldName + index, new Value(document.getValue(fieldName + (index + up))));
            document.setValue(fieldName + (index + up), temp);

        }

    }


    /**
     * Generates the report into the output directory and concatenates the contents of the produced
     * files in the order the fileset yields them.
     */
    public static String generateHtml(
            Report report, String outputDirectory
    ) throws ApplicationException, IOException {

        StringBuffer result = new StringBuffer();

        Fileset fileset = report.generate( outputDirectory );

        for  ( File file : fileset ) {
            result.append(
                    FileUtils.readFile(file)
            );
        }

        return result.toString();

    }


    /**
     * Returns a file handle to an OpenOffice template or null.
     */
    public static File getOOTemplate(
            final String clientId, String ooTemplateName
    ) {

        // Template files sit under this directory, resolved through Fullname. A client other than
        // empty or "0" uses its own subfolder, e.g. client "12" and name "a.odt" give
        // ".../report/cl_12/a.odt".
        final String ooTemplatePath = "config/templates/ootemplates/report/";
        File ooTemplateFile = Fullname.fullname( new File( ooTemplatePath ) );
        if ( !J.isEmpty( clientId ) && !J.equal( clientId, "0" ) ) {
            ooTemplateFile = new File( ooTemplateFile, "cl_" + clientId );
        }

        // A null name, or a file that does not exist, yields null; there is no fallback to the
        // shared folder.
        if ( ooTemplateName != null ) {
            ooTemplateFile = new File(
                    ooTemplateFile, ooTemplateName
            );

            if ( ooTemplateFile.exists() ) {
                return ooTemplateFile;
            }
        }

        return null;

    }


    public static void saveToFile(
            final Application application,
            final Document reportDocument,
            final File file
    ) throws IOException {

        // The template is derived from the report document itself under the datastore name
        // "Reports", so all of its values, including the numbered column values, are written.
        final DocumentTemplate template = new DocumentBasedTemplate(
                reportDocument, "Reports", false
        );
        final List documents = new ArrayList();
        documents.add( reportDocument );

        BddUtils.writeToFile( documents, template, Integer.valueOf( 1 ), file );

    }


    public static BddReadAction loadFromFile(
            final Application application,
            final File file
    ) throws IOException {

        // With AddField, fields present in the file but unknown to the reader are added as fields.
        // The caller takes the documents it read from the returned action.
        final BddReadAction readAction = new BddReadAction( null );
        readAction.setOnFieldNotFound( BddReadAction.OnFieldNotFound.AddField );

        BddUtils.readFromFile( application, readAction, file );

        return readAction;

    }


    public static void showReportForDocument(
            final Application application,
            final Document reportDocument,
            final PreviewData previewData,
            final OutputFormat previewFormat
    ) {

        // The newer GUI edits a report definition document: a saved report has its definition
        // loaded from "ReportDefinitions" by the report's Name. An unsaved report is converted,
        // and the first resulting document is used as the definition.
        if ( application.gui5() ) {
            try {

                List<Document> notPersistentRowDocuments = null;
                Document reportDefinitionDocument = null;
                if (reportDocument.getChangeState().isPersistent()) {
                    DocumentLink link2definition = new DocumentLink( "ReportDefinitions", "ReportDefinition",   reportDocument.get( "Name" ) );
                    reportDefinitionDocument = application.load(link2definition );

                } else {
                    notPersistentRowDocuments = ReportDefinitionDatastore.report2definition( reportDocument, ReportDefinitionDatastore.getInstance(application) );
                    reportDefinitionDocument = notPersistentRowDocuments.get(0);
                }

                final ReportDesignerView reportDesignerView = new ReportDesignerView( reportDefinitionDocument, previewData, previewFormat );

                // Only the converted, unsaved documents are registered with the view as row views.
                if ( notPersistentRowDocuments != null ) {
                    reportDesignerView.registerRowViews( notPersistentRowDocuments );
                }

                application.show( reportDesignerView );

            } catch ( DataNotFoundException ex ) {
                application.show( ex );
            }

        } else {
            // older GUI

            final ReportDesignerCollections collections = ReportDesignerCollections.getInstance();
            // The older GUI opens the designer directly on the report document with the shared
            // designer collections.
            application.show( new ReportDesigner(
                    application, collections, reportDocument, previewData, previewFormat
            ));

        }

    }

}
