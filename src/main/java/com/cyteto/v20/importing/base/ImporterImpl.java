/*
 * Imports rows from a RowDataProvider into documents, one ImportResult per row, and registers as
 * an application component so getInstance can find it. importAll walks the rows, skips those
 * outside the startAt/endAt window, blank rows and rows with an empty identifying key, and hands
 * the rest to importRowImpl. importRowImpl sets the identifying-key fields first so the result can
 * load its target, then decides by the create/update flags whether to set the remaining fields and
 * save. setValues does the per-column work: it reads each cell with the field's preferred type,
 * maps it through the column config and writes it into the result. Each row's messages collect in
 * its own MemoryLog and are copied to the caller's log only on the import path.
 */
package com.cyteto.v20.importing.base;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.importing.ColumnConfig;
import com.cyteto.v20.importing.ImportConfig;
import com.cyteto.v20.importing.ImportLogging;
import com.cyteto.v20.importing.ImportMessageTag;
import com.cyteto.v20.importing.ImportResult;
import com.cyteto.v20.importing.Importer;
import com.cyteto.v20.importing.RowData;
import com.cyteto.v20.importing.RowDataProvider;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImporterImpl implements Importer, ApplicationComponent {

    private Application application;
    /**
     * Read once per instance from the system property bsm.import.describeMissingValues, defaulting
     * to "1"; when it converts to true, setValues warns about fields left without a value that may
     * not be null.
     */
    private boolean describeMissingValues = Value.toBoolean(System.getProperty("bsm.import.describeMissingValues", "1"));

    public ImporterImpl(Application application) {
        this.application = application;
    }

    @Override
    public List<ImportResult> importAll(
            RowDataProvider rowDataProvider,
            ImportConfig config,
            Log log,
            boolean createDocuments, boolean updateDocuments,
            boolean saveImports,
            Integer startAt, Integer endAt ) {

        List<ImportResult> resultList = new ArrayList<>();
        // Zero-based index of the row just read; it advances for every row taken from the
        // provider, skipped ones included, so startAt, endAt and the messages refer to the
        // provider's position.
        int rowNum = 0;
        int rowCount = rowDataProvider.getRowCount();
        while ( rowDataProvider.hasMore() ) {

            String entity = "Line " + (rowNum + 1);
            // The row is consumed before the window checks, so skipped rows still advance the
            // provider.
            RowData rowData = rowDataProvider.next();

            if ( startAt != null ) {
                // Rows before startAt are read and dropped; with startAt 2, rows 0 and 1 are
                // skipped.
                if ( rowNum < startAt ) {
                    rowNum++;
                    continue;
                }
            }

            if ( endAt != null ) {
                // endAt is inclusive: with endAt 3 the loop returns upon reading row 4, leaving
                // the rest of the provider unread.
                if ( rowNum > endAt ) {
                    return resultList;
                }
            }

            // Rows where every cell is null are skipped without a result or a message.
            if ( rowData.isEmpty() ) {
                rowNum++;
                continue;
            }

            if ( rowData.isKeyEmpty( config ) && log != null ) {

                // report only the first identifying key found empty
                boolean set = false;
                // Walks the column configs until one identifying key shows a null cell; a key with
                // linked columns collects all of its null linked columns before the loop stops.
                Iterator<ColumnConfig> iterator = config.getColumnConfigs().iterator();
                while ( iterator.hasNext() && !set ) {

                    ColumnConfig cc = iterator.next();

                    // Fresh for each column, so the message lists only the columns of the one key
                    // reported, as one-based numbers joined with " + ", e.g. data indexes 0 and 2
                    // give "1 + 3".
                    StringList affectedColumns = new StringList(" + ");

                    if ( cc.isIdentifyingKey() ) {
                        List<ColumnConfig> list = cc.getLinkedColumnConfigs();
                        if ( list == null ) {
                            if ( rowData.get( cc.getDataIndex(), (byte) 1 ).getValue().isNull() ) {
                                affectedColumns.add( "" + (cc.getDataIndex() + 1) );
                                set = true;
                            }
                        } else {
                            for ( ColumnConfig linkedCc : list ) {
                                if ( rowData.get( linkedCc.getDataIndex(), (byte) 1 ).getValue().isNull() ) {
                                    affectedColumns.add( "" + (linkedCc.getDataIndex() + 1) );
                                    set = true;
                                }
                            }
                        }
                    }

                    if ( set ) {
                        ImportLogging.log( log, entity, Log.ERROR,
                            new LocalizedString( "Importing", "Empty identifying key in line $0, row $1", rowNum + 1, affectedColumns ), null, null
                        );
                    }

                }

                // A row with an empty key is counted and skipped here, never reaching
                // importRowImpl.
                rowNum++;
                continue;

            }

            ImportResult importResult = importRowImpl(rowData, config, log, createDocuments, updateDocuments, saveImports, entity );

            // Only rows that end up imported are returned; rows refused by the create/update flags
            // or with nothing to change are left out.
            if ( importResult.getImported() ) {
                resultList.add( importResult );
            }

            String msg = "Importing row " + rowNum;
            // A row count of -1 leaves the total off, e.g. "Importing row 4" instead of "Importing
            // row 4/10"; rowNum here is zero-based.
            if ( rowCount != -1 ) {
                msg += "/" + rowCount;
            }

            application.log( msg );

            rowNum++;

        }

        return resultList;

    }

    @Override
    public ImportResult importRow(
            RowDataProvider rowDataProvider,
            ImportConfig config, Log log,
            boolean createDocuments, boolean updateDocuments,
            boolean saveImport,
            Integer rowIndex ) {

        if ( rowIndex == null ) {
            rowIndex = 0;
        }

        // Passing the same index as start and end limits importAll to that single row; the list
        // holds that row's result only when it was imported.
        List<ImportResult> result = importAll( rowDataProvider, config, log, createDocuments, updateDocuments, saveImport, rowIndex, rowIndex );

        return result.get( 0 );

    }

    public ImportResult importRowImpl(
            RowData currentLine, ImportConfig config, Log log,
            boolean createDocuments, boolean updateDocuments,
            boolean saveImports, String entity ) {

        // Per-row log, kept inside the result so its messages can be forwarded in one go.
        Log subLog = new MemoryLog( application );
        ImportResult importResult = createImportResult( config, subLog, entity );

        // First pass sets only identifying-key fields, which loadTarget needs to find an existing
        // document or decide that a new one is required.
        setValues( config, currentLine, importResult, true, entity );

        importResult.loadTarget( config );

        // A row is refused when it would create a document and createDocuments is false, or update
        // one and updateDocuments is false.
        if ( importResult.isNewDocument() ) {
            if ( !createDocuments ) {
                importResult.setImported( false );
            }
        } else {
            if ( !updateDocuments ) {
                importResult.setImported( false );
            }
        }

        if ( importResult.getImported() ) {

            if ( importResult.isNewDocument() ) {
                // For new documents the result is reset before the full pass writes every column.
                importResult.resetValues();
            }

            // Second pass writes all columns, keys included, and reports whether any set call
            // returned an old value.
            boolean saveRequired = setValues( config, currentLine, importResult, false, entity );

            if ( config.getListener() != null ) {
                // The listener can force a save even when no field changed.
                boolean listenerSaveRequired = config.getListener().beforeSave( currentLine, importResult );
                saveRequired = saveRequired || listenerSaveRequired;
            }

            // Read again because the full pass and the listener both work on this result.
            if ( importResult.getImported() ) {
                if ( saveRequired ) {
                    importResult.save( saveImports );
                } else {
                    ImportLogging.log( subLog, entity, LogLevel.INFO,
                            Loc.local( "Warning", "No changes made", importResult.getDocument().getCaption( true ) ), null, ImportMessageTag.NO_CHANGES );
                    // Unchanged rows are marked not imported, so importAll leaves them out of its
                    // list.
                    importResult.setImported( false );
                }
            }

            // Forwards this row's collected messages to the caller's log; refused rows skip this,
            // so their messages stay only in the result.
            log.logAll( importResult.getLog() );

        }

        return importResult;

    }


    /**
     * Returns true when any importResult.set call returned a non-null old value, which counts as a
     * change needing a save; in the key-only pass the per-field change messages are not logged and
     * importRowImpl ignores the return value.
     */
    private boolean setValues(ImportConfig config, RowData currentLine, ImportResult importResult, boolean identifyingKeysOnly, String entity ) {

        Log log = importResult.getLog();

        boolean saveRequired = false;
        for (ColumnConfig currentColumnConfig : config.getColumnConfigs()) {

            if ( identifyingKeysOnly ) {
                if ( !currentColumnConfig.isIdentifyingKey() ) {
                    continue;
                }
            }

            int dataIndex = currentColumnConfig.getDataIndex();
            String fieldName = currentColumnConfig.getFieldName();

            // column might not exist
            if ( !importResult.hasField( fieldName ) ) {

                if ( log != null ) {

                    log.log(
                            new LogMessage(
                                    Log.ERROR,
                                    new LocalizedString( "Importing", "Field $0 not available in target document", fieldName )
                            )
                    );

                }

                // A field missing from the target is logged as an error and only its column is
                // skipped; the rest of the row still imports.
                continue;
            }

            // The cell is read asking for the field's preferred type; map then turns it into the
            // value stored, with access to the whole row, the log and the result.
            Value importValue = currentLine.get(dataIndex, importResult.getPreferredType( fieldName ) );
            Value mappedValue = currentColumnConfig.map(importValue, currentLine, application, log, importResult );

            // Only warns; the null value is still written below.
            if ( describeMissingValues && J.isNull( mappedValue ) ) {

                if ( !importResult.isNullAllowed( fieldName ) ) {

                    log.warn(
                        new LocalizedString( "Importing", "No value found for $0 via $1", fieldName, currentColumnConfig.describe() )
                    );

                }

            }

            Value oldValue = importResult.set(fieldName, mappedValue);
            if ( oldValue != null ) {

                saveRequired = true;

                // Logged in the full pass only, showing the old value and the value read back from
                // the result after setting.
                if ( log != null && !identifyingKeysOnly ) {
                    ImportLogging.log( log, entity, Log.INFO,
                            new LocalizedString( "Importing",
                                    "Set $0: $1 > $2",
                                    fieldName,
                                    oldValue,
                                    "" + importResult.get( fieldName ) ),
                            "menu_action_12.gif", ImportMessageTag.SET_VALUE
                    );
                }

            }

        }

        return saveRequired;

    }




    private ImportResult createImportResult(
            ImportConfig config,
            Log log,
            String entity
    ) {
        return new DocumentImportResult(
                application,
                config.getDocumentType(),
                log, entity, config
        );
    }




    public static Importer getInstance(Application application ) {
        // Returns whichever Importer the application has registered, not necessarily an
        // ImporterImpl.
        return application.getComponentOfType( Importer.class );
    }

}
