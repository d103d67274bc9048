package com.cyteto.v20.gui.list;

/**
 * Creates the new documents of a list, e.g. for the "New" action of a collection field. The
 * subclasses know the document type and how the new document is linked back.
 */
public class NewDocumentCreator {

}
