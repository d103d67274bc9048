/*
 * Wraps a fixed document list as preview data; the datastore name and type come from the first
 * document, or are null for an empty list. Because createsView is false, Migration.preview runs a
 * report over the list instead of calling createView.
 */
package com.cyteto.v20.report.designer;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;

/**
 * Just keeps the specified data.
 */
public class SimplePreviewData
implements PreviewData {

  private DocumentList list;

  public SimplePreviewData( DocumentList list ) {

    this.list = list;
  }



  @Override
  public String getDatastoreName() {

    if( list.size() > 0 ) {

      return list.get( 0 ).getDatastoreName();

    } else {

      return null;
    }
  }



  @Override
  public String getDocumentType() {

    if( list.size() > 0 ) {

      return list.get( 0 ).getDocumentType();

    } else {

      return null;
    }
  }



  @Override
  public DocumentList createData() {

    return list;
  }



  @Override
  public boolean createsView() {

    // Returning false keeps the empty createView out of the preview path.
    return false;
  }



  @Override
  public void createView( OutputFormat previewFormat,
      View reportDesigner,
      ReportDefinition reportDefinition,
      Document reportDefinitionDocument ) {


    // Not implemented
  }
}
