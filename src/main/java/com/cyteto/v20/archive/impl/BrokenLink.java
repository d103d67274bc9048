package com.cyteto.v20.archive.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

/**
 * A link in an archived document whose target neither exists any more nor is recreated together
 * with it. Recreating removes such links.
 */
public class BrokenLink {

   private final Document archiveDocument;
   private final String fieldName;
   private final DocumentLink link;


   public BrokenLink( Document archiveDocument, String fieldName, DocumentLink link ) {
      this.archiveDocument = archiveDocument;
      this.fieldName = fieldName;
      this.link = link;
   }


   /**
    * The AtticDocument that holds the link.
    */
   public Document getArchiveDocument() {
      return archiveDocument;
   }


   public String getFieldName() {
      return fieldName;
   }


   public DocumentLink getLink() {
      return link;
   }

}
