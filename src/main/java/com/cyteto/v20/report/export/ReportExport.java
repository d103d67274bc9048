/*
 * Builds and maintains the table layout that a report's rows are exported into.
 * createExportDatastore checks the report, parses it and then either extends an existing export
 * template or builds a new one. Both paths run addTemplateFields, which turns each expanded report
 * column into a field through getField. getField resolves formula columns with getFormulaField and
 * plain columns with getTargetField, and names the field with getFieldName. The template document
 * is written as XML when the report persists its template, and for SQL datastores the table is
 * checked or created. removeTemplate undoes this, and deleteAll clears exported rows for a client.
 */
package com.cyteto.v20.report.export;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ApplicationValues;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.xml.XmlWriter;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.FieldPath;
import com.cyteto.v20.document.template.NoSuchPathException;
import com.cyteto.v20.document.template.SessionTemplates;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.document.template.impl.SimpleFieldPath;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CollectionDisplay;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportUtils;
import com.cyteto.v20.report.definition.IntervalColumn;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ReportExport {

    /**
     * Passed by ReportExportTemplates to its TemplateFactory superclass as the feature name.
     */
    public final static String FEATURE_NAME = "ReportExport";
    /**
     * Datastore name under which ReportExportTemplates registers its Export and BiExport
     * templates.
     */
    public final static String DATASTORE_NAME = "ReportExport";
    
    /**
     * Replaces each character outside the regex class \w with an underscore, so "Sales by Region"
     * becomes "Sales_by_Region"; a null title gives null. createExportDatastore uses the result as
     * the template type, and removeTemplate and storeXmlTemplate build the XML file name from that
     * type.
     */
    public static String getTemplateName (String title) {
        if (title != null) {
            return title.replaceAll("\\W", "_");
        } else {
            return null;
        }
    }
    
    /**
     * Generate field name from report column.
     * @param reportColumn Column.
     * @return field name.
     */
    public static String getFieldName (
                                ReportColumn reportColumn, 
                                Map<String, Value> periodicCounts) {
        String fieldName = null;
        fieldName = reportColumn.getCaption();
        // Without a caption, a formula column has no usable name and yields null, while a plain
        // column falls back to its field name with the figure suffix removed.
        if (fieldName == null) {
            if (reportColumn.getFormula() != null) {
                return null;
            } else {
                fieldName = ReportUtils
                                .removeFigureSuffix(reportColumn.getFieldName());
            }
        }
        // Interval columns repeat one caption for each period, so a per-name counter from
        // periodicCounts is appended and then incremented: the first interval column named Sales
        // gets counter 0 appended and the next gets 1. The map must be shared across all columns
        // of one template build and must start empty for each build, as addTemplateFields does.
        if (reportColumn instanceof IntervalColumn) {
            Value periodicCount = periodicCounts.get(fieldName);
            if (periodicCount == null) {
                periodicCount = new Value(0);
                periodicCounts.put(fieldName, periodicCount);
            }
            fieldName = fieldName + periodicCount;
            periodicCount.setValue(periodicCount.intValue() + 1);
        }
        // Characters are replaced after numbering, so the counter map is keyed by the unreplaced
        // name.
        fieldName = fieldName.replaceAll("\\W", "_");
        return fieldName;
    }
    
    /**
     * Dotted names are followed as a linked path through the template, and a path that does not
     * resolve gives null. Undotted names are looked up directly in the template.
     */
    private static DocumentField getTargetField (
                            DocumentTemplate documentTemplate, 
                            String fieldName) {
        if (fieldName.contains(".")) {
            try {
                FieldPath fieldPath = new SimpleFieldPath(fieldName);
                DocumentField documentField = documentTemplate
                                                .getLinkedField(fieldPath);
                return documentField;
            } catch (NoSuchPathException ex1) {
                return null;
            }
        } else {
            DocumentField documentField = documentTemplate
                                                .getField(fieldName);
            return documentField;
        }
    }

    /**
     * Finds a field whose type can stand for a formula column's result. It walks the expression's
     * variables and returns at the first one that is either an application value or a column_
     * reference. An application value gives a new field carrying only that value's type. A column_
     * reference is resolved to the column it names, and that column goes through this method
     * again. Other variables are skipped. If no variable decides the field, the column's own
     * target template and index are used.
     */
    private static DocumentField getFormulaField (   
                        DocumentTemplate documentTemplate, 
                        ReportColumn reportColumn,
                        ReportDefinition reportDefinition,
                        ApplicationValues applicationValues,
                        Translator translator) {
        Expression expression = reportColumn.getExpression();
        if (expression != null) {
            Set<String> symbols = expression.getVariables();
            for (String symbol : symbols) {
                Value documentValue = applicationValues.get(symbol);
                if (documentValue != null) {
                    SimpleDocumentField documentField 
                                    = new SimpleDocumentField();
                    documentField.setType(documentValue.getType());
                    return documentField;
                } else {
                    if (symbol.startsWith("column_")) {
                        try {
                            String formulaColumnIndexString = J
                                                .after(symbol, "column_");
                            int columnIndex = Value.toInt(formulaColumnIndexString);
                            // column_ references count from 1, so column_3 selects the definition
                            // entry at index 2.
                            columnIndex = columnIndex - 1;
                            int targetColumnIndex = -1;
                            ReportColumn formulaReportColumn = reportDefinition
                                                .get(columnIndex);
                            // An interval column is mapped through its time period, while any
                            // other column uses the first index listed for it.
                            if (formulaReportColumn instanceof IntervalColumn) {
                                targetColumnIndex = reportDefinition
                                                        .getColumn(
                                                            columnIndex, 
                                                            formulaReportColumn
                                                            .getTimePeriod()
                                                        );
                            } else {
                                targetColumnIndex = (Integer) reportDefinition
                                            .getColumns(columnIndex).get(0);
                            }
                            ReportColumn targetReportColumn = reportDefinition
                                                        .get(targetColumnIndex);
                            DocumentField documentField = getFormulaField(
                                                        documentTemplate, 
                                                        targetReportColumn,
                                                        reportDefinition,
                                                        applicationValues,
                                                        translator
                                                    );
                            return documentField;
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
            }
        }
        try {
            // The boolean is true exactly when no translator is given, which addTemplateFields
            // arranges for international reports.
            DocumentTemplate targetTemplate = reportColumn
                                                .getTargetTemplate(
                                                        documentTemplate, 
                                                        translator==null, 
                                                        translator
                                                        );
            if (targetTemplate == null) {
                return null;
            }
            int fieldindex = reportColumn.getTargetIndex(
                                                    documentTemplate, 
                                                    translator==null, 
                                                    translator
                                                    );
            // A target index of -1 means the column has no field in the target template.
            if (fieldindex == -1) {
                return null;
            }
            DocumentField targetDocumentField = targetTemplate
                                                .getField(fieldindex);
            return targetDocumentField;
        } catch (NoSuchPathException ex1) {
            return null;
        }
    }

    /**
     * Generate field from report column.
     * @param reportColumn Column.
     * @param reportDefinition report definition.
     * @param periodicCount counting results in case of two periodic columns with equal names.
     * @return field.
     */
    public static DocumentField getField ( 
                        ReportColumn reportColumn, 
                        DocumentTemplate documentTemplate,
                        ReportDefinition reportDefinition,
                        Map<String, Value> periodicCount,
                        ApplicationValues applicationValues,
                        Translator translator
                        ) {
        // Turns a report column into the field definition of its export column, or null when the
        // column cannot be exported.
        String fieldName = ReportUtils.removeFigureSuffix(reportColumn.getFieldName());
        DocumentField targetDocumentField = null;
        if (reportColumn.getFormula() != null) {
            // A formula column without a caption is skipped, because getFieldName could not name
            // it.
            if (reportColumn.getCaption() == null) {
                return null;
            } else {
                targetDocumentField = getFormulaField(
                                                documentTemplate, 
                                                reportColumn,
                                                reportDefinition, 
                                                applicationValues,
                                                translator
                                            );
                if (targetDocumentField == null) {
                    return null;
                }
            }
        } else {
            targetDocumentField = getTargetField(documentTemplate, fieldName);
        }
        if (targetDocumentField == null) {
            return null;
        } else {
            // The export field copies the source field's type and size, apart from the collection
            // case below.
            byte type = targetDocumentField.getType();
            Integer size = targetDocumentField.getSize();
            boolean addCapColumn = false;
            // collections are exported as text when a collection display is set
            if (type == 7) {
                CollectionDisplay collectionDisplay = reportDefinition
                                                .getCollectionDisplay();
                if (collectionDisplay != null) {
                    // Size 4000 and the AddCapColumn property make addTemplateFields add a second
                    // field prefixed with cap next to this one.
                    type = 0;
                    size = 4000;
                    addCapColumn = true;
                }
            }
            SimpleDocumentField documentField = new SimpleDocumentField();
            documentField.setType(type);
            // getFieldName is called only for columns that resolved to a field, so interval
            // counters advance only for exported columns.
            documentField.setName(getFieldName(reportColumn, periodicCount));
            documentField.setSize(size);
            if (addCapColumn) {
                documentField.setProperty("AddCapColumn", true);
            }
            return documentField;
        }
    }
    
    /**
     * Returns the template name derived from the title, which is required. A report with periodic
     * columns but no interval is rejected before any parsing or template work. parseAll runs
     * before the template lookup so that column expressions and targets are resolved when fields
     * are built.
     */
    public static String createExportDatastore (
                                ReportDefinition reportDefinition, 
                                Application application
                                ) 
                                throws 
                                    ApplicationException, 
                                    ParseException, 
                                    DatastoreException, 
                                    IOException {
        String title = reportDefinition.getTitle();        
        if (title == null || title.isEmpty()) {
            throw new ApplicationException(
                        Phrase.mustNotBeEmpty(
                                Loc.name("Report").append(Loc.name("Title"))
                                ));
        }
        String templateName = ReportExport.getTemplateName(title);                                    
        if (reportDefinition.getInterval() == null) {
            if (reportDefinition.getPeriodicColumns().size() > 0) {
                throw new ApplicationException(
                                Loc.local("Report", "Please define period and interval for this periodic report"));
            }
        }
        reportDefinition.parseAll(
                        application, 
                        SessionTemplates.getInstance(application)
                        );
        DocumentTemplate documentTemplate = application
                        .getTemplate(
                            reportDefinition.getExportDatastore(), 
                            templateName
                        );
        // Records whether a template was found before any deletion. When none was found,
        // createTemplate still clears any leftover table and XML file if the report asks for
        // deletion; when one was found and removed here, that second removal is skipped.
        boolean newTemplate = (documentTemplate == null);
        if (documentTemplate != null && reportDefinition.getDeleteTemplateAndTableBeforeExport()) {
            ReportExport.removeTemplate(documentTemplate, application);
            documentTemplate = null;
        }
        // A kept template is extended with fields for new columns; existing fields keep their type
        // and size.
        if (documentTemplate != null) {
            updateTemplate(documentTemplate, reportDefinition, application);
        } else {
            createTemplate(templateName, reportDefinition, newTemplate, application);
        }
        return templateName;
    }
    
    // document form exported fields
    
    public static void createTemplate (
                                String defaultTemplateName, 
                                ReportDefinition reportDefinition, 
                                boolean newTemplate,
                                Application application) 
                                throws 
                                    DatastoreException, IOException {
        // Builds a fresh export template named defaultTemplateName in the report's export
        // datastore. It adds the fixed fields first, then the column fields. It creates the table
        // for SQL datastores, writes the XML file if persisting is on, and registers the template
        // globally.
        Datastore datastore = application
                                        .getDatastore(reportDefinition.getExportDatastore());
        Document exportDocument = new Document(application);
        exportDocument.setDatastore(datastore);
        exportDocument.setType(defaultTemplateName);
        exportDocument.addValue("ExportClient", (byte) 0, false);
        exportDocument.setProperty("ExportClient", FieldProperty.Size, 10);
        // ExportBI is present only when the report has a BI export id.
        if (reportDefinition.getBiExportId() != null) {
            exportDocument.addValue("ExportBI", (byte) 0, false);
            exportDocument.setProperty("ExportBI", FieldProperty.Size, 20);
        }
        exportDocument.addValue("ExportHeader", (byte) 0, true);
        exportDocument.setProperty("ExportHeader", FieldProperty.Size, 20);
        exportDocument.addValue("ExportIndex", (byte) 1, true);
        addTemplateFields(
                        reportDefinition,
                        exportDocument,
                        application);
        // The persist argument comes from the report, as it does for storeXmlTemplate below.
        DocumentTemplate documentTemplate = new DocumentBasedTemplate(
                        exportDocument, 
                        datastore.getName(),
                        reportDefinition.getPersistExportTemplate()
                        );
        if (newTemplate && reportDefinition.getDeleteTemplateAndTableBeforeExport()) {
            removeTemplate(documentTemplate, application);
        }
        if (datastore instanceof SQLDatastore) {
            SQLDatastore sqlDatastore = (SQLDatastore)datastore;
            // Runs after the template is built so that the table matches every field added above.
            sqlDatastore.checkTable(
                                documentTemplate, 
                                true, 
                                false, 
                                null, 
                                null
                            );
        }
        ReportExport.storeXmlTemplate(
                            reportDefinition, 
                            exportDocument, 
                            datastore);
        // Registering under the datastore name lets a later application.getTemplate call in
        // createExportDatastore find this template and take the update path.
        Templates.addGlobalTemplate(datastore.getName(), documentTemplate);
    }
    
    /**
     * Expects a DocumentBasedTemplate, whose backing document receives any new fields.
     */
    public static void updateTemplate (
                                DocumentTemplate documentTemplate, 
                                ReportDefinition reportDefinition, 
                                Application application
                            ) throws DatastoreException, ApplicationException, IOException {
        Document exportDocument = ((DocumentBasedTemplate)documentTemplate)
                                                    .getDocument();
        // Marking the document Saved first makes needSave report only the fields that
        // addTemplateFields adds next.
        exportDocument.setChangeState(ChangeState.Saved);
        addTemplateFields(
                reportDefinition,
                exportDocument,
                application
                );
        Datastore datastore = application
                                .getDatastore(reportDefinition.getExportDatastore());
        // When fields were added, the XML file is rewritten and the table is checked against the
        // template. Otherwise the table is only created if it is missing.
        if (exportDocument.needSave()) {
            ReportExport.storeXmlTemplate(
                                reportDefinition, 
                                exportDocument, 
                                datastore);
            if (datastore instanceof SQLDatastore) {
                SQLDatastore sqlDatastore = (SQLDatastore)datastore;
                sqlDatastore.checkTable(
                                    documentTemplate, 
                                    true, 
                                    false, 
                                    null, 
                                    null);
            }
        } else {
            if (datastore instanceof SQLDatastore) {
                SQLDatastore sqlDatastore = (SQLDatastore) datastore;
                if (!sqlDatastore.tableExists(documentTemplate)) {
                    sqlDatastore.createTable(documentTemplate);
                }
            }
        }
    }
    
    /**
     * Writes the template document as XML only when the report asks for a persisted template.
     */
    private static void storeXmlTemplate (
                                    ReportDefinition reportDefinition, 
                                    Document exportDocument,
                                    Datastore datastore) 
                                    throws IOException {
        if (reportDefinition.getPersistExportTemplate()) {
            XmlWriter xmlWriter = new XmlWriter(exportDocument);
            String templateDirectory = datastore.getConfig().getTemplateDirectory();
            if (templateDirectory == null) {
                // Used when the datastore config names no template directory. removeTemplate uses
                // the same default so that it finds the same file.
                templateDirectory = "data/reportexport/";
            }
            File templatePath = new File(templateDirectory);
            if (!templatePath.exists()) {
                // mkdir creates only the last directory level; missing parent directories are not
                // created.
                templatePath.mkdir();
            }
            // The file name is the type plus one underscore per key index, so type Sales with two
            // key indexes is written as Sales__.xml. removeTemplate builds the same name, so both
            // must stay in step.
            String capitals = StringUtils.repeat("_", exportDocument.getKeyIndexes().size());
            File xmlTemplateFile = new File(templatePath, exportDocument.getType() + capitals + ".xml");
            xmlWriter.write(xmlTemplateFile, true);
        }
    }
    
    private static void addTemplateFields (
                                    ReportDefinition reportDefinition, 
                                    Document exportDocument,
                                    Application application) {
        // Fields are resolved against the report's own template, or else against the template
        // named by its datastore and document type.
        DocumentTemplate namedTemplate = reportDefinition.getTemplate();
        if (namedTemplate == null) {
            namedTemplate = application.getTemplate(
                                        reportDefinition.getDatastore(), 
                                        reportDefinition.getDocumentType()
                                        );
        }
        // International reports resolve targets without a translator, which getFormulaField passes
        // on as a true flag.
        Translator translator = reportDefinition.getInternational() ? null : application;
        ApplicationValues applicationValues = application.getApplicationValues();
        Map<String, Value> periodicCount = new HashMap<>();
        for (ReportColumn reportColumn : reportDefinition.getExpandedColumns()) {
            DocumentField documentField 
                            = getField(
                                reportColumn, 
                                namedTemplate, 
                                reportDefinition, 
                                periodicCount,
                                applicationValues,
                                translator
                            );
            if (documentField != null) {
                String fieldName = documentField.getName();
                // A name already present in the document is left unchanged, so duplicate names
                // from several columns keep the first column's definition.
                if (!exportDocument.hasValue(fieldName)) {
                    exportDocument.addValue(fieldName, documentField.getType()); 
                    // Each export field is added disabled.
                    exportDocument.setProperty(fieldName, FieldProperty.Enabled, false);
                    if (documentField.getSize() != null) {
                        exportDocument.setProperty(fieldName, FieldProperty.Size, (int)documentField.getSize());
                    }
                    Value addCapColumn = documentField.getProperty("AddCapColumn");
                    if (addCapColumn != null && addCapColumn.booleanValue()) {    
                        // The companion field takes the same type and size and has its SQLName
                        // property set to the same prefixed name.
                        String capColumnFieldName
                                    = "cap" + fieldName;
                        exportDocument.addValue(capColumnFieldName, documentField.getType()); 
                        exportDocument.setProperty(capColumnFieldName, "SQLName", "cap" + fieldName);
                        exportDocument.setProperty(capColumnFieldName, FieldProperty.Enabled, false);
                        if (documentField.getSize() != null) {
                            exportDocument.setProperty(capColumnFieldName, FieldProperty.Size, (int)documentField.getSize());
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Deletes exported rows, but only for SQL datastores; other datastores are left untouched. A
     * null clientAccess falls back to the datastore's default client.
     */
    public static void deleteAll (
                            Application application, 
                            DocumentTemplate documentTemplate,
                            ClientAccess clientAccess
                            ) throws DatastoreException {
        Datastore datastore = application.getDatastore(documentTemplate.getDatastore());
        if (datastore instanceof SQLDatastore) {
            SQLDatastore sqlDatastore = (SQLDatastore)datastore;
            if (clientAccess == null) {
                clientAccess = datastore.getDefaultClient();
            }
            // For all clients the whole table is cleared in one call.
            if (clientAccess.isAllClients()) {
                sqlDatastore.deleteAll(clientAccess, documentTemplate);
            } else if (documentTemplate.hasValue("ExportClient")) {
                Query query = Query.create(false, documentTemplate.getType());
                query.setDatastore(documentTemplate.getDatastore());
                SQLDatastore.loadAll(query);
                if (!clientAccess.isAllClients()) {
                    String typeOperator = "=";
                    String exportClient = clientAccess.getAccessMask();
                    // A multi-client mask is matched with the ~* operator after its asterisks are
                    // removed; a single client needs ExportClient to equal the mask.
                    if (clientAccess.isMultiClient()) {
                        typeOperator = "~*";
                        exportClient = exportClient.replace("*", "");
                    }
                    query.add("ExportClient", typeOperator, new Value(exportClient));
                } 
                CollectionDocument collectionDocument 
                            = application.perform(query);
                for (Document document : collectionDocument) {    
                    // Each row is deleted on its own, and a failure is logged and the loop moves
                    // on to the next row.
                    try {
                        document.delete(true, true, "Shredder");
                    } catch (Exception ex) {
                        application.log(ex, "could not delete old export data");
                    }
                }
            }
        }
    }
    
    /**
     * Drops the SQL table if it exists, deletes the XML template file and unregisters the
     * template. The file name and default directory are built as in storeXmlTemplate, and the file
     * is deleted for non-SQL datastores too.
     */
    public static void removeTemplate (
                                        DocumentTemplate documentTemplate,
                                        Application application
                                        ) throws DatastoreException {
        Datastore datastore = application
                                        .getDatastore(documentTemplate.getDatastore());
        if (datastore instanceof SQLDatastore) {
            SQLDatastore sqlDatastore = (SQLDatastore)datastore;
            if (sqlDatastore.tableExists(documentTemplate)) {
                sqlDatastore.dropTable(documentTemplate);
            }
        }
        String capitals = StringUtils.repeat("_", documentTemplate.getKeyIndexes().size());
        String templateDirectory = datastore.getConfig().getTemplateDirectory();
        if (templateDirectory == null) {
            templateDirectory = "data/reportexport/";
        }
        File xmlTemplateFile = new File(templateDirectory, documentTemplate.getType() + capitals + ".xml");
        if (xmlTemplateFile.exists()) {
            xmlTemplateFile.delete();
        }
        Templates.removeTemplate(documentTemplate.getDatastore(), documentTemplate.getType());
    }
}
