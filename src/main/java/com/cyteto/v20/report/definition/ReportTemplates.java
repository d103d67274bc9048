/*
 * Builds the document templates for the "Reports" datastore. create() assembles one fully
 * configured "Report" definition and one bare "ReportSelection" document, wraps each in a
 * DocumentBasedTemplate for that datastore, and returns both in one new list. The Report
 * definition is filled in stages on a single Document. First come document-level properties such
 * as the view, toolbar actions, icons, event handlers and tab list. Then addValue adds the fields
 * with their defaults, and after that setProperty sets per-field properties keyed by the same
 * field-name strings, so renaming a field means changing every call that names it.
 */
package com.cyteto.v20.report.definition;

import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.tabs.AllTab;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.report.base.ShowSums;

import java.util.ArrayList;
import java.util.Collection;

/***
 * Creates the templates for report creation
 *
 */
public class ReportTemplates extends TemplateFactory implements ServerComponent, OrderedReloadable {
    /**
     * Passed both to the superclass constructor and to each DocumentBasedTemplate, so changing it
     * moves both the factory and its two templates to another datastore name.
     */
    public static final String DATASTORE_NAME = "Reports";
    public static final String TEMPLATE_NAME = "Report";

    public ReportTemplates() {
        // The factory registers under the same datastore name that create() later gives to both
        // templates.
        super(DATASTORE_NAME);
    }

    @Override
    public Collection<DocumentTemplate> create() {
        // A fresh list is built on every call, so callers never share a collection; the Report
        // template is added first and the ReportSelection template second.
        Collection<DocumentTemplate> templates = new ArrayList<>();

        GeneralAccessRights generalAccessRights = new GeneralAccessRights((byte) 5, (byte) 2);

        CreateAccessRights createAccessRights = new CreateAccessRights((byte) 5, (byte) 4, (byte) 2, (byte) 0);

        // The definition and its two rights objects are created anew on every call, so each
        // returned Report template owns its own Document.
        Document definition = new Document(true, generalAccessRights, createAccessRights, "0");

        // Both documents built here are bound to the server instance returned by
        // Server.getServer() at the time create() runs.
        definition.setApplication(Server.getServer());
        definition.setType("Report");
        // Values prefixed "java:" name a class, as DefaultView and the event handlers further down
        // do, while values prefixed "actionEvent:" name an action event.
        definition.setProperty("DefaultView", new Value("java:com.cyteto.v20.report.ReportDesigner"));
        definition.setProperty("DynamicFieldCount", true);

        // Toolbar action keys follow the form Action_<number>__<name>. The Icon_, Condition_ and
        // Caption_ keys reuse the part after the double underscore, as Action_0010__Preview pairs
        // with Icon_Preview, so renaming an action means renaming its companion keys too.
        definition.setProperty("Action_0010__Preview", "actionEvent:Preview");
        definition.setProperty("Icon_Preview", "viewmode");

        definition.setProperty("Action_0020__PreviewInFormat", "actionEvent:PreviewInFormat");
        definition.setProperty("Icon_PreviewInFormat", "viewmode_more");

        definition.setProperty("Action_0030__CreateDefaultReport", "actionEvent:CreateDefaultReport");
        definition.setProperty("Action_0040__ShowAvailableReports", "actionEvent:ShowAvailableReports");
        definition.setProperty("Action_0050__CreateBlock", "actionEvent:CreateBlock");

        // The key's numeric segment 0100 is higher than those of the two file actions set after
        // it, so the call order here does not follow the numbers. The event it fires, ImportData,
        // differs from the Import name used by its icon and condition keys.
        definition.setProperty("Action_0100__Import", "actionEvent:ImportData");
        definition.setProperty("Icon_Import", "importing");
        definition.setProperty("Condition_Import", "UseReportImport");

        definition.setProperty("Action_0070__SaveReportToFile", "actionEvent:SaveReportToFile");
        definition.setProperty("Icon_SaveReportToFile", "fff_folder_go");

        definition.setProperty("Action_0080__LoadReportFromFile", "actionEvent:LoadReportFromFile");
        definition.setProperty("Icon_LoadReportFromFile", "fff_folder_page_white");

        // Both export-datastore actions carry the same condition name, UseReportExport, so they
        // are gated together.
        definition.setProperty("Action_0120__CreateExportDatastore", "actionEvent:CreateExportDatastore");
        definition.setProperty("Condition_CreateExportDatastore", "UseReportExport");

        definition.setProperty("Action_0121__DeleteExportDatastore", "actionEvent:DeleteExportDatastore");
        definition.setProperty("Condition_DeleteExportDatastore", "UseReportExport");

        // Unlike the actions above, these two keys have no numeric segment. The caption
        // placeholder refers to ShowFormulaParameters rather than to the ShowParameters name used
        // by the action key.
        definition.setProperty("Action_ShowParameters", "actionEvent:ShowParameters");
        definition.setProperty("Icon_ShowParameters", "fff_parameters");
        definition.setProperty("Caption_ShowParameters", "${Action:ShowFormulaParameters}");

        definition.setProperty("Action_ShowInternalFieldNames", "actionEvent:ShowInternalFieldNames");

        // Insert and update share one before-save handler class, so changing it affects both
        // events. After an update Event_AfterSave runs, while insert and delete both run
        // UpdateReports.
        definition.setProperty("BeforeInsert", new Value("java:com.cyteto.v20.report.Event_BeforeSave"));
        definition.setProperty("BeforeUpdate", new Value("java:com.cyteto.v20.report.Event_BeforeSave"));
        definition.setProperty("AfterUpdate", new Value("java:com.cyteto.v20.report.Event_AfterSave"));
        definition.setProperty("ValidityChecking", new Value("java:com.cyteto.v20.report.Event_ValidityChecking"));
        // These two events are wired to action events rather than to java: classes like the other
        // handlers.
        definition.setProperty("AfterToolbarAction", new Value("actionEvent:AfterToolbarAction"));
        definition.setProperty("AfterReload", new Value("actionEvent:AfterReload"));
        definition.setProperty("AfterInsert", new Value("java:com.cyteto.v20.report.UpdateReports"));
        definition.setProperty("AfterDelete", new Value("java:com.cyteto.v20.report.UpdateReports"));

        // A single comma-separated string lists the tabs; the per-field "Tab" properties set
        // further down name these same strings.
        String tabs = "Common,Layout,CSV,Diagram,Export,Misc";
        definition.setProperty("Tabs", new Value(tabs));
        // The enum constant's name is stored as text, so renaming AllTab.NONE changes the stored
        // value.
        definition.setProperty("AllTab", new Value(AllTab.NONE.name()));

        // Fields are added as (name, default value, flag). Name is the only field passed true as
        // the third argument; every other field passes false or uses the two-argument form.
        definition.addValue("Name", new Value((byte) 0), true);
        definition.addValue("Title", new Value((byte) 0), false);
        definition.addValue("DocumentType", new Value((byte) 0), false);
        // Datastore defaults to "Default" and is later given Enabled false.
        definition.addValue("Datastore", new Value("Default"), false);

        definition.addValue("User", new Value((byte) 0), false);
        definition.addValue("Note", new Value((byte) 0), false);
        definition.addValue("Interval", new Value((byte) 0), false);
        definition.addValue("Period", new Value((byte) 0), false);
        definition.addValue("PeriodStart", new Value((byte) 4), false);
        definition.addValue("PeriodEnd", new Value((byte) 4), false);
        // MaxAge later receives a "Unit" property of "h".
        definition.addValue("MaxAge", new Value((byte) 2), false);
        definition.addValue("Currency", new Value((byte) 8), false);
        definition.addValue("CurrencyDateSource", new Value((byte) 0), false);
        definition.addValue("BulkOptimizer", new Value((byte) 3), false);
        definition.addValue("BulkSize", new Value((byte) 1), false);
        definition.addValue("UseAccessControl", new Value(true), false);
        definition.addValue("HasInternalFieldnames", new Value(false), false);

        definition.addValue("NewSheetForPageBreak", new Value(true), false);
        definition.addValue("LinesPerPage", new Value((byte) 1), false);
        definition.addValue("ReportPageBreak", new Value((byte) 3), false);
        definition.addValue("PageCounter", new Value((byte) 3), false);
        definition.addValue("HideSpaces", new Value((byte) 3), false);
        definition.addValue("ShowTitle", new Value(true), false);
        definition.addValue("ShowAutoringInformation", new Value((byte) 3), false);
        definition.addValue("GroupBy", new Value((byte) 0), false);
        definition.addValue("SumsOnly", new Value((byte) 3), false);
        definition.addValue("GroupMode", new Value((byte) 3), false);
        definition.addValue("ShowSubTotals", new Value((byte) 3), false);
        definition.addValue("ShowTotals", new Value((byte) 3), false);
        definition.addValue("ShowIndex", new Value((byte) 3), false);
        // These three fields use the two-argument addValue, without the boolean flag that the
        // surrounding fields pass.
        definition.addValue("ShowIdAsLink", new Value(true));
        definition.addValue("LinkDocumentLinks", new Value(true));
        definition.addValue("EnableRowDocumentOpen", new Value(true));
        definition.addValue("ShowHeader", new Value((byte) 3), false);
        definition.addValue("ClassicDurationFormat", new Value((byte) 3), false);

        // CSV output defaults to a semicolon between values and a single space between collection
        // entries; both separators later have CharacterCounter turned off.
        definition.addValue("CSV_ValueSeparator", new Value(";"), false);
        definition.addValue("CSV_CollectionSeparator", new Value(" "), false);
        definition.addValue("CSV_ReplaceLineFeeds", new Value(false), false);
        definition.addValue("CSV_UseAlwaysQuotes", new Value(false), false);

        // The output format is stored as the enum constant's name, so renaming
        // OOFilters.Format.ODT changes this default.
        definition.addValue("OpenOffice_OutputFormat", new Value(OOFilters.Format.ODT.name()), false);
        // The table name defaults to a single space, not an empty string.
        definition.addValue("OpenOffice_TableName", new Value(" "), false);
        definition.addValue("OpenOffice_Template", new Value((byte) 0), false);

        // The chart fields are built from int values rather than bytes; the default image size is
        // 600 wide by 400 high.
        definition.addValue("ChartType", new Value(4), false);
        definition.addValue("ChartFileFormat", new Value(0), false);
        definition.addValue("ChartWidth", new Value(600), false);
        definition.addValue("ChartHeight", new Value(400), false);
        definition.addValue("ChartLegend", new Value(""), false);
        // These two fields pass a raw byte instead of a Value, so they go through a different
        // addValue overload from the rest.
        definition.addValue("Chart1Type", (byte) 0, false);
        definition.addValue("Chart2Type", (byte) 0, false);
        definition.addValue("ChartListReport", new Value(true), false);

        definition.addValue("DeleteDataBeforeExport", new Value(false));
        definition.addValue("ExportLocalizedCaptions", new Value(true));
        definition.addValue("TranslateColumnCaptions", new Value(true));

        definition.addValue("PersistExportTemplate", new Value(true));

        definition.addValue("IsSystemReport", new Value(false));


        // The four header and footer fields are later limited to block documents through their
        // Query and AllowedDocumentType properties.
        definition.addValue("PageHeader", new Value((byte) 8), false);
        definition.addValue("PageFooter", new Value((byte) 8), false);
        definition.addValue("ReportHeader", new Value((byte) 8), false);
        definition.addValue("ReportFooter", new Value((byte) 8), false);


        definition.addValue("DefaultFont", new Value((byte) 0), false);
        definition.addValue("DefaultFontSize", new Value((byte) 2), false);
        definition.addValue("TitleFontSize", new Value((byte) 2), false);
        definition.addValue("HeaderBackgroundColor", new Value((byte) 1), false);
        definition.addValue("HeaderForegroundColor", new Value((byte) 1), false);
        definition.addValue("SumsBold", new Value((byte) 3), false);
        definition.addValue("SumsItalic", new Value((byte) 3), false);
        definition.addValue("SumsBackgroundColor", new Value((byte) 1), false);
        definition.addValue("SumsForegroundColor", new Value((byte) 1), false);
        definition.addValue("SumsFont", new Value((byte) 0), false);
        definition.addValue("SumsFontSize", new Value((byte) 2), false);
        definition.addValue("WrapTextInCells", new Value((byte) 3), false);
        definition.addValue("FixHeader", new Value((byte) 3), false);
        definition.addValue("FormatValue", new Value(true), false);
        definition.addValue("AlternativeBackgroundColor", new Value((byte) 1), false);
        definition.addValue("PaperSize", new Value((byte) 0), false);
        definition.addValue("LandscapeMode", new Value((byte) 3), false);
        definition.addValue("MultiRowCollections", new Value((byte) 3), false);
        definition.addValue("CollectionDisplay", new Value((byte) 0), false);
        definition.addValue("CollectionSort", new Value((byte) 0), false);

        // Both sum fields default to the name of ShowSums.BELOW and are later tied to the
        // "ShowSums" collection.
        definition.addValue("SubTotals", new Value(ShowSums.BELOW.getName()), false);
        definition.addValue("Totals", new Value(ShowSums.BELOW.getName()), false);

        definition.addValue("ShowSubTotalsInCharts", new Value((byte) 3), false);
        definition.addValue("ShowTotalsInCharts", new Value((byte) 3), false);
        definition.addValue("ShowEmptyTables", new Value((byte) 3), false);

        // From here on, setProperty takes (field name, property key, value) and attaches the
        // property to the named field instead of to the document.
        definition.setProperty("Name", "Descriptive", new Value(true));
        definition.setProperty("Title", "TextColumns", new Value(80));
        definition.setProperty("Datastore", "Enabled", new Value(false));

        // Period has its own confirm handler. PeriodStart and PeriodEnd share OnConfirm_Timespan,
        // and both also get AutoCommit.
        definition.setProperty("Period", "OnConfirm", new Value("actionEvent:OnConfirm_Period"));
        definition.setProperty("PeriodStart", "OnConfirm", new Value("actionEvent:OnConfirm_Timespan"));
        definition.setProperty("PeriodStart", "AutoCommit", new Value(true));
        definition.setProperty("PeriodEnd", "OnConfirm", new Value("actionEvent:OnConfirm_Timespan"));
        definition.setProperty("PeriodEnd", "AutoCommit", new Value(true));

        definition.setProperty("MaxAge", "Unit", new Value("h"));

        // Each of these fields draws its choices from a collection with the same name as the
        // field.
        definition.setProperty("CollectionDisplay", "Collection", "CollectionDisplay");
        definition.setProperty("CollectionSort", "Collection", "CollectionSort");

        // UseAccessControl defaults to true, but it is hidden, so that default holds unless
        // changed elsewhere.
        definition.setProperty("UseAccessControl", "Visible", new Value(false));
        // Both sum fields use the ShowSums collection and the Value.ShowSums caption category, so
        // they offer the same choices.
        definition.setProperty("SubTotals", "Collection", "ShowSums");
        definition.setProperty("SubTotals", "CaptionsCategory", "Value.ShowSums");
        definition.setProperty("Totals", "Collection", "ShowSums");
        definition.setProperty("Totals", "CaptionsCategory", "Value.ShowSums");

        // Both currency fields share one visibility condition and so appear or hide together.
        definition.setProperty("Currency", "VisibleCondition", "UseMultiCurrency2");
        definition.setProperty("CurrencyDateSource", "VisibleCondition", "UseMultiCurrency2");

        // Tabs:
        definition.setProperty("Name", "Tab", "Common");
        // Tab assignments place fields in the tabs named in the Tabs string; a field with no Tab
        // property here, such as User or Note, is given no tab by this method.
        definition.setProperty("Title", "Tab", "Common");
        definition.setProperty("DocumentType", "Tab", "Common");
        definition.setProperty("Datastore", "Tab", "Misc");
        definition.setProperty("BulkOptimizer", "Tab", "Misc");
        definition.setProperty("BulkSize", "Tab", "Misc");

        definition.setProperty("PageHeader", "Tab", "Layout");
        definition.setProperty("PageFooter", "Tab", "Layout");
        definition.setProperty("ReportHeader", "Tab", "Layout");
        definition.setProperty("ReportFooter", "Tab", "Layout");

        // One variable feeds both the query and the allowed type, so the four header and footer
        // fields stay consistent if the block type name changes.
        String blockType = "Blocks.Block";
        // The query is built by concatenation, for example "idql: " + "Blocks.Block" gives "idql:
        // Blocks.Block".
        definition.setProperty("PageHeader", "Query", ("idql: " + blockType));
        definition.setProperty("PageFooter", "Query", ("idql: " + blockType));
        definition.setProperty("ReportHeader", "Query", ("idql: " + blockType));
        definition.setProperty("ReportFooter", "Query", ("idql: " + blockType));

        definition.setProperty("PageHeader", "AllowedDocumentType", blockType);
        definition.setProperty("PageFooter", "AllowedDocumentType", blockType);
        definition.setProperty("ReportHeader", "AllowedDocumentType", blockType);
        definition.setProperty("ReportFooter", "AllowedDocumentType", blockType);


        definition.setProperty("DefaultFont", "Tab", "Layout");
        definition.setProperty("DefaultFontSize", "Tab", "Layout");
        definition.setProperty("TitleFontSize", "Tab", "Layout");
        definition.setProperty("HeaderBackgroundColor", "Tab", "Layout");
        definition.setProperty("HeaderForegroundColor", "Tab", "Layout");
        definition.setProperty("SumsBold", "Tab", "Layout");
        definition.setProperty("SumsItalic", "Tab", "Layout");
        definition.setProperty("SumsBackgroundColor", "Tab", "Layout");
        definition.setProperty("SumsForegroundColor", "Tab", "Layout");
        definition.setProperty("SumsFont", "Tab", "Layout");
        definition.setProperty("SumsFontSize", "Tab", "Layout");
        definition.setProperty("WrapTextInCells", "Tab", "Layout");
        definition.setProperty("FixHeader", "Tab", "Layout");
        definition.setProperty("FormatValue", "Tab", "Layout");
        definition.setProperty("AlternativeBackgroundColor", "Tab", "Layout");
        definition.setProperty("PaperSize", "Tab", "Layout");
        definition.setProperty("LandscapeMode", "Tab", "Layout");
        definition.setProperty("MultiRowCollections", "Tab", "Layout");
        definition.setProperty("CollectionDisplay", "Tab", "Layout");
        definition.setProperty("CollectionSort", "Tab", "Layout");

        definition.setProperty("NewSheetForPageBreak", "Tab", "Layout");
        definition.setProperty("LinesPerPage", "Tab", "Layout");
        definition.setProperty("ReportPageBreak", "Tab", "Layout");

        definition.setProperty("HideSpaces", "Tab", "Layout");
        definition.setProperty("ShowTitle", "Tab", "Layout");
        definition.setProperty("ShowAutoringInformation", "Tab", "Layout");
        definition.setProperty("GroupBy", "Tab", "Layout");
        definition.setProperty("SumsOnly", "Tab", "Layout");
        definition.setProperty("GroupMode", "Tab", "Layout");
        definition.setProperty("SubTotals", "Tab", "Layout");
        definition.setProperty("Totals", "Tab", "Layout");
        definition.setProperty("ShowIndex", "Tab", "Layout");
        definition.setProperty("ShowHeader", "Tab", "Layout");
        definition.setProperty("ClassicDurationFormat", "Tab", "Layout");

        definition.setProperty("CSV_ValueSeparator", "Tab", "CSV");
        definition.setProperty("CSV_CollectionSeparator", "Tab", "CSV");
        definition.setProperty("CSV_ReplaceLineFeeds", "Tab", "CSV");
        definition.setProperty("CSV_UseAlwaysQuotes", "Tab", "CSV");

        definition.setProperty("OpenOffice_OutputFormat", "Tab", "OpenOffice");
        definition.setProperty("OpenOffice_TableName", "Tab", "OpenOffice");
        definition.setProperty("OpenOffice_Template", "Tab", "OpenOffice");

        definition.setProperty("ChartType", "Tab", "Diagram");
        definition.setProperty("ChartFileFormat", "Tab", "Diagram");
        definition.setProperty("ChartWidth", "Tab", "Diagram");
        definition.setProperty("ChartHeight", "Tab", "Diagram");
        definition.setProperty("ChartLegend", "Tab", "Diagram");

        definition.setProperty("ShowSubTotalsInCharts", "Tab", "Diagram");
        definition.setProperty("ShowTotalsInCharts", "Tab", "Diagram");

        definition.setProperty("DeleteDataBeforeExport", "Tab", "Export");
        definition.setProperty("ExportLocalizedCaptions", "Tab", "Export");
        definition.setProperty("TranslateColumnCaptions", "Tab", "Export");

        // IsSystemReport defaults to false and is hidden; here the flag is passed as a plain
        // boolean instead of a Value.
        definition.setProperty("IsSystemReport", "Visible", false);

        // The character counter is turned off for these text and separator fields.
        definition.setProperty("Name", "CharacterCounter", false);
        definition.setProperty("Title", "CharacterCounter", false);
        definition.setProperty("DocumentType", "CharacterCounter", false);
        definition.setProperty("GroupBy", "CharacterCounter", false);
        definition.setProperty("Datastore", "CharacterCounter", false);
        definition.setProperty("ChartLegend", "CharacterCounter", false);
        definition.setProperty("CSV_ValueSeparator", "CharacterCounter", false);
        definition.setProperty("CSV_CollectionSeparator", "CharacterCounter", false);

        // DocumentType is added with its default but marked not enabled.
        definition.setProperty("DocumentType", "Enabled", false);

        // The Report template is created with true as its third argument, while the
        // ReportSelection template is created with false.
        templates.add(new DocumentBasedTemplate(definition, DATASTORE_NAME, true));

        // Runs after the Report template is added, so the ArrayList returns Report first and
        // ReportSelection second.
        createReportSelection(templates);

        return templates;
    }

    @Override
    public int getOrder() {
        // A fixed order value of 2000 for this component among other OrderedReloadable components.
        return 2000;
    }

    /**
     * Reload does no work; the templates are produced only when create() is called.
     */
    @Override
    public void reload() {
    }

    /**
     * Adds a bare document that carries only the server and the type "ReportSelection", with no
     * fields or properties, to the caller's collection under the same datastore name.
     */
    private void createReportSelection(Collection<DocumentTemplate> templates) {
        Document definition = new Document(Server.getServer());
        definition.setType("ReportSelection");
        templates.add(new DocumentBasedTemplate(definition, DATASTORE_NAME, false));
    }
}
