/*
 * Generates the SQL text for a document store: table and column names, single-document
 * SELECT/INSERT/UPDATE/DELETE, query WHERE and ORDER BY clauses, statements on the collection
 * table, and DDL to create, alter, copy and migrate tables. Most builders return text with ?
 * placeholders and append the bind values to a caller-supplied List<SQLDatastore.ColumnValue> in
 * the same order the placeholders appear. Query builders also add to a caller-supplied fromTables
 * map every table their conditions reference, while selectQuery receives the finished FROM clause
 * as text. Template tables and fields map to SQL names through tableName and columnName, which
 * apply the configured prefixes, optional lower-casing and the StatementCensor. In multi-client
 * mode a client id column is added to tables, keys and conditions, and rows of templates or
 * datastores that are not multi-client use client "0".
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreConfiguration;
import com.cyteto.v20.datastore.FindFields;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.QueryExpressionToken;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.sql.dialects.Dialect;
import com.cyteto.v20.datastore.util.QueryUtils;
import com.cyteto.v20.datastore.util.UnicodeColumns;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.flag.Flags;
import com.cyteto.v20.document.link.DocumentLinkFormat;
import com.cyteto.v20.document.link.DocumentLinkFormatPool;
import com.cyteto.v20.document.link.SimpleKeyDocumentLinkFormat;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateResolver;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.InvalidMultiClientIdException;
import com.cyteto.v20.multiclient.util.ClientUtils;
import com.cyteto.v20.util.ObjectUtils;
import com.cyteto.v20.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mutable after construction only through setDocumentLinkTransferMode and setTranslator. The
 * translator, link-format pool and template resolver are transient, so Java serialization does not
 * carry them; of the three, only translator has a setter in this class.
 */
public class SqlMaker implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Column width for the access-rights column in createTable. alterTableAddColumn also uses it
     * as the size of sysUnique and of both access columns when it adds them to an existing table.
     */
    private static final int ACCESS_COLUMN_LENGTH = 35;
    /**
     * Holds the formatted IndividualAccessRights of a row; setClause and valuesClause bind it as a
     * parameter.
     */
    private static final String ACCESS_COLUMN = "sysAccess";
    /**
     * Every insert and update shown here writes the literal 'no' into this column, and
     * updateAccessColumn copies it into ACCESS_COLUMN for all rows of a table.
     */
    private static final String ACCESS_COLUMN_OLD = "sysAccessRights";
    /**
     * One-character column that createTable adds only to full-featured, non-collection tables when
     * the SQL backend reports MySQL.
     */
    private static final String NO_TIMSTAMP_COLUMN = "sysNoTs";
    /**
     * Client id column. Rows of shared data carry "0", and multi-client conditions compare it by
     * equality or, for masks containing '*', with LIKE.
     */
    private static final String CLIENT_COLUMN = "sysClientId";
    /**
     * Named values passed as the multiClient flag by migrate2MultiClient, copyBetweenMultiClient
     * and copyToXref so the calls read as source and target modes.
     */
    private static final boolean SINGLE_CLIENT = false;
    private static final boolean MULTI_CLIENT = true;
    /**
     * Prepended to a field name when the field declares no SQL name; the constructor turns a
     * missing config value into "" so concatenation does not produce the text "null".
     */
    private String columnPrefix;
    private String datastoreName;
    private SQL sql;
    private Dialect dialect;
    /**
     * When true, tableName lower-cases every table name; multi-client tables of a multi-client
     * datastore are lower-cased regardless.
     */
    private boolean tableNamesLowerCase;
    /**
     * Final filter applied by tableName, columnName and censorColumn before a name is written into
     * a statement.
     */
    private StatementCensor statementCensor;
    private String singleClientTablePrefix;
    private String multiClientTablePrefix;
    private String singleClientSystemPrefix;
    private String multiClientSystemPrefix;
    /**
     * When false, sysUnique, the access columns and the client column are left out of column
     * lists, value lists, SET clauses and created tables, and clientWhereClause returns "".
     */
    private boolean fullFeatured;
    /**
     * When true, key lookups and collection statements also match document links in a second
     * textual form: whereClause compares link keys with LIKE or equality, and the collection
     * statements take two sysDocument placeholders.
     */
    private boolean documentLinkTransferMode = false;
    private transient Translator translator;
    private transient DocumentLinkFormatPool documentLinkFormatPool;
    /**
     * Prefix for tables named by collectionTableName(DocumentTemplate); unlike the other prefixes
     * it is copied from the config without a "" default.
     */
    private String xrefPrefix;
    private transient TemplateResolver templateResolver;
    /**
     * Datastore-wide Unicode preference passed to every SQLDatastore.Column and ColumnValue built
     * here and to UnicodeColumns when column types are chosen.
     */
    private boolean datastoreUnicode = false;

    /**
     * Stores collaborators and copies naming settings from the DatastoreConfiguration. The
     * multiClientSystem and defaultClient arguments are not stored; each builder instead takes the
     * multi-client flags as parameters on every call.
     */
    public SqlMaker(boolean multiClientSystem,
            String datastoreName, SQL sql, Dialect dialect,
            boolean tableNamesLowerCase, ClientAccess defaultClient,
            StatementCensor statementCensor, DatastoreConfiguration config,
            Translator translator,
            DocumentLinkFormatPool documentLinkFormatPool,
            TemplateResolver templateResolver,
            boolean datastorePreferesUnicode) {

        this.datastoreName = datastoreName;
        this.sql = sql;
        this.dialect = dialect;
        this.tableNamesLowerCase = tableNamesLowerCase;
        this.statementCensor = statementCensor;
        this.translator = translator;
        this.documentLinkFormatPool = documentLinkFormatPool;

        // Read once here; later changes to the configuration object do not affect this instance.
        fullFeatured = config.getFullFeatured();

        singleClientTablePrefix =
                config.getTablePrefix() == null ? "" : config.getTablePrefix();
        multiClientTablePrefix =
                config.getMultiClientTablePrefix() == null ? "" : config
                        .getMultiClientTablePrefix();

        columnPrefix =
                config.getColumnPrefix() == null ? "" : config.getColumnPrefix();

        singleClientSystemPrefix =
                config.getSystemPrefix() == null ? "" : config.getSystemPrefix();
        multiClientSystemPrefix =
                config.getMultiClientSystemPrefix() == null ? "" : config
                        .getMultiClientSystemPrefix();

        xrefPrefix = config.getXrefPrefix();

        this.templateResolver = templateResolver;

        this.datastoreUnicode = datastorePreferesUnicode;

    }

    /**
     * Builds the client restriction for a query on one template, without the WHERE keyword and
     * with a leading space, and registers the template's table in fromTables. Example: a
     * multi-client access with mask "12*" gives " orders.sysClientId LIKE '12%'", a single-client
     * mask "12" gives " orders.sysClientId = '12'". Returns "" when the system is not
     * multi-client, not full-featured, or the access covers all clients.
     */
    public String clientWhereClause(
            boolean multiClientSystem,
            boolean multiClientDatastore, ClientAccess clientAccess,
            DocumentTemplate template,
            List<SQLDatastore.ColumnValue> values, Query query,
            Map<String, String> fromTables) throws DataNotFoundException {

        String where = "";

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);

        // Registered even when no condition is produced, so the caller's table set includes the
        // home table.
        fromTables.put(tableName, tableName);

        // Single-client systems store no client column, so nothing is added; the check on
        // fullFeatured matches columnsClause, which also omits the column otherwise.
        if (multiClientSystem && fullFeatured) {
            if (multiClientDatastore && template.getMultiClient()) {
                String clientMask = clientAccess.getAccessMask();
                // An all-clients access needs no restriction, so the clause stays empty.
                if (!clientAccess.isAllClients()) {
                    // A multi-client mask uses '*' as wildcard, which becomes SQL's '%' for LIKE;
                    // a single client is matched exactly.
                    if (clientAccess.isMultiClient()) {
                        where = where + " " + tableName + "." + CLIENT_COLUMN
                                + " LIKE '" + clientMask.replace('*', '%') + "'";
                    } else {
                        where = where + " " + tableName + "." + CLIENT_COLUMN
                                + " = '" + clientMask + "'";
                    }
                }
            } else {

                where = where + " " + tableName + "." + CLIENT_COLUMN + " = '"
                        + "0" + "'";
            }
        }

        return where;

    }

    /**
     * Translates a Query into WHERE-clause text without the WHERE keyword, appending one
     * ColumnValue per ? in order and recording every referenced table in fromTables. Free-text
     * terms form one OR group; each query expression is flattened into tokens and the expressions
     * are joined with AND. A null result means the query cannot be turned into SQL: free text with
     * no searchable column, a non-persistent field (values and fromTables are then reset by
     * cannotBuild), or expressions that produced no condition.
     */
    public String whereClause(
            boolean multiClientSystem,
            boolean multiClientDatastore, ClientAccess clientAccess,
            DocumentTemplate template,
            List<SQLDatastore.ColumnValue> values, Query query,
            Map<String, String> fromTables, boolean datastorePreferesUnicode)
            throws DataNotFoundException {

        String where = "";
        // The first fragment is preceded by a space; after the free-text group or the first
        // expression it becomes " AND ".
        String sep = " ";

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);

        fromTables.put(tableName, tableName);

        // For case-insensitive queries on dialects that emulate this, both sides are upper-cased:
        // the column through dialect.upper and the bound value through dialect.toUpperCase, so
        // "abc" and "ABC" compare equal.
        boolean needUpper =
                !query.getCaseSensitive() && dialect.emulateCaseInsensitive();

        // Every text-searchable field is matched against every free-text term with LIKE '%term%',
        // all joined by OR. Example: fields f1 and f2 with terms "a" and "b" give ( t.f1 LIKE ? OR
        // t.f1 LIKE ? OR t.f2 LIKE ? OR t.f2 LIKE ? ) bound to %a%, %b%, %a%, %b%.
        if (query.getFreetext() != null) {

            int freetextColumns = 0;

            // The opening parenthesis is written by the first LIKE only; later ones use " OR ", so
            // the group is opened exactly once however many columns match.
            String thisSep = sep + "( ";

            for (int i = 0; i < template.size(); i++) {

                DocumentField field = template.getField(i);
                byte currentType = template.getType(i);

                if (QueryUtils.textSearchable(field)) {

                    String columnName = columnName(template, i);

                    // A fresh iterator is taken for each field because the previous field's loop
                    // consumed the terms.
                    Iterator<String> freetext = query.getFreetext();

                    while (freetext.hasNext()) {

                        where = where + thisSep;

                        if (needUpper) {
                            where =
                                    where
                                            + dialect.upper(tableName + "."
                                                    + columnName);
                        } else {
                            where = where + tableName + "." + columnName;
                        }

                        where = where + " LIKE ?";

                        String compareString = freetext.next();
                        if (needUpper && compareString != null) {
                            compareString = dialect.toUpperCase(compareString);
                        }

                        // The bound value is wrapped in % on both sides, so a term matches
                        // anywhere inside the column text.
                        values.add(new SQLDatastore.ColumnValue(template, i,
                                new Value("%" + compareString + "%"),
                                documentLinkFormatPool, this, templateResolver,
                                datastorePreferesUnicode));

                        thisSep = " OR ";
                        ++freetextColumns;

                    }
                    // Link fields (type 8) with a caption column are also searched in the caption,
                    // so a free-text term finds a document by the caption of the document it links
                    // to.
                    if (currentType == 8) {

                        SQLDatastore.Column column =
                                new SQLDatastore.Column(template, i,
                                        documentLinkFormatPool, this,
                                        templateResolver,
                                        datastorePreferesUnicode);
                        String capColumn = column.getCaptionColumn();
                        if (capColumn != null) {

                            Iterator<String> freetext1 = query.getFreetext();

                            while (freetext1.hasNext()) {

                                where = where + thisSep;

                                if (needUpper) {
                                    where =
                                            where
                                                    + dialect.upper(tableName
                                                            + "." + capColumn);
                                } else {
                                    where = where + tableName + "." + capColumn;
                                }

                                where = where + " LIKE ?";

                                String compareString = freetext1.next();
                                if (needUpper && compareString != null) {
                                    compareString =
                                            dialect.toUpperCase(compareString);
                                }

                                values.add(new SQLDatastore.ColumnValue(
                                        template, i, new Value("%"
                                                + compareString + "%"),
                                        documentLinkFormatPool, this,
                                        templateResolver,
                                        datastorePreferesUnicode));

                                thisSep = " OR ";
                                ++freetextColumns;

                            }
                        }
                    }
                }
            }

            // No searchable column means the free-text part cannot be expressed; null is returned
            // before the closing parenthesis, so no partial text is handed back.
            if (freetextColumns == 0) {
                return null;
            }

            where = where + " ) ";

            // Query expressions that follow are combined with the free-text group by AND.
            sep = " AND ";

        }

        // Counts conditions written for query expressions; the check at the end turns a query with
        // expressions but no conditions into null.
        int columns = 0;

        for (int q = 0; q < query.size(); q++) {

            QueryExpression expression = query.get(q);

            List<QueryExpressionToken> tokens =
                    expression.flatten(false, query.size() == 1);

            for (int t = 0; t < tokens.size(); t++) {

                // Only the first token of an expression gets the separator, so separate
                // expressions are joined by AND while operators inside one expression come from
                // its own tokens.
                if (t == 0) {
                    where += sep;
                    sep = " AND ";
                }

                QueryExpressionToken token = tokens.get(t);

                // Token types: 3 writes NOT, 1 and 2 open and close parentheses, 4 and 5 write AND
                // and OR, and 6 carries one comparison in token.queryExpression.
                if (token.type == 3) {

                    where += " NOT ";
                } else if (token.type == 1) {

                    where += " ( ";
                } else if (token.type == 2) {

                    where += " ) ";
                } else if (token.type == 4) {

                    where += " AND ";
                } else if (token.type == 5) {

                    where += " OR ";
                } else if (token.type == 6) {

                    byte operator = token.queryExpression.operator;

                    String documentType1 =
                            token.queryExpression.getDocumentType();
                    // An expression without its own document type refers to the query's template;
                    // naming another type makes the condition reference that type's table, which
                    // is then added to fromTables.
                    if (documentType1 == null) {
                        documentType1 = template.getType();
                    }
                    DocumentTemplate template1 =
                            templateResolver.getTemplate(datastoreName,
                                    documentType1);

                    // Unknown document types and fields are reported as NullPointerException with
                    // an assertion message rather than as a checked exception.
                    if (template1 == null) {
                        throw new NullPointerException(
                                "Assertion failed: document type '"
                                        + documentType1
                                        + "' does not exist.");
                    }

                    String tableName1 =
                            tableName(template1, multiClientSystem,
                                    multiClientDatastore);
                    String fieldName1 = token.queryExpression.getFieldName();

                    boolean isKey = template1.isKey(fieldName1);

                    int columnIndex1 = template1.getIndex(fieldName1);

                    if (columnIndex1 == -1) {

                        throw new NullPointerException(
                                "Assertion failed: document type '"
                                        + documentType1
                                        + "' does not have field '"
                                        + fieldName1 + "'");
                    }

                    // A condition on a non-persistent field has no column to test, so the whole
                    // clause is abandoned: cannotBuild clears the collected values and tables and
                    // the method returns null.
                    if (!template1.getField(columnIndex1).isPersistent()) {

                        return cannotBuild(values, fromTables, tableName);

                    }

                    // The Column supplies the link format and caption column of the field; both
                    // steer the branches below for link fields.
                    SQLDatastore.Column column =
                            new SQLDatastore.Column(template1, columnIndex1,
                                    documentLinkFormatPool, this,
                                    templateResolver, datastorePreferesUnicode);
                    DocumentLinkFormat documentLinkFormat =
                            column.getDocumentLinkFormat();

                    String columnName1 = columnName(template1, columnIndex1);

                    // hasField2 means the right-hand side is another column or document type
                    // rather than a literal, so no parameter is bound in this branch.
                    if (token.queryExpression.hasField2()) {

                        // Operator 10 is the link operator named in the error message below. Here
                        // the second field name is read as the target document type, and the same
                        // string fills the type slot of the link prefix built below.
                        if (operator == 10) {

                            String documentType2 =
                                    token.queryExpression.getFieldName2();
                            if (documentType2 == null) {
                                throw new NullPointerException(
                                        "Assertion failed: empty document type.");
                            }
                            DocumentTemplate template2 =
                                    templateResolver.getTemplate(datastoreName,
                                            documentType2);

                            if (template2 == null) {
                                throw new NullPointerException(
                                        "Assertion failed: document type '"
                                                + documentType2
                                                + "' does not exist.");
                            }
                            String tableName2 =
                                    tableName(template2, multiClientSystem,
                                            multiClientDatastore);
                            String fieldName2 =
                                    token.queryExpression.getFieldName2();

                            String left = tableName1 + "." + columnName1;

                            DocumentField field1 =
                                    template1.getField(fieldName1);

                            // For a link field (type 8) the stored link must equal the link text
                            // of a row in the target table, which joins the two tables.
                            if (field1.getType() == 8) {

                                // Without a link format the stored text has the form
                                // '^.|<datastore>|<type>|<key count>|' followed by the key values
                                // separated by '|'. Example: target keys A and B give
                                // concat('^.|ds|Order|2|', t2.A, '|', t2.B). Type 4 keys are
                                // passed through dialect.formatDate before concatenation.
                                if (documentLinkFormat == null) {

                                    List<String> keys = new ArrayList<String>();
                                    int keyCount = 0;
                                    for (int f = 0; f < template2.size(); f++) {
                                        if (template2.isKey(f)) {
                                            if (keys.size() > 0) {
                                                keys.add("'|'");
                                            }
                                            String name =
                                                    tableName2
                                                            + "."
                                                            + columnName(
                                                                    template2, f);
                                            if (template2.getType(f) == 4) {
                                                name = dialect.formatDate(name);
                                            }
                                            keys.add(name);
                                            fromTables
                                                    .put(tableName2, tableName2);
                                            ++keyCount;
                                        }
                                    }

                                    where = where + " ( ";

                                    // The prefix is inserted at position 0 after the loop because
                                    // the key count is known only once all keys are counted.
                                    keys.add(
                                            0,
                                            "'^.|"
                                                    + getName()
                                                    + "|"
                                                    + fieldName2
                                                    + "|"
                                                    + keyCount
                                                    + "|'");

                                    where =
                                            where
                                                    + left
                                                    + " = "
                                                    + dialect.concat(keys);

                                    // In multi-client mode both rows must also belong to the same
                                    // client, so documents of different clients with equal keys
                                    // are not joined.
                                    if (multiClientSystem) {
                                        where += " AND ";
                                        where +=
                                                tableName1
                                                        + "."
                                                        + SqlMaker.CLIENT_COLUMN
                                                        + " = " + tableName2
                                                        + "."
                                                        + SqlMaker.CLIENT_COLUMN;
                                    }

                                    where =
                                            where + " ) ";

                                    fromTables.put(tableName1, tableName1);
                                    ++columns;

                                } else if (documentLinkFormat instanceof SimpleKeyDocumentLinkFormat) {
                                    List<Integer> keyIndexes =
                                            template2.getKeyIndexes();
                                    if (keyIndexes.size() == 0) {
                                        throw new RuntimeException(
                                                "Cannot link to document without primary key: -> '"
                                                        + template2 + "'");
                                    }
                                    if (keyIndexes.size() == 1) {
                                        int keyIndex =
                                                keyIndexes.get(0).intValue();
                                        where = where + " ( ";

                                        where +=
                                                left + " = " + tableName2 + "."
                                                        + columnName(template2,
                                                                keyIndex);

                                        if (multiClientSystem) {
                                            where += " AND ";
                                            where +=
                                                    tableName1
                                                            + "."
                                                            + SqlMaker.CLIENT_COLUMN
                                                            + " = "
                                                            + tableName2
                                                            + "."
                                                            + SqlMaker.CLIENT_COLUMN;
                                        }

                                        where = where + " ) ";

                                        fromTables.put(tableName2, tableName2);
                                        fromTables.put(tableName1, tableName1);
                                        ++columns;

                                    } else {
                                        List<String> keys =
                                                new ArrayList<String>();
                                        for (int f = 0; f < template2.size(); f++) {
                                            if (template2.isKey(f)) {
                                                if (keys.size() > 0) {
                                                    keys.add("'|'");
                                                }
                                                String name =
                                                        tableName2 + "."
                                                                + columnName(
                                                                        template2,
                                                                        f);
                                                if (template2.getType(f) == 4) {
                                                    name =
                                                            dialect.formatDate(name);
                                                }
                                                keys.add(name);
                                                fromTables.put(tableName2,
                                                        tableName2);
                                            }
                                        }

                                        where = where + " ( ";

                                        where +=
                                                left + " = "
                                                        + dialect.concat(keys);

                                        if (multiClientSystem) {
                                            where += " AND ";
                                            where +=
                                                    tableName1
                                                            + "."
                                                            + SqlMaker.CLIENT_COLUMN
                                                            + " = "
                                                            + tableName2
                                                            + "."
                                                            + SqlMaker.CLIENT_COLUMN;
                                        }

                                        where = where + " ) ";

                                        fromTables.put(tableName1, tableName1);

                                        ++columns;
                                    }

                                } else {
                                    throw new RuntimeException(
                                            "Unsupported document link format: '"
                                                    + documentLinkFormat
                                                            .getClass()
                                                    + "'");
                                }
                            } else if (field1.getType() == 7) {

                                List<String> keys1 = new ArrayList<String>();
                                int keyCount1 = 0;
                                for (int f = 0; f < template1.size(); f++) {
                                    if (template1.isKey(f)) {
                                        if (keys1.size() > 0) {
                                            keys1.add("'|'");
                                        }
                                        String name =
                                                tableName1
                                                        + "."
                                                        + columnName(template1,
                                                                f);
                                        if (template1.getType(f) == 4) {
                                            name = dialect.formatDate(name);
                                        }
                                        keys1.add(name);
                                        fromTables.put(tableName1, tableName1);
                                        ++keyCount1;
                                    }
                                }

                                keys1.add(
                                        0,
                                        "'^.|"
                                                + getName()
                                                + "|"
                                                + documentType1
                                                + "|"
                                                + keyCount1
                                                + "|'");

                                List<String> keys2 = new ArrayList<String>();
                                int keyCount2 = 0;
                                for (int f = 0; f < template2.size(); f++) {
                                    if (template2.isKey(f)) {
                                        if (keys2.size() > 0) {
                                            keys2.add("'|'");
                                        }
                                        String name =
                                                tableName2
                                                        + "."
                                                        + columnName(template2,
                                                                f);
                                        if (template2.getType(f) == 4) {
                                            name = dialect.formatDate(name);
                                        }
                                        keys2.add(name);
                                        fromTables.put(tableName2, tableName2);
                                        ++keyCount2;
                                    }
                                }

                                keys2.add(
                                        0,
                                        "'^.|"
                                                + getName()
                                                + "|"
                                                + fieldName2
                                                + "|"
                                                + keyCount2
                                                + "|'");

                                // The alias is keyed by the source-link SQL plus the field name,
                                // so repeated conditions on the same collection within one query
                                // reuse one joined collection row instead of joining the table
                                // again.
                                String aliasKey =
                                        dialect.concat(keys1) + "\n"
                                                + fieldName1;

                                // fromTables values for aliases have the form "<table> <alias>". A
                                // new alias is "s" plus the current map size, e.g. "s3" when three
                                // entries exist; for a reused one the text after the first space
                                // is the alias.
                                String alias = fromTables.get(aliasKey);
                                if (alias == null) {
                                    alias = "s" + fromTables.size();
                                    fromTables.put(aliasKey,
                                            collectionTableName(multiClientSystem)
                                                    + " " + alias);
                                } else {
                                    alias =
                                            alias
                                                    .substring(alias
                                                            .indexOf(" ") + 1);
                                }

                                // In multi-client mode the collection row must share the client of
                                // both joined tables.
                                if (multiClientSystem) {
                                    where += alias + "." + CLIENT_COLUMN + " = "
                                            + tableName1 + "." + CLIENT_COLUMN;
                                    where += " AND ";
                                    where += alias + "." + CLIENT_COLUMN + " = "
                                            + tableName2 + "." + CLIENT_COLUMN;
                                    where += " AND ";
                                }

                                where +=
                                        alias + ".sysDocument = "
                                                + dialect.concat(keys1);
                                where +=
                                        " AND " + alias
                                                + ".sysCollection = '"
                                                + fieldName1 + "'";

                                where +=
                                        " AND " + alias + ".sysValue = "
                                                + dialect.concat(keys2);

                            } else {
                                // The link operator on any other field type is rejected with the
                                // field's type name in the message.
                                throw new NullPointerException(
                                        "Assertion failed: Operator Value.LINKS_TO (->) is only applicable to DOCUMENT_LINK or COLLECTION. "
                                                + "Incorrectly used for field '"
                                                + template1.getType() + "."
                                                + fieldName1 + "' of type "
                                                + Value.typeName(field1
                                                        .getType()));
                            }

                        } else {
                            // Column-to-column comparison: the second side defaults to the query's
                            // template when no document type is given, and its field must exist
                            // and be persistent.
                            String documentType2;
                            String fieldName2;
                            documentType2 =
                                    token.queryExpression.getDocumentType2();
                            if (documentType2 == null) {
                                documentType2 = template.getType();
                            }
                            DocumentTemplate template2 =
                                    templateResolver.getTemplate(datastoreName,
                                            documentType2);

                            if (template2 == null) {
                                throw new NullPointerException(
                                        "Assertion failed: document type '"
                                                + documentType2
                                                + "' does not exist.");
                            }

                            String tableName2 =
                                    tableName(template2, multiClientSystem,
                                            multiClientDatastore);
                            fieldName2 =
                                    token.queryExpression.getFieldName2();
                            int fieldIndex2 =
                                    template2.getIndex(fieldName2);
                            if (fieldIndex2 == -1) {

                                throw new NullPointerException(
                                        "Assertion failed: document type '"
                                                + documentType2
                                                + "' does not have field '"
                                                + fieldName2 + "'");
                            }
                            if (!template2.getField(fieldIndex2).isPersistent()) {

                                // As with the first field, a non-persistent second field abandons
                                // the whole clause.
                                return cannotBuild(values, fromTables,
                                        tableName);

                            }
                            String columnName2 =
                                    columnName(template2, fieldIndex2);
                            String left = tableName1 + "." + columnName1;
                            String right = tableName2 + "." + columnName2;

                            // Operators 0 to 5 map to =, <>, <, <=, > and >=. Operators 6, 7 and 8
                            // build a LIKE pattern from the left column with '%' after, before, or
                            // on both sides of it, and test the right column against it.
                            if (operator == 0) {
                                where += left + " = " + right;
                            } else if (operator == 1) {
                                where += left + " <> " + right;
                            } else if (operator == 2) {
                                where += left + " < " + right;
                            } else if (operator == 3) {
                                where += left + " <= " + right;
                            } else if (operator == 4) {
                                where += left + " > " + right;
                            } else if (operator == 5) {
                                where += left + " >= " + right;
                            } else if (operator == 6) {
                                where += right + " like '%' + " + left;
                            } else if (operator == 7) {
                                where += right + " like " + left + " + '%'";
                            } else if (operator == 8) {
                                where += right + " like '%' + " + left + " + '%'";
                            } else {
                                throw new NullPointerException(
                                        "Assertion failed: operator '"
                                                + operator
                                                + "' unknown.");
                            }

                            // Both tables are registered so the caller's FROM covers the join.
                            fromTables.put(tableName1, tableName1);
                            fromTables.put(tableName2, tableName2);
                            // As in the link branches, joined rows must belong to the same client.
                            if (multiClientSystem) {
                                where += " AND ";
                                where +=
                                        tableName1
                                                + "."
                                                + SqlMaker.CLIENT_COLUMN
                                                + " = " + tableName2
                                                + "."
                                                + SqlMaker.CLIENT_COLUMN;
                            }

                            columns++;
                        }
                    } else {

                        // Literal comparison against a value stored in the expression.
                        DocumentField field1 = template1.getField(fieldName1);
                        byte type = field1.getType();

                        // Operators 6, 7 and 8 are the LIKE forms; collection fields never reach
                        // this branch.
                        if (type != 7
                                && (operator == 6
                                        || operator == 7 || operator == 8)) {

                            // Plain fields of type 0 and link fields without a caption column go
                            // to the direct LIKE branch below; link fields with a caption column
                            // and the date types are handled here.
                            if (type != 0
                                    && (type != 8
                                            || column.getCaptionColumn() != null)) {

                                // A link is searched through its caption column, optionally also
                                // through the raw link column, in one parenthesised OR group.
                                if (type == 8
                                        && column.getCaptionColumn() != null) {

                                    where = where + " ( ";

                                    // With getSearchLinkId the raw link column is tested too, with
                                    // the same bound value; that is why the value is added twice
                                    // below.
                                    if (query.getSearchLinkId()) {
                                        if (needUpper) {
                                            where =
                                                    where + dialect.upper(tableName1
                                                            + "." + columnName1);
                                        } else {
                                            where = where + tableName1 + "." + columnName1;
                                        }
                                        where = where + " LIKE ? OR ";
                                    }

                                    if (needUpper) {
                                        where =
                                                where + dialect.upper(tableName1
                                                        + "." + column.getCaptionColumn());
                                    } else {
                                        where = where + tableName1 + "." + column.getCaptionColumn();
                                    }

                                    where = where + " LIKE ?";

                                    // A null expression value leaves the search string empty; a
                                    // present value is rendered for the field type and escaped by
                                    // the dialect before it is placed into a pattern.
                                    String compareValue = "";
                                    if (!ObjectUtils.isNull(token.queryExpression
                                            .getValue(null))) {
                                        compareValue =
                                                token.queryExpression
                                                        .getValue(Byte.valueOf(type))
                                                        .stringValue();
                                        compareValue = dialect.escape(compareValue);
                                    }
                                    if (needUpper && compareValue != null) {
                                        compareValue =
                                                dialect.toUpperCase(compareValue);
                                    }

                                    // If the search string parses as a DocumentLink it is
                                    // rewritten into the column's stored link format; otherwise it
                                    // is searched as typed.
                                    if (documentLinkFormat != null) {
                                        // Value is search string:
                                        compareValue =
                                                formatDocumentLink(compareValue,
                                                        documentLinkFormat);
                                    }

                                    Value queryValue = null;

                                    // Operator 6 binds value%, operator 7 binds %value and
                                    // operator 8 binds %value%.
                                    if (operator == 6) {
                                        queryValue = new Value(compareValue + "%");
                                    } else if (operator == 7) {
                                        queryValue = new Value("%" + compareValue);
                                    } else {

                                        // For operator 8 with an empty search string the pattern
                                        // is '%', and the group also accepts rows whose link
                                        // column passes the test sql.f(12, "=") gives, the same
                                        // test the null-value branch below uses.
                                        if (J.isEmpty(compareValue)) {

                                            queryValue = new Value("%");

                                            where = where + " OR ";

                                            if (needUpper) {

                                                where =
                                                        where
                                                                + dialect
                                                                        .upper(tableName1
                                                                                + "."
                                                                                + columnName1);
                                            } else {
                                                where =
                                                        where + tableName1 + "."
                                                                + columnName1;
                                            }

                                            where =
                                                    where + " " + sql.f(12, "=");

                                        } else {

                                            queryValue =
                                                    new Value("%" + compareValue
                                                            + "%");
                                        }
                                    }

                                    where = where + " ) ";

                                    // The bound value carries the column's Unicode flag and the
                                    // key flag of the field.
                                    SQLDatastore.ColumnValue columnValue = new SQLDatastore.ColumnValue(queryValue,
                                            column.isUnicode());
                                    columnValue.setIsKey(isKey);

                                    // one parameter for the link id, one for the caption
                                    if (query.getSearchLinkId()) {

                                        values.add(columnValue);
                                    }
                                    values.add(columnValue);
                                    fromTables.put(tableName1, tableName1);
                                    ++columns;

                                } else if (type == 7
                                        || Value.isDate(type)) {

                                    where += " 1 = 1 ";
                                    ++columns;
                                }

                            } else {

                                where = where + "( ";

                                if (needUpper) {
                                    where =
                                            where + dialect.upper(tableName1
                                                    + "." + columnName1);
                                } else {
                                    where = where + tableName1 + "." + columnName1;
                                }

                                where = where + " LIKE ?";

                                Value queryValue = null;

                                String compareValue = "";
                                if (!ObjectUtils.isNull(token.queryExpression
                                        .getValue(null))) {
                                    compareValue =
                                            token.queryExpression
                                                    .getValue(Byte.valueOf(type))
                                                    .stringValue();
                                    compareValue = dialect.escape(compareValue);
                                }
                                if (needUpper && compareValue != null) {
                                    compareValue =
                                            dialect.toUpperCase(compareValue);
                                }

                                if (documentLinkFormat != null) {
                                    // Value is search string:
                                    compareValue =
                                            formatDocumentLink(compareValue,
                                                    documentLinkFormat);
                                }

                                // A wildcard expression binds '%' and also accepts rows passing
                                // the sql.f(12, "=") test, so rows without a value are included as
                                // well.
                                if (token.queryExpression.isWildcard()) {

                                    queryValue = new Value("%");

                                    where = where + " OR ";

                                    if (needUpper) {
                                        where =
                                                where
                                                        + dialect
                                                                .upper(tableName1
                                                                        + "."
                                                                        + columnName1);
                                    } else {
                                        where =
                                                where + tableName1 + "."
                                                        + columnName1;
                                    }

                                    where =
                                            where + " " + sql.f(12, "=");

                                } else if (StringUtils.isEmpty(compareValue)) {
                                    // An empty search string binds "" without any '%', so only
                                    // that exact pattern can match.
                                    queryValue = new Value("");
                                } else if (operator == 6) {
                                    queryValue = new Value(compareValue + "%");
                                } else if (operator == 7) {
                                    queryValue = new Value("%" + compareValue);
                                } else {
                                    queryValue =
                                            new Value("%" + compareValue
                                                    + "%");
                                }

                                SQLDatastore.ColumnValue columnValue = new SQLDatastore.ColumnValue(queryValue,
                                        column.isUnicode());
                                columnValue.setIsKey(isKey);
                                values.add(columnValue);
                                fromTables.put(tableName1, tableName1);
                                ++columns;

                                where = where + " )";
                            }

                        } else {
                            // Collections have no column in the document table, so non-LIKE
                            // conditions on them become the always-true 1 = 1.
                            if (type == 7) {

                                where += " 1 = 1 ";
                                ++columns;

                            } else if (token.queryExpression
                                    .getValue(null).isNull()) {

                                String opCode =
                                        operator == 0 ? "=" : "<>";
                                opCode =
                                        operator == 0 ? "=" : "<>";
                                opCode = sql.f(12, opCode);
                                where = where + tableName1 + "."
                                        + columnName1 + " " + opCode;
                                fromTables.put(tableName1, tableName1);
                                columns++;

                            } else {

                                // Operators 0 and any value outside 1 to 5 fall back to "=".
                                String opCode = "=";
                                if (operator == 1) {
                                    opCode = "<>";
                                } else if (operator == 2) {
                                    opCode = "<";
                                } else if (operator == 3) {
                                    opCode = "<=";
                                } else if (operator == 4) {
                                    opCode = ">";
                                } else if (operator == 5) {
                                    opCode = ">=";
                                }

                                // The value is converted to the field's type before binding so the
                                // parameter type matches the column.
                                if (token.queryExpression.hasField()
                                        && token.queryExpression.getFieldName().length() > 0) {

                                    Value value =
                                            new Value(
                                                    token.queryExpression
                                                            .getValue(Byte.valueOf(type)));

                                    // A wildcard expression with a field name needs no test and
                                    // becomes 1 = 1.
                                    if (token.queryExpression.isWildcard()) {

                                        where += " 1 = 1 ";

                                    } else {

                                        // Conversion is skipped only when a type 0 value is
                                        // compared with a link field (type 8), so raw link text is
                                        // bound as given.
                                        byte thisType = value.getType();
                                        if (thisType != 0 || type != 8) {
                                            value.convertTo(type);
                                        }

                                        // Upper-casing is applied only to text values; numbers and
                                        // dates are compared as they are.
                                        if (needUpper
                                                && value.getType() == 0) {
                                            where =
                                                    where + dialect.upper(tableName1
                                                            + "." + columnName1);
                                        } else {
                                            where =
                                                    where + tableName1 + "." + columnName1;
                                        }

                                        where =
                                                where + " " + opCode + " ? ";
                                        fromTables.put(tableName1, tableName1);

                                        // A type 0 value longer than the field size is cut to that
                                        // size, the same truncation valuesClause applies when
                                        // storing. Example: size 10 and a 12-character value bind
                                        // the first 10 characters.
                                        Integer size = field1.getSize();

                                        if (field1.getType() == 0
                                                && value.getType() == 0
                                                && size != null
                                                && value.stringValue() != null
                                                && value.stringValue().length() > size
                                                        .intValue()) {

                                            value =
                                                    new Value(value
                                                            .stringValue()
                                                            .substring(0, size
                                                                    .intValue()));
                                        }

                                        if (needUpper
                                                && value.getType() == 0
                                                && value.stringValue() != null) {

                                            value
                                                    .setValue(dialect
                                                            .toUpperCase(value
                                                                    .stringValue()));
                                        }

                                        // When the column has a link format, the value is turned
                                        // into a link and the format is handed to ColumnValue
                                        // along with it.
                                        if (documentLinkFormat != null) {
                                            value.convertTo((byte) 8);
                                        }

                                        SQLDatastore.ColumnValue columnValue = new SQLDatastore.ColumnValue(
                                                value, documentLinkFormat,
                                                column.isUnicode());
                                        columnValue.setIsKey(isKey);
                                        values.add(columnValue);
                                        columns++;

                                    }
                                } else {

                                    // Without a field name the value is taken as it stands, and a
                                    // condition is written only when Value.comparable accepts the
                                    // field and value types.
                                    Value value =
                                            token.queryExpression
                                                    .getValue(Byte
                                                            .valueOf(type));

                                    if (Value.comparable(
                                            field1.getType(), value.getType())) {

                                        value.convertTo(type);

                                        if (needUpper && type == 0) {
                                            where =
                                                    where
                                                            + dialect
                                                                    .upper(tableName1
                                                                            + "."
                                                                            + columnName1);
                                        } else {
                                            where =
                                                    where + tableName1 + "."
                                                            + columnName1;
                                        }

                                        where = where + " " + opCode + " ? ";
                                        fromTables.put(tableName1, tableName1);

                                        Integer size = field1.getSize();
                                        // Same truncation to the field size as above, applied to
                                        // text values.
                                        if (value.getType() == 0
                                                && size != null
                                                && value.stringValue() != null
                                                && value.stringValue().length() > size.intValue()) {
                                            value =
                                                    new Value(value
                                                            .stringValue()
                                                            .substring(0, size
                                                                    .intValue()));
                                        }

                                        if (needUpper
                                                && value.getType() == 0
                                                && value.stringValue() != null) {
                                            value
                                                    .setValue(dialect
                                                            .toUpperCase(value
                                                                    .stringValue()));
                                        }

                                        SQLDatastore.ColumnValue columnValue = new SQLDatastore.ColumnValue(
                                                value, column.isUnicode());
                                        columnValue.setIsKey(isKey);
                                        values.add(columnValue);
                                        columns++;

                                    }
                                }
                            }
                        }
                    }

                }
            }
        }

        // Expressions that produced no condition at all make the query inexpressible, signalled by
        // null.
        if (query.size() > 0 && columns == 0) {
            return null;
        }

        return where;

    }

    /**
     * Returns the search string in the column's link format when it parses as a DocumentLink;
     * null, empty strings and non-link text come back unchanged.
     */
    private String formatDocumentLink(String compareValue,
            DocumentLinkFormat documentLinkFormat) {
        if (documentLinkFormat != null && compareValue != null
                && !compareValue.isEmpty()) {

            try {
                DocumentLink link = new DocumentLink(compareValue);
                compareValue = documentLinkFormat.format(link);
            } catch (MalformedDocumentLinkException e) {
                // not a document link: search for the plain string
            }
        }

        return compareValue;
    }

    /**
     * Resets the caller's accumulators so no values or joined tables from a partial clause are
     * used; only the home table stays in fromTables. Always returns null, which whereClause passes
     * straight back.
     */
    private String cannotBuild(List<SQLDatastore.ColumnValue> values,
            Map<String, String> fromTables, String tableName) {

        values.clear();
        fromTables.clear();
        fromTables.put(tableName, tableName);

        return null;

    }

    /**
     * Builds the comma-separated column list used by SELECT and INSERT and by the copy and
     * migration statements. Order: sysUnique (inserts only), access column (plus the old access
     * column on inserts), client column or a constant, then persistent non-collection fields in
     * template order, each link field followed by its caption column when requested, then any
     * ORDER BY columns the dialect requires in the select list. valuesClause writes its values in
     * this same order, so the two must change together.
     */
    private String columnsClause(
            boolean multiClientSystem,
            boolean multiClientDatastore,
            DocumentTemplate document, boolean tableSpecifiers,
            boolean earlyLoad, boolean forInsert,
            List<SQLDatastore.Column> columns,
            List<String> orderByColumns, boolean useCaptionColumns,
            boolean isCollectionTable, Boolean useDefaultClient, FindFields fields) {

        String statement = "";
        String sep = " ";
        String tableName =
                tableName(document, multiClientSystem, multiClientDatastore);

        // Collection tables get the client column even when the datastore is not full-featured.
        if (fullFeatured || isCollectionTable) {

            if (forInsert && !isCollectionTable) {
                if (tableSpecifiers) {
                    statement += sep + tableName + "."
                            + "sysUnique";
                } else {
                    statement += sep + "sysUnique";
                }
                sep = ", ";
            }

            // Collection tables carry no access columns, so isCollectionTable suppresses them.
            if (document.getUseAccessRights() && !isCollectionTable) {

                if (tableSpecifiers) {
                    statement += sep + tableName + "." + ACCESS_COLUMN;
                } else {
                    statement += sep + ACCESS_COLUMN;
                }
                sep = ", ";

                if (forInsert) {
                    if (tableSpecifiers) {
                        statement += sep + tableName + "." + ACCESS_COLUMN_OLD;
                    } else {
                        statement += sep + ACCESS_COLUMN_OLD;
                    }
                }
            }

            if (multiClientSystem) {

                // An explicit useDefaultClient wins. Otherwise reads of shared data (datastore or
                // template not multi-client) put sql.f(2, "0") in the select list instead of the
                // column, and inserts always name the column.
                boolean defaultClient = false;
                if (useDefaultClient != null) {
                    defaultClient = useDefaultClient.booleanValue();
                } else {
                    defaultClient =
                            !forInsert
                                    && (!multiClientDatastore || !document
                                            .getMultiClient());
                }

                if (defaultClient) {
                    statement +=
                            sep
                                    + sql.f(2,
                                            "0");
                    sep = ", ";
                } else {
                    if (tableSpecifiers) {
                        statement +=
                                sep + tableName + "." + CLIENT_COLUMN;
                    } else {
                        statement += sep + CLIENT_COLUMN;
                    }
                    sep = ", ";
                }
            }

        }

        List<String> fieldNamesSorted = new ArrayList<String>();

        for (int i = 0; i < document.size(); i++) {
            DocumentField field = document.getField(i);
            if (field.isPersistent() && field.getType() != 7) {
                boolean load = false;
                // With FindFields only the requested fields are selected, and fieldNamesSorted
                // records them in template order so reorder can align FindFields with the selected
                // columns.
                if (fields != null) {
                    load = fields.contains(field.getName());
                    if (load) {
                        fieldNamesSorted.add(field.getName());
                    }
                } else {
                    // Without FindFields an early load selects only early-load fields, and a
                    // normal load selects all.
                    load = !earlyLoad || field.isEarlyLoad();
                }
                if (load) {
                    String columnName = columnName(field);
                    if (tableSpecifiers) {
                        statement += sep + tableName + "." + columnName;
                        // A column selected here is removed from orderByColumns so the dialect
                        // pass at the end does not select it twice.
                        if (orderByColumns != null) {
                            orderByColumns.remove(tableName + "." + columnName);
                        }
                    } else {
                        statement += sep + columnName;
                        if (orderByColumns != null) {
                            orderByColumns.remove(columnName);
                        }
                    }
                    sep = ", ";
                    SQLDatastore.Column column =
                            new SQLDatastore.Column(document, i,
                                    documentLinkFormatPool, this,
                                    templateResolver, datastoreUnicode);
                    // columns receives one entry per selected field, in select order, for the
                    // caller to read result rows; caption columns get no entry of their own.
                    if (columns != null) {
                        columns.add(column);
                    }
                    String captionColumn = column.getCaptionColumn();
                    if (useCaptionColumns && captionColumn != null) {
                        if (tableSpecifiers) {
                            statement += sep + tableName + "." + captionColumn;
                            if (orderByColumns != null) {
                                orderByColumns.remove(tableName + "."
                                        + captionColumn);
                            }
                        } else {
                            statement += sep + captionColumn;
                            if (orderByColumns != null) {
                                orderByColumns.remove(captionColumn);
                            }
                        }
                    }
                }
            }
        }

        if (fields != null) {
            fields.reorder(fieldNamesSorted);
        }

        // Some dialects require ORDER BY columns to appear in the select list; the columns left in
        // orderByColumns, those from joined tables or not selected above, are appended.
        if (dialect.needOrderByColumnsInSelectClause()) {

            for (int i = 0; orderByColumns != null
                    && i < orderByColumns.size(); i++) {
                String orderByColumn = orderByColumns.get(i);
                statement += sep + orderByColumn;
            }

        }

        return statement;

    }

    /**
     * Builds "WHERE" plus the key match for one document, used by selectDocument, update and
     * delete. In full-featured multi-client mode the client id comes first, "0" for shared data.
     * Each persistent key field then adds a condition and, except in link transfer mode, a bound
     * value.
     */
    private String whereClause(
            boolean multiClientSystem,
            boolean multiClientDatastore,
            Document document,
            List<SQLDatastore.ColumnValue> values)
            throws InvalidMultiClientIdException {

        DocumentTemplate template = document.getTemplate();

        String where = "WHERE";
        String sep = " ";

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);

        if (multiClientSystem && fullFeatured) {

            // ClientUtils.normalizeId may throw InvalidMultiClientIdException, which is passed on
            // to the caller.
            String clientId = ClientUtils.normalizeId(document.getClientId());

            if (!multiClientDatastore || !template.getMultiClient()) {

                clientId = "0";
            }

            where += sep + tableName + "." + CLIENT_COLUMN
                    + " = '" + clientId + "'";

            sep = " AND ";

        }

        for (int i = 0; i < template.size(); i++) {

            DocumentField field = template.getField(i);

            if (field.isKey() && field.isPersistent() && field.getType() != 7) {

                String columnName = columnName(field);

                Value value = document.getValue(i);
                Value size = document.getProperty(i, "Size");

                // In transfer mode a link key is matched inline, with quotes doubled, either by
                // LIKE against the text from toString((byte) 4) with '%' in front or by equality
                // with toString(), so rows storing either form are found; no value is bound for
                // such a key.
                if (value.getType() == 8
                        && documentLinkTransferMode) {

                    where += sep + " ( " + tableName + "." + columnName
                            + " LIKE '%"
                            + value.documentLinkValue().toString((byte) 4).replace("'", "''")
                            + "' OR " + tableName + "." + columnName + " = '"
                            + value.documentLinkValue().toString().replace("'", "''") + "' )";

                } else {
                    where += sep + tableName + "." + columnName + " = ?";
                    // Key text longer than the document's "Size" property is cut the same way
                    // stored values are cut, so the bound key matches the stored one.
                    if (value.getType() == 0
                            && size != null
                            && value.stringValue() != null
                            && value.stringValue().length() > size.intValue()) {
                        value =
                                new Value(value.stringValue().substring(
                                        0,
                                        size.intValue()));
                    }
                    values.add(new SQLDatastore.ColumnValue(template, i, value,
                            documentLinkFormatPool, this, templateResolver,
                            datastoreUnicode));
                }
                sep = " AND ";

            }

        }

        return where;

    }

    private String getName() {
        return datastoreName;
    }

    /**
     * Uses the template's SQL name when set, otherwise the prefix for the mode plus the document
     * type. Example: prefix "T_" and type "Order" give "T_Order"; with both multi-client flags
     * true and prefix "MC_" the result is "mc_order". The censor sees the final name.
     */
    public String tableName(
            DocumentTemplate template, boolean multiClient,
            boolean multiClientDatastore) {
        String tableName = template.getSQLName();
        if (tableName == null || tableName.length() == 0) {

            tableName = getTablePrefix(multiClient) + template.getType();
        }

        // && binds tighter than ||: names are lower-cased when configured, or when both the mode
        // and the datastore are multi-client.
        if (tableNamesLowerCase || multiClient && multiClientDatastore) {
            tableName = tableName.toLowerCase();
        }

        return statementCensor.censorTableName(tableName);

    }

    private String getTablePrefix(boolean multiClientMode) {
        if (multiClientMode) {
            return multiClientTablePrefix;
        } else {
            return singleClientTablePrefix;
        }
    }

    /**
     * Resolves the field at index; callers must pass a valid index, since the -1 from a failed
     * getIndex is not checked here.
     */
    public String columnName(DocumentTemplate document, int index) {
        return columnName(document.getField(index));
    }

    /**
     * Uses the field's SQL name when set, otherwise the column prefix plus the field name, then
     * the censor.
     */
    private String columnName(DocumentField field) {
        String columnName = field.getSQLName();
        if (columnName == null || columnName.length() == 0) {
            columnName = columnPrefix + field.getName();
        }
        return statementCensor.censorColumnName(columnName);
    }

    /**
     * Collection table of the current mode, using the system prefix configured for that mode.
     */
    public String collectionTableName(boolean multiClientMode) {
        String prefix = getSystemPrefix(multiClientMode);
        return collectionTableName(prefix, multiClientMode);
    }

    /**
     * Single-client: prefix plus "Collections", e.g. "sys" gives "sysCollections", lower-cased
     * only when configured. Multi-client: the prefix alone, always lower-cased, e.g. "MC" gives
     * "mc".
     */
    public String collectionTableName(String prefix, boolean multiClient) {
        String collectionsTable = prefix;
        if (!multiClient) {
            collectionsTable = collectionsTable + "Collections";
        }
        if (tableNamesLowerCase || multiClient) {
            collectionsTable = collectionsTable.toLowerCase();
        }
        return collectionsTable;
    }

    public String getColumnPrefix() {
        return columnPrefix;
    }

    public String getSystemPrefix(boolean multiClientMode) {
        if (multiClientMode) {
            return multiClientSystemPrefix;
        } else {
            return singleClientSystemPrefix;
        }
    }

    /**
     * SELECT of one document by key: table-qualified columns from columnsClause, then the key
     * WHERE from whereClause. columns receives the selected fields and values the key parameters.
     */
    public String selectDocument(
            boolean multiClientSystem, boolean multiClientDatastore,
            Document document, DocumentTemplate template, boolean earlyLoad,
            List<SQLDatastore.ColumnValue> values,
            List<SQLDatastore.Column> columns)
            throws InvalidMultiClientIdException {

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);
        String statement = null;

        statement =
                "SELECT "
                        + columnsClause(multiClientSystem,
                                multiClientDatastore, template, true, earlyLoad,
                                false, columns, null, false, false, null,
                                null)
                        + " FROM "
                        + tableName
                        + " "
                        + whereClause(multiClientSystem, multiClientDatastore,
                                document, values);

        return statement;

    }

    /**
     * Returns "" when there is nothing to sort, otherwise " ORDER BY ..." with a leading space.
     * Every column written is also added to orderByColumns, table-qualified when a table is known,
     * so columnsClause can reconcile it with the select list.
     */
    public String orderByClause(
            boolean multiClientSystem,
            boolean multiClientDatastore,
            DocumentTemplate template, Query query,
            List<String> orderByColumns, boolean tableSpecifiers) {

        Sorting sorting = query.getSorting();
        // && binds tighter than ||: an explicit sorting with no fields and no descriptive flag
        // yields "".
        if (sorting == null
                || !sorting.isDescriptive() && sorting.size() == 0) {
            return "";
        }

        String clause = " ORDER BY";
        String sep = " ";

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);
        String homeTableName = tableName;

        // Descriptive sorting orders by the template's descriptive fields; with none it falls back
        // to the keys, and with neither the clause is dropped.
        if (sorting.isDescriptive()) {

            int found = 0;
            for (int i = 0; i < template.size(); i++) {
                DocumentField field = template.getField(i);
                if (field.isPersistent()
                        && field.isDescriptive()
                        && field.getType() != 7) {
                    String columnName = columnName(template, i);
                    if (tableSpecifiers) {
                        clause += sep + tableName + "." + columnName;
                        orderByColumns.add(tableName + "." + columnName);
                    } else {
                        clause += sep + columnName;
                        orderByColumns.add(columnName);
                    }
                    sep = ", ";
                    ++found;
                }
            }
            if (found == 0) {
                for (int i = 0; i < template.size(); i++) {
                    if (template.isKey(i)) {
                        String columnName = columnName(template, i);
                        if (tableSpecifiers) {
                            clause += sep + tableName + "." + columnName;
                            orderByColumns.add(tableName + "." + columnName);
                        } else {
                            clause += sep + columnName;
                            orderByColumns.add(columnName);
                        }
                        sep = ", ";
                        ++found;
                    }
                }
            }

            if (found == 0) {
                clause = "";
            }
        } else {
            for (int i = 0; i < sorting.size(); i++) {
                String fieldname = sorting.getFieldName(i);
                // tableName is reset per field so only dotted names get a foreign table; plain
                // names use the home table or no qualifier.
                tableName = null;
                DocumentTemplate linkedTemplate = template;

                // "Type.field" sorts by a field of another template. Example: "Customer.Name"
                // resolves template Customer and qualifies the column with Customer's table. An
                // unknown template makes linkedTemplate null, and the field is skipped.
                if (fieldname.indexOf(".") != -1) {
                    String templateName =
                            fieldname.substring(0, fieldname.indexOf("."));
                    fieldname =
                            fieldname.substring(fieldname.indexOf(".") + 1);

                    linkedTemplate =
                            templateResolver.getTemplate(datastoreName, templateName);

                    if (linkedTemplate != null) {
                        tableName =
                                tableName(linkedTemplate,
                                        multiClientSystem, multiClientDatastore);
                    }

                }

                // Collection fields have no column and are skipped.
                if (linkedTemplate != null
                        && linkedTemplate.getType(fieldname) != 7) {

                    String columnName =
                            columnName(linkedTemplate,
                                    linkedTemplate.getIndex(fieldname));

                    if (tableName != null) {
                        clause +=
                                sep + tableName + "." + columnName;
                        orderByColumns.add(tableName + "." + columnName);
                    } else if (tableSpecifiers) {
                        clause +=
                                sep + homeTableName + "." + columnName;
                        orderByColumns
                                .add(homeTableName + "." + columnName);
                    } else {
                        clause += sep + columnName;
                        orderByColumns.add(columnName);
                    }
                    if (!sorting.isAscending(i)) {
                        clause += " DESC";
                    }
                    sep = ", ";

                }
            }
            if (sorting.size() == 0) {
                clause = "";
            }

        }

        return clause;

    }

    /**
     * SET clause for updating one document. Full-featured tables first get the access rights
     * (bound, created from defaults when the document has none), the old access column set to
     * 'no', and the client id inline. Then each persistent non-key, non-collection field named in
     * updateHints, or every such field when updateHints is null, is assigned a placeholder,
     * followed by its caption column for link values.
     */
    private String setClause(
            boolean multiClientSystem,
            boolean multiClientDatastore,
            Document document,
            DocumentTemplate template,
            List<SQLDatastore.ColumnValue> values,
            Set<String> updateHints)
            throws InvalidMultiClientIdException {

        String statement = "";
        String sep = " ";

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);

        // Some dialects need table-qualified column names in UPDATE; others take the bare name.
        String table = dialect.useTableNameInUpdate() ? tableName + "." : "";

        if (fullFeatured) {
            if (document.getUseAccessRights()) {
                statement += sep + table + ACCESS_COLUMN + " = ?";
                IndividualAccessRights accessRights =
                        document.getAccessRights();
                if (accessRights == null) {
                    accessRights =
                            AccessManager.createDefaultRights(document);
                }
                values.add(new SQLDatastore.ColumnValue(new Value(accessRights.format()),
                        false));
                sep = ", ";
                statement += sep + table + ACCESS_COLUMN_OLD
                        + " = 'no'";
            }

            if (multiClientSystem) {
                String clientId =
                        ClientUtils.normalizeId(document.getClientId());
                if (!multiClientDatastore || !template.getMultiClient()) {

                    clientId = "0";
                }
                statement +=
                        sep + table + CLIENT_COLUMN + " = '" + clientId
                                + "'";
                sep = ", ";
            }
        }

        int templateSize = template.size();

        // Both bounds are checked because the document and its template may report different
        // sizes.
        for (int i = 0; i < document.size() && i < templateSize; i++) {

            if (document.isPersistent(i)
                    && !document.isKey(i)
                    && document.getType(i) != 7) {

                Value value = document.getValue(i);
                boolean isKey = template.isKey(i);

                if (updateHints == null
                        || updateHints.contains(document.getName(i))) {

                    String columnName = columnName(template, i);

                    // Both branches assign "= ?"; only non-null values are truncated to the
                    // document's "Size" property first, and a null value is bound as it is.
                    if (value != null && !value.isNull()) {

                        statement += sep + table + columnName + " = ?";
                        sep = ", ";

                        Value size =
                                document.getProperty(i,
                                        "Size");

                        if (value.getType() == 0
                                && size != null
                                && value.stringValue() != null
                                && value.stringValue().length() > size.intValue()) {
                            value =
                                    new Value(value.stringValue()
                                            .substring(0, size.intValue()));
                        }

                        values.add(new SQLDatastore.ColumnValue(template, i, value,
                                documentLinkFormatPool, this,
                                templateResolver, datastoreUnicode));

                        // The caption column placeholder has to follow the link column's
                        // placeholder, since values are bound in placeholder order.
                        statement = updateCapColumn(value, template, i, statement, sep, table, document, isKey, values);

                    } else {

                        statement += sep + table + columnName + " = ?";
                        values.add(new SQLDatastore.ColumnValue(template, i, value,
                                documentLinkFormatPool, this,
                                templateResolver, datastoreUnicode));
                        sep = ", ";

                        statement = updateCapColumn(value, template, i, statement, sep, table, document, isKey, values);

                    }
                }
            }

        }

        return statement;

    }

    /**
     * For a link value whose column has a caption column, appends that column and binds the
     * translator's caption of the document's link at index i, cut to 255 characters, the width
     * createTable gives caption columns. Other values leave statement and values unchanged.
     */
    private String updateCapColumn(Value value, DocumentTemplate template, int i, String statement, String sep, String table, Document document,
            boolean isKey, List<SQLDatastore.ColumnValue> values) {

        if (value.getType() == 8) {
            SQLDatastore.Column column =
                    new SQLDatastore.Column(template, i,
                            documentLinkFormatPool, this, templateResolver,
                            datastoreUnicode);
            String captionColumn = column.getCaptionColumn();
            if (captionColumn != null) {

                statement += sep + table + captionColumn + " = ?";

                value =
                        new Value(translator.getCaption(document
                                .documentLinkValue(i), false));

                if (value != null
                        && J.notEmpty(value.stringValue())
                        && value.stringValue().length() > 255) {

                    value =
                            new Value(value.stringValue().substring(0,
                                    255));

                }

                SQLDatastore.ColumnValue columnValue2 = new SQLDatastore.ColumnValue(value, column.isUnicode());
                columnValue2.setIsKey(isKey);
                values.add(columnValue2);

            }
        }

        return statement;

    }

    /**
     * INSERT of one document; the column list from columnsClause (insert mode, captions included)
     * and the placeholder list from valuesClause come from the same template order and the same
     * system-column rules, so each value lands in its column.
     */
    public String insert(
            boolean multiClientSystem,
            boolean multiClientDatastore, Document document,
            DocumentTemplate template,
            List<SQLDatastore.ColumnValue> values,
            List<SQLDatastore.Column> columns)
            throws InvalidMultiClientIdException {

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);
        String statement =
                "INSERT INTO "
                        + tableName
                        + " ( "
                        + columnsClause(multiClientSystem, multiClientDatastore, template, false, false, true, columns,
                                null, true, false, null, null) + " ) VALUES ( "
                        + valuesClause(multiClientSystem, multiClientDatastore, template, document, values) + " ) ";

        return statement;

    }

    /**
     * Value list matching columnsClause in insert mode: sysUnique bound as "1", the access rights
     * bound plus a literal 'no', the client id inline, then one placeholder per persistent
     * non-collection field and one for each link field's caption column.
     */
    private String valuesClause(
            boolean multiClientSystem, boolean multiClientDatastore,
            DocumentTemplate template, Document document,
            List<SQLDatastore.ColumnValue> values) throws InvalidMultiClientIdException {

        String statement = "";
        String sep = " ";

        if (fullFeatured) {
            statement += sep + " ?";
            values.add(new SQLDatastore.ColumnValue(new Value("1"), true));
            sep = ", ";

            if (template.getUseAccessRights()) {
                statement += sep + " ?";
                IndividualAccessRights accessRights = document.getAccessRights();
                if (accessRights == null) {
                    accessRights = AccessManager.createDefaultRights(document);
                }
                // When a document has no access rights, AccessManager supplies default rights so
                // the column is never written without a value.
                values.add(new SQLDatastore.ColumnValue(new Value(
                        accessRights.format()), true));

                sep = ", ";

                statement += sep + " 'no'";

            }

            if (multiClientSystem) {
                String clientId =
                        ClientUtils.normalizeId(document.getClientId());
                if (!multiClientDatastore || !template.getMultiClient()) {
                    clientId = "0";
                }
                statement +=
                        sep + " '" + clientId + "'";
                sep = ", ";
            }
        }

        for (int i = 0; i < template.size(); i++) {

            DocumentField field = template.getField(i);

            if (field.isPersistent() && template.getType(i) != 7) {

                Value value = document.getValue(i);

                statement += sep + " ?";
                boolean isKey = document.isKey(i);

                Integer size = field.getSize();

                // A text value longer than the field size is truncated before binding. Example:
                // size 5 and "abcdefg" store "abcde".
                if (value.getType() == 0
                        && size != null
                        && value.stringValue() != null
                        && value.stringValue().length() > size.intValue()) {

                    value =
                            new Value(value.stringValue()
                                    .substring(0, size.intValue()));

                }

                values.add(new SQLDatastore.ColumnValue(template, i, value,
                        documentLinkFormatPool, this, templateResolver,
                        datastoreUnicode));

                sep = ", ";

                // Link fields with a caption column store the translator's caption of the link,
                // capped at 255 characters, right after the link value.
                if (template.getType(i) == 8) {
                    SQLDatastore.Column column =
                            new SQLDatastore.Column(template, i,
                                    documentLinkFormatPool, this,
                                    templateResolver, datastoreUnicode);
                    if (column.getCaptionColumn() != null) {

                        statement += sep + " ?";
                        value =
                                new Value(translator.getCaption(document
                                        .documentLinkValue(i), false));
                        if (value != null
                                && J.notEmpty(value.stringValue())
                                && value.stringValue().length() > 255) {

                            value =
                                    new Value(value.stringValue().substring(0,
                                            255));

                        }

                        SQLDatastore.ColumnValue columnValue = new SQLDatastore.ColumnValue(value, column.isUnicode());
                        columnValue.setIsKey(isKey);
                        values.add(columnValue);

                    }
                }

            }
        }

        return statement;
    }

    /**
     * UPDATE of one document: SET values are collected first, then the key WHERE appends its
     * parameters after them, matching placeholder order. Returns null when setClause bound no
     * value, even if it wrote inline assignments.
     */
    public String update(
            boolean multiClientSystem,
            boolean multiClientDatastore, Document document,
            DocumentTemplate template,
            List<SQLDatastore.ColumnValue> values,
            Set<String> updateHints)
            throws InvalidMultiClientIdException {
        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);
        String setClause =
                setClause(multiClientSystem, multiClientDatastore, document,
                        template, values, updateHints);

        if (values.size() > 0) {
            String statement =
                    "UPDATE "
                            + tableName
                            + " SET "
                            + setClause
                            + " "
                            + whereClause(multiClientSystem,
                                    multiClientDatastore, document, values);
            return statement;
        } else {
            return null;
        }
    }

    /**
     * DELETE of one document by key, with the same WHERE as select and update.
     */
    public String delete(
            boolean multiClientSystem,
            boolean multiClientDatastore, Document document,
            DocumentTemplate template,
            List<SQLDatastore.ColumnValue> values)
            throws InvalidMultiClientIdException {

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);
        return "DELETE FROM "
                + tableName
                + " "
                + whereClause(multiClientSystem, multiClientDatastore, document,
                        values);

    }

    public boolean getDocumentLinkTransferMode() {

        return documentLinkTransferMode;

    }

    public void setDocumentLinkTransferMode(boolean documentLinkTransferMode) {
        this.documentLinkTransferMode = documentLinkTransferMode;

    }

    /**
     * Reads all collection entries of one document, ordered by collection and index so each
     * collection's elements arrive in sequence. In transfer mode two sysDocument placeholders
     * allow two link forms of the document, and sysCaption is selected in place of sysIndex. The
     * client restriction is written inline.
     */
    public String loadCollections(boolean multiClientSystem, Document document,
            String collectionTableName) throws InvalidMultiClientIdException {

        if (documentLinkTransferMode) {

            String statement =
                    "SELECT sysType, sysValue, sysCollection, sysCaption FROM "
                            + collectionTableName
                            + " WHERE ( sysDocument = ? OR sysDocument = ? )";

            if (multiClientSystem) {
                statement +=

                        " AND " + CLIENT_COLUMN + " = '"
                                + ClientUtils.normalizeId(document.getClientId()) + "'";
            }

            statement +=
                    " ORDER BY sysCollection, sysIndex";

            return statement;

        } else {
            String statement =
                    "SELECT sysType, sysValue, sysCollection, sysIndex FROM "
                            + collectionTableName
                            + " WHERE sysDocument = ?";

            if (multiClientSystem) {
                statement +=

                        " AND " + SqlMaker.CLIENT_COLUMN
                                + " = '" + ClientUtils.normalizeId(document.getClientId())
                                + "'";
            }

            statement +=
                    " ORDER BY sysCollection, sysIndex";

            return statement;
        }

    }

    /**
     * Reads collection entries for all documents of one type at once, ordered by client (in
     * multi-client mode), document, collection and index so each document's entries arrive
     * together.
     */
    public String bulkLoadCollections(boolean multiClientSystem,
            ClientAccess clientAccess, String documentType,
            String externalDatastoreName, String collectionTableName, boolean thisXref) {

        String statement = "SELECT ";

        if (multiClientSystem) {
            statement += CLIENT_COLUMN + ", ";
        }

        statement +=
                "sysDocument, sysType, sysValue, sysCollection, sysIndex FROM " + collectionTableName;

        String localDatastoreName = getName();
        // Documents of an external datastore are matched under that datastore's name instead of
        // this one.
        if (J.notEmpty(externalDatastoreName)) {
            localDatastoreName = externalDatastoreName;
        }

        boolean hasWhere = true;

        if (getDocumentLinkTransferMode()) {
            // Transfer mode matches both the '//.:<datastore>/<type>/' form and the
            // '^.|<datastore>|<type>|' form. When the dialect cannot use a caret in LIKE, '_'
            // replaces it; '_' matches any one character, so the caret still matches.
            statement +=
                    " WHERE ( sysDocument LIKE '//.:" + localDatastoreName
                            + "/" + documentType
                            + "/%' OR sysDocument LIKE '"
                            + (dialect.canHandleCaretInLike() ? '^' : '_')
                            + ".|" + getName()
                            + "|" + documentType + "|%' )";
        } else if (!thisXref) {
            statement +=
                    " WHERE sysDocument LIKE '"
                            + (dialect.canHandleCaretInLike() ? '^' : '_')
                            + ".|" + localDatastoreName
                            + "|" + documentType
                            + "|%'";
        } else {
            // For an xref table no document filter is applied and all rows are read.
            hasWhere = false;
        }

        if (multiClientSystem) {
            statement +=
                    hasWhere ? " AND " : " WHERE ";
            // A mask containing '*' is matched with LIKE after '*' becomes '%'. Example: "1*"
            // gives sysClientId LIKE '1%'.
            String clientMask = clientAccess.getAccessMask();
            if (clientMask.indexOf('*') != -1) {

                statement +=
                        SqlMaker.CLIENT_COLUMN + " LIKE '"
                                + clientMask.replace('*', '%') + "'";
            } else {
                statement +=
                        SqlMaker.CLIENT_COLUMN + " = '" + clientMask
                                + "'";
            }
        }

        statement += " ORDER BY ";
        if (multiClientSystem) {
            statement += SqlMaker.CLIENT_COLUMN + ", ";
        }
        statement += "sysDocument, sysCollection, sysIndex";

        return statement;

    }

    /**
     * Assembles a query SELECT from parts built elsewhere. The ORDER BY clause is built first
     * because it fills orderByColumns, which columnsClause then uses to avoid duplicates and to
     * add columns the dialect needs. Client, flag, delete and query conditions are joined with AND
     * after WHERE, the query condition wrapped in parentheses, and WHERE is omitted when all parts
     * are empty.
     */
    public String selectQuery(
            boolean multiClientSystem, boolean multiClientDatastore,
            Query query,
            boolean earlyLoad, DocumentTemplate loadTemplate,
            List<SQLDatastore.Column> columns, String fromClause,
            String clientWhereClause, String whereClause,
            String unflaggedWhereClause,
            String undeletedWhereClause, FindFields fields) {

        List<String> orderByColumns = new ArrayList<String>();
        String orderByClause =
                orderByClause(multiClientSystem, multiClientDatastore, loadTemplate,
                        query, orderByColumns, true);

        String columnsClause =
                columnsClause(multiClientSystem, multiClientDatastore,
                        loadTemplate,
                        true, earlyLoad, false,
                        columns, orderByColumns, false, false, null, fields);

        String statement = "SELECT ";

        if (query.getDistinct()) {
            statement += "DISTINCT ";
        }

        statement += columnsClause + " FROM " + fromClause;

        String sep = " WHERE";

        if (J.notEmpty(clientWhereClause)) {
            statement += sep + clientWhereClause;
            sep = " AND";
        }

        if (J.notEmpty(unflaggedWhereClause)) {
            statement += sep + unflaggedWhereClause;
            sep = " AND";
        }

        if (J.notEmpty(undeletedWhereClause)) {
            statement += sep + undeletedWhereClause;
            sep = " AND";
        }

        if (J.notEmpty(whereClause)) {
            statement += sep + " ( " + whereClause + " ) ";
        }

        String remove = sql.f(2, "0") + ", ";
        String groupClause = columnsClause;
        groupClause = StringUtils.change(remove, "", groupClause);

        statement = statement + orderByClause;

        return statement;

    }

    /**
     * INSERT of one collection entry with five placeholders bound by the caller in the order
     * sysDocument, sysCollection, sysIndex, sysType, sysValue; the client id is written inline.
     */
    public String insertCollections(
            boolean multiClientSystem, Document document,
            String collectionTableName)
            throws InvalidMultiClientIdException {

        String statement =
                "INSERT INTO " + collectionTableName + " ( ";
        if (multiClientSystem) {
            statement +=  SqlMaker.CLIENT_COLUMN + ", ";
        }
        statement += " sysDocument, sysCollection, sysIndex, sysType, sysValue ) VALUES ( ";

        if (multiClientSystem) {
            statement +=  "'" + ClientUtils.normalizeId(document.getClientId()) + "', ";
        }
        statement += " ?, ?, ?, ?, ? )";

        return statement;

    }

    /**
     * Deletes all collection entries of one document. Transfer mode takes two sysDocument
     * placeholders, for the two link forms; the client restriction is inline.
     */
    public String deleteCollections(
            boolean multiClientSystem, Document document,
            String collectionTableName)
            throws InvalidMultiClientIdException {

        if (getDocumentLinkTransferMode()) {

            String statement =
                    "DELETE FROM "
                            + collectionTableName
                            + " WHERE ( sysDocument = ? OR sysDocument = ? )";
            if (multiClientSystem) {
                statement +=
                        " AND " + CLIENT_COLUMN
                                + " = '" + ClientUtils.normalizeId(document.getClientId())
                                + "'";
            }

            return statement;

        } else {

            String statement =
                    "DELETE FROM "
                            + collectionTableName
                            + " WHERE sysDocument = ?";
            if (multiClientSystem) {
                statement +=
                        " AND " + SqlMaker.CLIENT_COLUMN
                                + " = '" + ClientUtils.normalizeId(document.getClientId()) +
                                "'";
            }

            return statement;

        }
    }

    /**
     * Deletes one named collection of a document: placeholders for sysDocument (two in transfer
     * mode) and then sysCollection.
     */
    public String deleteCollection(
            boolean multiClientSystem,
            Document document)
            throws InvalidMultiClientIdException {

        if (getDocumentLinkTransferMode()) {

            String statement =
                    "DELETE FROM " + collectionTableName(multiClientSystem)
                            + " WHERE ( sysDocument = ?  OR sysDocument = ?) AND sysCollection = ?";

            if (multiClientSystem) {
                statement +=
                        " AND "
                                + SqlMaker.CLIENT_COLUMN + " = '" + ClientUtils.normalizeId(document.getClientId()) +
                                "'";
            }

            return statement;

        } else {

            String statement =
                    "DELETE FROM " + collectionTableName(multiClientSystem)
                            + " WHERE sysDocument = ? AND sysCollection = ?";

            if (multiClientSystem) {
                statement +=
                        " AND "
                                + SqlMaker.CLIENT_COLUMN + " = '" + ClientUtils.normalizeId(document.getClientId()) +
                                "'";
            }

            return statement;

        }

    }

    /**
     * Deletes one collection for every document whose sysDocument matches the bound LIKE pattern;
     * a null clientId leaves out the client condition, so all clients are affected.
     */
    public String deleteCollectionForAllDocuments(boolean multiClientSystem, String clientId)
            throws InvalidMultiClientIdException {

        String statement =
                "DELETE FROM " + collectionTableName(multiClientSystem)
                        + " WHERE sysDocument LIKE ? AND sysCollection = ?";

        if (multiClientSystem && clientId != null) {
            statement +=
                    " AND "
                            + SqlMaker.CLIENT_COLUMN + " = '" + ClientUtils.normalizeId(clientId) +
                            "'";
        }

        return statement;

    }

    /**
     * Deletes a single collection element addressed by document, collection and index
     * placeholders.
     */
    public String deleteCollectionEntry(
            boolean multiClientSystem,
            Document document)
            throws InvalidMultiClientIdException {

        String statement =
                "DELETE FROM " + collectionTableName(multiClientSystem)
                        + " WHERE sysDocument = ? AND sysCollection = ? AND sysIndex = ?";

        if (multiClientSystem) {
            statement +=
                    " AND "
                            + SqlMaker.CLIENT_COLUMN + " = '" + ClientUtils.normalizeId(document.getClientId()) +
                            "'";
        }

        return statement;

    }

    /**
     * Convenience overloads that derive the table name and pass null for columnNames, which the
     * main overload replaces with a new list.
     */
    public String createTable(
            boolean multiClientSystem, boolean multiClientDatastore,
            DocumentTemplate template, boolean isCollectionTable) {

        return createTable(multiClientSystem, multiClientDatastore, template, isCollectionTable, null);
    }

    /**
     * columnNames, when given, receives every column name in the order they are created.
     */
    public String createTable(
            boolean multiClientSystem, boolean multiClientDatastore,
            DocumentTemplate template, boolean isCollectionTable,
            List<String> columnNames) {

        String tableName = tableName(template, multiClientSystem, multiClientDatastore);

        return createTable(multiClientSystem, multiClientDatastore, template, tableName, isCollectionTable, columnNames);
    }

    /**
     * CREATE TABLE for a template. Full-featured non-collection tables start with the system
     * columns (sysNoTs on MySQL, client, sysUnique, access columns, created/changed stamps and
     * users), then each persistent non-collection field with its caption column, then the key
     * clause from sql.f(201, tableName) listing the client column and the key fields.
     */
    public String createTable(
            boolean multiClientSystem, boolean multiClientDatastore,
            DocumentTemplate template, String tableName, boolean isCollectionTable,
            List<String> columnNames) {

        String statement = "CREATE TABLE " + tableName + " (";
        String sep = "";

        // Null and not-null specifiers come from the SQL backend so each database gets its own
        // syntax.
        String NULL_SPECIFIER = sql.f(13, "");
        String NOT_NULL_SPECIFIER =
                sql.f(14, "");

        if (columnNames == null) {
            columnNames = new ArrayList<String>();
        }

        if (!isCollectionTable && fullFeatured && sql.isMySql()) {

            statement +=
                    sep + "\n  " + NO_TIMSTAMP_COLUMN + " " + dialect
                            .getColumnType((byte) 0, 1, false) + " " + NULL_SPECIFIER;
            sep = ",";
            columnNames.add(NO_TIMSTAMP_COLUMN);

        }

        if (fullFeatured) {

            if (!isCollectionTable && multiClientSystem) {
                statement +=
                        sep + "\n  " + CLIENT_COLUMN + " "
                                + dialect.getColumnType((byte) 0,
                                        10, false)
                                + " "
                                + NOT_NULL_SPECIFIER;
                sep = ",";
                columnNames.add(CLIENT_COLUMN);

            }

            if (!isCollectionTable) {
                statement += sep + "\n  sysUnique "
                        + dialect.getColumnType((byte) 0, 20, false) + " " + NULL_SPECIFIER;
                sep = ",";
                columnNames.add("sysUnique");
            }

            if (!isCollectionTable && template.getUseAccessRights()) {
                statement +=
                        sep
                                + "\n  "
                                + ACCESS_COLUMN
                                + " "
                                + dialect.getColumnType((byte) 0,
                                        ACCESS_COLUMN_LENGTH, false)
                                + " "
                                + NOT_NULL_SPECIFIER;
                sep = ",";
                columnNames.add(ACCESS_COLUMN);

                statement +=
                        sep + "\n  "
                                + ACCESS_COLUMN_OLD
                                + " "
                                + dialect.getColumnType((byte) 0, 20,
                                        false)
                                + " "
                                + NOT_NULL_SPECIFIER;

                columnNames.add(ACCESS_COLUMN_OLD);

            }

            if (!isCollectionTable) {
                statement += sep + "\n  sysCreated " + dialect
                        .getColumnType((byte) 5, 0, false) + " " + NULL_SPECIFIER;
                sep = ",";
                columnNames.add("sysCreated");
            }

            if (!isCollectionTable) {
                statement += sep + "\n  sysCreatedBy " + dialect.getColumnType((byte) 1,
                        0, false) + " " + NULL_SPECIFIER;
                sep = ",";
                columnNames.add("sysCreatedBy");
            }

            if (!isCollectionTable) {
                statement += sep + "\n  sysChanged " + dialect
                        .getColumnType((byte) 5, 0, false) + " " + NULL_SPECIFIER;
                sep = ",";
                columnNames.add("sysChanged");
            }

            if (!isCollectionTable) {
                statement += sep + "\n  sysChangedBy " + dialect.getColumnType((byte) 1,
                        0, false) + " " + NULL_SPECIFIER;
                sep = ",";
                columnNames.add("sysChangedBy");
            }

        }

        for (int i = 0; i < template.size(); i++) {

            DocumentField field = template.getField(i);

            boolean unicode =
                    UnicodeColumns.isUnicode(datastoreUnicode, template,
                            field.getName());

            if (field.isPersistent() && field.getType() != 7) {

                byte datatype = field.getType();

                int size = 0;

                // Text fields (type 0) default to 255 characters and link fields (type 8) to 120
                // unless the field sets a size; other types pass 0 and leave the width to
                // dialect.getColumnType.
                if (field.getType() == 0) {

                    size = 255;

                    if (field.getSize() != null) {
                        size = field.getSize().intValue();
                    }

                } else if (field.getType() == 8) {

                    size = 120;

                    if (field.getSize() != null) {
                        size = field.getSize().intValue();
                    }
                }

                String columnName = columnName(template, i);

                // Key columns are declared with the not-null specifier, all others with the null
                // specifier.
                String NULL =
                        template.isKey(i) ? NOT_NULL_SPECIFIER : NULL_SPECIFIER;

                statement +=
                        sep + "\n  " + columnName + " "
                                + dialect.getColumnType(datatype, size, unicode) + " " + NULL;
                sep = ",";
                columnNames.add(columnName);

                if (field.getType() == 8) {

                    SQLDatastore.Column column =
                            new SQLDatastore.Column(template, i,
                                    documentLinkFormatPool, this,
                                    templateResolver, datastoreUnicode);
                    String captionsColumn = column.getCaptionColumn();
                    // The caption column holds 255 characters, matching the cut applied to
                    // captions before they are written.
                    if (captionsColumn != null) {

                        statement +=
                                sep
                                        + "\n  "
                                        + column.getCaptionColumn()
                                        + " "
                                        + dialect.getColumnType((byte) 0,
                                                255, unicode)
                                        + " " + NULL_SPECIFIER;
                        sep = ",";
                        columnNames.add(column.getCaptionColumn());
                    }
                }
            }
        }

        statement += ",\n  " + sql.f(201, tableName) + " (";
        sep = "";

        // In multi-client mode the client id leads the key, so equal document keys of different
        // clients do not collide.
        if (!isCollectionTable && fullFeatured && multiClientSystem) {
            statement += sep + "\n    " + CLIENT_COLUMN;
            sep = ",";
        }

        for (int i = 0; i < template.size(); i++) {
            if (template.isKey(i) && template.getType(i) != 7) {
                String columnName = columnName(template, i);
                statement += sep + "\n    " + columnName;
                sep = ",";
            }
        }

        statement += "\n  )\n)";

        // The ROW_FORMAT=DYNAMIC option is appended after the closing parenthesis only for
        // dialects that ask for it.
        if (dialect.dynamicRowFormat()) {
            statement +=
                    "ROW_FORMAT=DYNAMIC";

        }

        return statement;

    }

    /**
     * ALTER TABLE ... ADD for one column, with brackets for dialects that need them. System
     * columns get fixed types and sizes; a caption column is taken by name as text of 255; any
     * other name is looked up in the template for its type, size, censored column name and key
     * status. A collection field yields the ADD keyword without a column definition.
     */
    public String alterTableAddColumn(
            boolean multiClientSystem,
            boolean multiClientDatastore,
            DocumentTemplate template,
            String field, boolean isCaptionColumn) {

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);

        String statement = "ALTER TABLE " + tableName + " ADD ";

        if (dialect.useBracketsInAddColumn()) {
            statement += "( ";
        }

        byte type = 0;
        int size = 0;
        String columnName =
                isCaptionColumn ? field : censorColumn(field);
        boolean isKey = false;

        // Looked up before the branches, but used only in the last one; for system column names it
        // need not exist.
        DocumentField documentField = template.getField(field);

        if (field.equals("sysUnique")
                || field.equals(ACCESS_COLUMN)
                || field.equals(ACCESS_COLUMN_OLD)) {

            type = 0;
            size = ACCESS_COLUMN_LENGTH;

        } else if (field.equals(NO_TIMSTAMP_COLUMN)) {

            type = 0;
            size = 1;

        } else if (field.equals("sysCreated")
                || field.equals("sysChanged")) {

            type = 5;

        } else if (field.equals("sysCreatedBy")
                || field.equals("sysChangedBy")) {

            type = 1;

        } else if (field.equals("sysCaption")
                && tableName.equals(collectionTableName(multiClientSystem))) {
            type = 0;
            size = 255;
        } else if (field.equals(CLIENT_COLUMN)) {
            type = 0;
            size = 10;
        } else if (isCaptionColumn) {
            type = 0;
            size = 255;
        } else {

            type = documentField.getType();

            if (type == 0) {

                size = 255;

                if (documentField.getSize() != null) {
                    size = documentField.getSize().intValue();
                }
            }

            int i = template.getIndex(field);
            columnName = columnName(template, i);
            isKey = template.isKey(i);

        }

        if (type != 7) {

            boolean unicode =
                    UnicodeColumns.isUnicode(datastoreUnicode, template, field);
            String NULL = isKey ?
                    sql.f(14, "")
                    : sql.f(13, "");

            statement +=
                    "\n\t" + columnName + " " + dialect.getColumnType(type, size, unicode) + " " + NULL;

        }

        if (dialect.useBracketsInAddColumn()) {
            statement += ") ";
        }

        statement += "\n";

        return statement;

    }

    /**
     * Builds a column change through dialect.getModifyStatement from the field's current type,
     * size and Unicode setting; returns null for collection fields, which have no column.
     */
    public String alterTableModifyColumn(
            boolean multiClientSystem,
            boolean multiClientDatastore,
            DocumentTemplate template, String field) {

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);

        String statement = null;

        DocumentField documentField = template.getField(field);

        byte type = documentField.getType();

        if (type != 7) {

            int size = 0;
            template.isKey(field);

            boolean unicode =
                    UnicodeColumns.isUnicode(datastoreUnicode, template, field);

            if (type == 0) {

                size = 255;

                if (documentField.getSize() != null) {
                    size = documentField.getSize().intValue();
                }
            }

            int i = template.getIndex(field);
            String columnName = columnName(template, i);

            statement = dialect.getModifyStatement(tableName, columnName, type, size, unicode);

        }

        return statement;

    }

    /**
     * Drops the column of a template field, resolving its censored column name.
     */
    public String alterTableDropColumn(
            boolean multiClientSystem,
            boolean multiClientDatastore,
            DocumentTemplate template, String field) {

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);

        String statement = "ALTER TABLE " + tableName + " DROP COLUMN ";

        int i = template.getIndex(field);
        String columnName = columnName(template, i);

        statement += "\n\t" + columnName;

        statement += "\n";

        return statement;

    }

    /**
     * Drops a column by the name given, without looking it up in the template.
     */
    public String alterTableDropColumnByColumnName(
            boolean multiClientSystem,
            boolean multiClientDatastore,
            DocumentTemplate template, String columnName) {

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);

        String statement = "ALTER TABLE " + tableName + " DROP COLUMN ";

        statement += "\n\t" + columnName;

        statement += "\n";

        return statement;

    }

    /**
     * Exposes the censor for names not derived from templates, such as system columns in
     * alterTableAddColumn.
     */
    public String censorColumn(String column) {
        return statementCensor.censorColumnName(column);
    }

    public String dropTable(
            DocumentTemplate template, boolean multiClientMode,
            boolean multiClientDatastore) {
        String tableName =
                tableName(template, multiClientMode, multiClientDatastore);
        return dropTable(tableName);
    }

    public String dropTable(String tableName) {

        return "DROP TABLE " + tableName;
    }

    /**
     * Deletes all rows, restricted to the access's clients in multi-client mode; this method
     * checks its fullFeatured parameter, not the field of the same name. A multi-client mask is
     * matched with LIKE after '*' becomes '%', a single client by equality.
     */
    public String deleteAll(
            boolean fullFeatured, boolean multiClientSystem,
            boolean multiClientDatastore,
            ClientAccess clientAccess,
            DocumentTemplate template) {

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);
        String statement = "DELETE FROM " + tableName;

        if (fullFeatured && multiClientSystem) {
            String clientMask = clientAccess.getAccessMask();
            if (clientAccess.isMultiClient()) {
                statement =
                        statement + " WHERE " + tableName + "." + CLIENT_COLUMN
                                + " LIKE '" + clientMask.replace('*', '%') + "'";
            } else {
                statement =
                        statement + " WHERE " + tableName + "." + CLIENT_COLUMN
                                + " = '" + clientMask + "'";
            }
        }

        return statement;

    }

    /**
     * Copies every row from the source template's table into the target's. Both column lists come
     * from columnsClause in collection-table mode, so system columns other than the client column
     * are left out, and the lists line up only when both templates have the same persistent fields
     * in the same order.
     */
    public String copyAll(
            boolean multiClientSystem,
            boolean multiClientDatastore, DocumentTemplate sourceTemplate,
            DocumentTemplate targetTemplate) {

        String oldTableName =
                tableName(sourceTemplate, multiClientSystem, multiClientDatastore);
        String newTableName =
                tableName(targetTemplate, multiClientSystem, multiClientDatastore);

        String statement =
                "INSERT INTO "
                        + newTableName
                        + " ( "
                        + columnsClause(multiClientSystem, multiClientDatastore, targetTemplate, false, false,
                                true, null, null, true, true, null, null) + " ) SELECT "
                        + columnsClause(multiClientSystem, multiClientDatastore, sourceTemplate, false, false,
                                false, null, null, true, true, null, null) + " FROM " + oldTableName;

        return statement;

    }

    /**
     * Copies a single-client table, or the collection table, into its multi-client counterpart.
     * The target list names the client column and the source list selects sql.f(2, "0") in its
     * place, so every migrated row belongs to client "0"; access-rights templates also get 'no' in
     * the old access column, placed first in both lists.
     */
    public String migrate2MultiClient(
            boolean multiClientDatastore,
            DocumentTemplate template,
            boolean isCollectionTable) {

        String oldTableName =
                isCollectionTable ? collectionTableName(SINGLE_CLIENT)
                        : tableName(template, SINGLE_CLIENT, multiClientDatastore);
        String newTableName =
                isCollectionTable ? collectionTableName(MULTI_CLIENT)
                        : tableName(template, MULTI_CLIENT, multiClientDatastore);

        String statement = "INSERT INTO " + newTableName + " ( ";
        if (fullFeatured && template.getUseAccessRights() && !isCollectionTable) {
            statement += ACCESS_COLUMN_OLD + ", ";
        }
        statement += columnsClause(MULTI_CLIENT, multiClientDatastore, template,
                false, false, false, null, null, true,
                isCollectionTable, false, null)
                + " ) SELECT ";

        if (fullFeatured && template.getUseAccessRights() && !isCollectionTable) {
            statement += "'no', ";
        }
        statement += columnsClause(MULTI_CLIENT, multiClientDatastore, template,
                false, false, false, null, null, true,
                isCollectionTable, true, null)
                + " FROM " + oldTableName;

        return statement;

    }

    /**
     * Copies collection rows whose sysDocument starts with dataPrefix between two multi-client
     * collection tables named by their prefixes; the source list selects sql.f(2, "0") for the
     * client column, so copied rows get client "0".
     */
    public String copyBetweenMultiClient(
            boolean multiClientDatastore, DocumentTemplate template,
            String sourcePrefix, String targetPrefix, String dataPrefix) {

        String sourceTableName =
                collectionTableName(sourcePrefix, true);
        String targetTableName =
                collectionTableName(targetPrefix, true);

        String statement =
                "INSERT INTO "
                        + targetTableName
                        + " ( "
                        + columnsClause(MULTI_CLIENT, multiClientDatastore, template,
                                false, false, false, null, null, true,
                                true, false, null)
                        + " ) SELECT "
                        + columnsClause(MULTI_CLIENT, multiClientDatastore, template,
                                false, false, false, null, null, true,
                                true, true, null)
                        + " FROM " + sourceTableName + " WHERE sysDocument LIKE '" + dataPrefix
                        + "%'";

        return statement;

    }

    /**
     * Copies collection rows of a parent type into an xref table, replacing sysDocument with the
     * part after the link prefix. Example: prefix "^.|ds|Order|" is 12 characters, so the start
     * passed to dialect.substring is 15, and in "^.|ds|Order|1|K1" the key K1 begins at the 15th
     * character. Rows are read from the table named by the multi-client system prefix.
     */
    public String copyToXref(
            DocumentTemplate xrefTemplate,
            String targetTableName, DocumentTemplate parentTemplate) {

        String dataPrefix =
                "^.|" + datastoreName + "|" + parentTemplate.getType() + "|";

        String columnsClauseSource =
                columnsClause(MULTI_CLIENT, MULTI_CLIENT, xrefTemplate, false, false, false,
                        null, null, true, true, false, null);

        columnsClauseSource =
                StringUtils.replace(columnsClauseSource, "sysDocument", dialect
                        .substring("sysDocument", 3 + dataPrefix.length()));

        String columnsClauseTarget =
                columnsClause(MULTI_CLIENT, MULTI_CLIENT, xrefTemplate, false, false, false,
                        null, null, true, true, false, null);

        String statement =
                "INSERT INTO " + targetTableName + " ( "
                        + columnsClauseTarget + " ) SELECT " + columnsClauseSource +
                        " FROM " + multiClientSystemPrefix + " WHERE sysDocument LIKE '"
                        + dataPrefix + "%'";

        return statement;

    }

    /**
     * Removes the rows copyToXref reads, from the same table and with the same sysDocument prefix.
     */
    public String deleteFromSysCollections(DocumentTemplate parentTemplate) {

        String dataPrefix =
                "^.|" + datastoreName + "|" + parentTemplate.getType() + "|";
        String statement =
                "DELETE FROM " + multiClientSystemPrefix + " WHERE sysDocument LIKE '"
                        + dataPrefix + "%'";

        return statement;

    }

    /**
     * Removes rows whose sysDocument starts with dataPrefix from the multi-client collection table
     * named by sourcePrefix.
     */
    public String deleteFromMultiClient(
            DocumentTemplate template, String sourcePrefix, String dataPrefix) {

        String sourceTableName =
                collectionTableName(sourcePrefix, true);

        String statement =
                "DELETE FROM "
                        + sourceTableName
                        + " WHERE sysDocument LIKE '" + dataPrefix
                        + "%'";

        return statement;

    }

    /**
     * Selects collection rows whose sysDocument begins with "//", the form bulkLoadCollections
     * also matches in transfer mode.
     */
    public String checkLegacyDocumentLinks(boolean multiClient) {

        return "SELECT sysDocument FROM "
                + collectionTableName(multiClient) + " WHERE sysDocument LIKE '//%'";

    }

    /**
     * Same rule collectionTableName applies: configured lower-casing, or always in multi-client
     * mode.
     */
    public boolean getTableNamesLowerCase(boolean multiClient) {
        return tableNamesLowerCase || multiClient;
    }

    /**
     * Copies the old access column into the current one for every row of the table.
     */
    public String updateAccessColumn(
            boolean multiClientSystem,
            boolean multiClientDatastore,
            DocumentTemplate template) {

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);

        String statement =
                "UPDATE "
                        + tableName
                        + " SET "
                        + ACCESS_COLUMN
                        + " = " + ACCESS_COLUMN_OLD;

        return statement;

    }

    /**
     * Changes a column's type to DATETIME with CHANGE, which repeats the column name as old and
     * new name; key fields keep the not-null specifier.
     */
    public String convertTimestamp2Datetime(
            boolean multiClientSystem,
            boolean multiClientDatastore,
            DocumentTemplate template,
            DocumentField field) {

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);

        String NULL_SPECIFIER = sql.f(13, "");
        String NOT_NULL_SPECIFIER =
                sql.f(14, "");

        String columnName = columnName(field);
        String NULL =
                field.isKey() ? NOT_NULL_SPECIFIER : NULL_SPECIFIER;

        String statement =
                "ALTER TABLE "
                        + tableName
                        + " CHANGE "
                        + columnName + " " + columnName + " DATETIME " + NULL;

        return statement;

    }

    /**
     * Same CHANGE form with a caller-supplied type; key status is taken from the template by field
     * name.
     */
    public String fixTimestamp(
            boolean multiClientSystem,
            boolean multiClientDatastore,
            DocumentTemplate template,
            DocumentField field,
            String newType) {

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);

        String NULL_SPECIFIER = sql.f(13, "");
        String NOT_NULL_SPECIFIER =
                sql.f(14, "");

        String columnName = columnName(field);
        String NULL =
                template.isKey(field.getName()) ? NOT_NULL_SPECIFIER : NULL_SPECIFIER;

        String statement =
                "ALTER TABLE "
                        + tableName
                        + " CHANGE "
                        + columnName
                        + " " + columnName + " " + newType + " "
                        + NULL;

        return statement;

    }

    /**
     * WHERE 1 = 0 returns no rows, so the statement only shows whether the table and column can be
     * queried.
     */
    public String columnExists(String tableName, String columnName) {
        return "SELECT " + columnName + " FROM " + tableName
                + " WHERE 1 = 0";
    }

    public String tableExists(String tableName) {
        return "SELECT * FROM " + tableName + " WHERE 1 = 0";
    }

    /**
     * Sets the column to the literal sql.f(2, replacement) on rows passing the sql.f(12, "=")
     * test.
     */
    public String replaceNulls(
            boolean multiClientSystem,
            boolean multiClientDatastore,
            DocumentTemplate template,
            String columnName, String replacement) {

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);
        return "UPDATE " + tableName + " SET " + columnName + " = "
                + sql.f(2, replacement)
                + " WHERE " + columnName + " " + sql.f(12, "=");
    }

    /**
     * UPDATE without WHERE: the map's fields are set on every row of the table, with their values
     * bound in columnValues.
     */
    public String updateAllRows(
            boolean multiClientSystem,
            boolean multiClientDatastore,
            DocumentTemplate template,
            Map<String, Value> values,
            List<SQLDatastore.ColumnValue> columnValues) {

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);
        String setClause =
                setClause(multiClientSystem, multiClientDatastore, template, values,
                        columnValues);

        String statement =
                "UPDATE " + tableName + " SET " + setClause;

        return statement;

    }

    /**
     * SET clause from a map of field names to values, in the map's iteration order, which also
     * fixes the order of columnValues. Non-persistent, key and collection fields raise a
     * RuntimeException before anything for them is written. Text values are cut to the field's
     * "Size" property, and link values with a caption column also set the caption, cut to 255
     * characters.
     */
    private String setClause(
            boolean multiClientSystem, boolean multiClientDatastore,
            DocumentTemplate template,
            Map<String, Value> values, List<SQLDatastore.ColumnValue> columnValues) {

        String statement = "";
        String sep = " ";

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);

        String table = dialect.useTableNameInUpdate() ? tableName + "." : "";

        Iterator<Map.Entry<String, Value>> i = values.entrySet().iterator();

        while (i.hasNext()) {

            Map.Entry<String, Value> entry = i.next();

            String fieldName = entry.getKey();
            Value value = entry.getValue();

            DocumentField field = template.getField(fieldName);
            int index = template.getIndex(fieldName);

            if (!field.isPersistent()) {
                throw new RuntimeException(
                        "Field '" + template.getType() + "." + fieldName
                                + "' is not persistent");
            }

            if (field.isKey()) {
                throw new RuntimeException(
                        "Cannot update primary key field '" + template.getType() + "." + fieldName + "'");
            }

            if (field.getType() == 7) {
                throw new RuntimeException(
                        "Cannot update field of type COLLECTION: " + template.getType()
                                + "." + fieldName);
            }

            String columnName = columnName(template, index);

            if (value != null && !value.isNull()) {

                statement += sep + table + columnName + " = ?";
                sep = ", ";

                Value size = field.getProperty("Size");

                if (value.getType() == 0
                        && size != null
                        && value.stringValue() != null
                        && value.stringValue().length() > size.intValue()) {

                    value =
                            new Value(value.stringValue()
                                    .substring(0, size.intValue()));
                }

                columnValues.add(new SQLDatastore.ColumnValue(template, index, value,
                        documentLinkFormatPool, this,
                        templateResolver, datastoreUnicode));

                if (value.getType() == 8) {
                    SQLDatastore.Column column =
                            new SQLDatastore.Column(template, index,
                                    documentLinkFormatPool, this,
                                    templateResolver, datastoreUnicode);
                    String captionColumn = column.getCaptionColumn();
                    if (captionColumn != null) {

                        statement += sep + table + captionColumn + " = ?";

                        value =
                                new Value(translator.getCaption(value
                                        .documentLinkValue(), false));

                        if (value != null
                                && J.notEmpty(value.stringValue())
                                && value.stringValue().length() > 255) {

                            value =
                                    new Value(value.stringValue().substring(0,
                                            255));
                        }

                        SQLDatastore.ColumnValue columnValue = new SQLDatastore.ColumnValue(value, column.isUnicode());
                        columnValue.setIsKey(template.isKey(fieldName));
                        columnValues.add(columnValue);

                    }
                }

            } else {

                statement += sep + table + columnName + " = ?";
                columnValues.add(new SQLDatastore.ColumnValue(template, index, value,
                        documentLinkFormatPool, this,
                        templateResolver, datastoreUnicode));
                sep = ", ";

            }
        }

        return statement;

    }

    /**
     * Table for an xref template: its SQL name, or the xref prefix plus the document type, always
     * lower-cased and then censored.
     */
    public String collectionTableName(DocumentTemplate template) {

        String tableName = template.getSQLName();
        if (tableName == null || tableName.length() == 0) {
            tableName = xrefPrefix + template.getType();
        }
        tableName = tableName.toLowerCase();

        return statementCensor.censorTableName(tableName);
    }

    /**
     * Rewrites link columns in place, keeping only the text after the target's link prefix. Offset
     * example: prefix "^.|ds|Order|" (12 characters) gives start 15, where K1 begins in
     * "^.|ds|Order|1|K1". Only rows whose column starts with that prefix change, and the prefix
     * uses the target template's datastore, not this one.
     */
    public String makeSimpleLinks(
            DocumentTemplate template,
            DocumentTemplate targetTemplate, DocumentField field,
            boolean multiClientMode, boolean multiClientDatastore) {

        String dataPrefix =
                "^.|" + targetTemplate.getDatastore() + "|" + targetTemplate.getType() + "|";

        String tableName = tableName(template, multiClientMode, multiClientDatastore);
        String columnName = columnName(field);

        String substringClause =
                dialect.substring(columnName, dataPrefix.length() + 3);

        String statement =
                "UPDATE " + tableName + " SET " + columnName + " = " + substringClause + " WHERE "
                        + columnName + " LIKE '" + dataPrefix + "%'";

        return statement;

    }

    /**
     * Sets the caption column to sql.f(2, null) on rows where the link column passes the sql.f(12,
     * "=") test while the caption passes the sql.f(12, "<>") test.
     */
    public String fixNotEmptyCapColumns(DocumentTemplate template, boolean multiClientMode,
            boolean multiClientDatastore, String captionColumn, DocumentField field) {

        String tableName = tableName(template, multiClientMode, multiClientDatastore);
        String columnName = columnName(field);

        String isNull = sql.f(12, "=");
        String isNotNull = sql.f(12, "<>");

        String statement =
                "UPDATE " + tableName + " SET " + captionColumn + " = " + sql.f(2, null) + " WHERE "
                        + columnName + " " + isNull + " AND "
                        + captionColumn + " " + isNotNull;

        return statement;
    }

    /**
     * Clears the caption column on rows whose link column equals this link, written in the
     * column's link format when it has one, otherwise as link.toString(). The link is inlined with
     * single quotes doubled.
     */
    public String clearCapColumn(DocumentTemplate template, DocumentField field,
            DocumentLink link, SQLDatastore.Column column, boolean multiClientMode, boolean multiClientDatastore) {

        DocumentLinkFormat linkFormat = column.getDocumentLinkFormat();
        String formattedLink;
        if (linkFormat != null) {
            formattedLink = linkFormat.format(link);
        } else {
            formattedLink = link.toString();
        }

        String tableName = tableName(template, multiClientMode, multiClientDatastore);
        String columnName = columnName(field);

        String statement =
                "UPDATE " + tableName + " SET " + column.getCaptionColumn() + " = " + sql.f(2, null)
                        + " WHERE " + columnName + " = '" + formattedLink.replace("'", "''") + "'";

        return statement;

    }

    /**
     * Sets the caption column on rows holding this link, matched as in clearCapColumn. The
     * translator's caption, cut to 255 characters, is the single bound value.
     */
    public String updateCapColumn(DocumentTemplate template, DocumentField field,
            DocumentLink link, List<SQLDatastore.ColumnValue> values, SQLDatastore.Column column,
            boolean multiClientMode, boolean multiClientDatastore) {

        DocumentLinkFormat linkFormat = column.getDocumentLinkFormat();
        String formattedLink;
        if (linkFormat != null) {
            formattedLink = linkFormat.format(link);
        } else {
            formattedLink = link.toString();
        }

        String tableName = tableName(template, multiClientMode, multiClientDatastore);
        String columnName = columnName(field);

        String caption = translator.getCaption(link,
                false);

        if (caption != null && caption.length() > 255) {
            caption = caption.substring(0, 255);
        }

        values.add(new SQLDatastore.ColumnValue(new Value(caption), column.isUnicode()));

        String statement =
                "UPDATE " + tableName + " SET " + column.getCaptionColumn() + " = ? WHERE "
                        + columnName + " = '" + formattedLink.replace("'", "''") + "'";

        return statement;

    }

    public String getDatastoreName() {
        return datastoreName;
    }

    /**
     * Oracle's form names only the index; other databases also name the table with ON.
     */
    public String dropIndex(boolean multiClientSystem,
            boolean multiClientDatastore,
            DocumentTemplate template,
            String indexName) {

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);

        if (sql.isOracle()) {
            return "DROP INDEX " + indexName;
        } else {
            return "DROP INDEX " + indexName + " ON " + tableName;
        }

    }

    /**
     * CREATE INDEX on the given fields, led by the client column when both the system and the
     * datastore are multi-client. Field names missing from the template are logged and left out,
     * and the statement is still built from the rest.
     */
    public String createIndex(boolean multiClientSystem,
            boolean multiClientDatastore,
            DocumentTemplate template,
            String indexName, List<String> fieldNames) {

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);

        String statement = "CREATE INDEX " + indexName + " ON " + tableName + " (";
        String sep = "";

        if (multiClientDatastore && multiClientSystem) {

            statement += sep + CLIENT_COLUMN;
            sep = ", ";
        }

        for (String fieldName : fieldNames) {
            DocumentField field = template.getField(fieldName);
            if (field == null) {
                BsmLogger.logger.fatal("Warning: Index " + indexName + " in template "
                        + template.getType() + " refers to non existing field " + fieldName
                        + ". Will skip this index.");
                continue;
            }
            String columnName = columnName(field);
            statement += sep + columnName;
            sep = ", ";
        }

        statement += " )";

        return statement;

    }

    public String dropUniqueConstraint(boolean multiClientSystem,
            boolean multiClientDatastore, DocumentTemplate template,
            String constraintName) {

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);

        return "DROP INDEX " + constraintName + " ON " + tableName;

    }

    /**
     * Same construction as createIndex but with UNIQUE, so uniqueness is enforced per client in
     * multi-client setups.
     */
    public String createUniqueConstraint(boolean multiClientSystem,
            boolean multiClientDatastore,
            DocumentTemplate template, String constraintName,
            List<String> fieldNames) {

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);

        String statement = "CREATE UNIQUE INDEX " + constraintName + " ON " + tableName + " (";
        String sep = "";

        if (multiClientDatastore && multiClientSystem) {
            statement += sep + CLIENT_COLUMN;
            sep = ", ";
        }

        for (String fieldName : fieldNames) {
            DocumentField field = template.getField(fieldName);
            if (field == null) {
                BsmLogger.logger.fatal("Warning: Unique constraint "
                        + constraintName + " in template " + template.getType()
                        + " refers to non existing field " + fieldName
                        + ". Will skip this index.");
                continue;
            }
            String columnName = columnName(field);
            statement += sep + columnName;
            sep = ", ";
        }

        statement += " )";

        return statement;

    }

    /**
     * Returns null unless the template has a flag field and Flags.useBsmFlag is on. Otherwise the
     * condition accepts rows whose flag column passes the sql.f(12, "=") test or holds a single
     * space, and the table is registered in fromTables.
     */
    public String unflaggedWhereClause(DocumentTemplate template, boolean multiClientSystem,
            boolean multiClientDatastore, Map<String, String> fromTables) {

        String where = null;

        String flagField = Flags.getFlagField(template);

        if (flagField != null
                && Flags.useBsmFlag()) {

            String tableName =
                    tableName(template, multiClientSystem, multiClientDatastore);
            fromTables.put(tableName, tableName);

            String columnName = columnName(template.getField(flagField));
            String opCode = sql.f(12, "=");

            where =
                    " ( " + tableName + "." + columnName + " " + opCode + " OR "
                            + tableName + "." + columnName + " = ' ' )";
        }

        return where;

    }

    /**
     * Returns null unless the template has a "DeleteFlag" field and Flags.useDeleteFlag is on;
     * otherwise it accepts rows whose flag column passes the sql.f(12, "=") test and registers the
     * table.
     */
    public String undeletedWhereClause(DocumentTemplate template, boolean multiClientSystem,
            boolean multiClientDatastore, Map<String, String> fromTables) {

        String where = null;

        String field = "DeleteFlag";

        if (template.hasValue(field)
                && Flags.useDeleteFlag()) {

            String tableName =
                    tableName(template, multiClientSystem, multiClientDatastore);
            fromTables.put(tableName, tableName);

            String columnName = columnName(template.getField(field));
            String opCode = sql.f(12, "=");

            where =
                    " ( " + tableName + "." + columnName + " " + opCode + " )";
        }

        return where;

    }

    /**
     * Unfiltered SELECT * of the template's table, with no client restriction.
     */
    public String selectAll(boolean multiClientSystem, boolean multiClientDatastore,
            DocumentTemplate template) {

        String tableName =
                tableName(template, multiClientSystem, multiClientDatastore);
        String statement = null;

        statement = "SELECT * FROM " + tableName;

        return statement;

    }

    /**
     * Supplies captions for link fields in insert and update statements; being transient, it is
     * null after deserialization until setTranslator is called.
     */
    public Translator getTranslator() {
        return translator;
    }

    public void setTranslator(Translator translator) {
        this.translator = translator;
    }

}
