/*
 * Builds the column configuration for an import from a report definition stored in a document.
 * load reloads that document and parses the report against the given template. It then adds one
 * ReportBasedColumnConfig for each visible, imported report column. reload runs load again and
 * shows any error in the application instead of throwing. The constructor takes the target
 * document type from the report's "DocumentType" entry when it has one, and calls load.
 */
package com.cyteto.v20.importing.report;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.DocumentLinkFormatPool;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.NoSuchPathException;
import com.cyteto.v20.document.template.SessionTemplates;
import com.cyteto.v20.importing.base.BasicImportConfig;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.poi.XlsUtils;

public class ReportBasedImportConfig extends BasicImportConfig {

  private Document reportDocument;
  private DocumentTemplate documentTemplate;

  public ReportBasedImportConfig( Document reportDocument, DocumentTemplate documentTemplate )
      throws NoSuchPathException,
             ParseException,
             DatastoreException {
    super( reportDocument.has( "DocumentType" ) ? reportDocument.stringValue( "DocumentType" ) : null );
    this.reportDocument = reportDocument;
    this.documentTemplate = documentTemplate;
    load();
  }

  public void load() throws ParseException, NoSuchPathException, DatastoreException {
    reportDocument.reload();
    // Clearing first keeps a reload from adding a second set of column configs.
    clear();
    Application application = reportDocument.getApplication();
    ReportDefinition reportDefinition = new ReportDefinition( reportDocument );
    reportDefinition.setTemplate( documentTemplate );
    reportDefinition.parseAll( reportDocument.getApplication(),
                               SessionTemplates.getInstance( reportDocument.getApplication() ) );
    DocumentTemplate template = reportDefinition.getTemplate();
    // Counts every report column, hidden or not imported alike, so by default the third report
    // column reads source index 2.
    int targetColumn = 0;
    for ( ReportColumn reportColumn : reportDefinition ) {
      DocumentTemplate targetTemplate
          = reportColumn.getTargetTemplate( template, reportDefinition.getInternational(), application );
      int index = reportColumn.getTargetIndex( template, reportDefinition.getInternational(), application );
      String fieldName = targetTemplate.getName( index );
      if ( reportColumn.isVisible() ) {
        if ( reportColumn.isImported() ) {
          int dataIndex = targetColumn;
          if ( J.notEmpty( reportColumn.getImportColumn() ) ) {
            // import column is either an Excel column letter or a plain number
            try {
              // When getXlsColumnIndex throws, the text is read as a plain integer instead.
              dataIndex = XlsUtils.getXlsColumnIndex( reportColumn.getImportColumn() );
            } catch ( Exception ex ) {
              dataIndex = Value.toInt( reportColumn.getImportColumn() );
            }
          }
          // Each column config gets its own pool, bound to the current datastore.
          DocumentLinkFormatPool documentLinkFormatPool = new DocumentLinkFormatPool( application.getCurrentDatastore(),
                                                                                      application );
          addColumnConfig( new ReportBasedColumnConfig( reportDefinition,
                                                        fieldName,
                                                        dataIndex,
                                                        targetTemplate,
                                                        reportColumn,
                                                        this,
                                                        documentLinkFormatPool ) );
        }
      }
      // Incremented outside both checks so positions stay aligned with the report's columns.
      targetColumn++;
    }
  }

  @Override
  public void reload() {
    try {
      load();
    } catch ( Exception ex ) {
      reportDocument.getApplication().show( ex );
    }
  }
}
