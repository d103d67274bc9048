package com.cyteto.v20.gui.layouts.workqueue;

import com.cyteto.v20.document.Document;

/**
 * One level of a work queue: the type of its documents, the list field of the level above that
 * holds them, and the document whose properties lay out a selected document.
 */
public class WorkQueueLevel {

  private final String documentType;
  private final String listField;
  private final Document layout;


  /**
   * @param listField the list field, in the document selected on the level above, whose entries
   *                  fill this level; not used on the top level
   * @param layout    the layout definition; null to lay out a document by its own properties
   */
  public WorkQueueLevel( String documentType, String listField, Document layout ) {
    this.documentType = documentType;
    this.listField = listField;
    this.layout = layout;
  }


  public String getDocumentType() {
    return documentType;
  }


  public String getListField() {
    return listField;
  }


  public Document getLayout() {
    return layout;
  }

}
