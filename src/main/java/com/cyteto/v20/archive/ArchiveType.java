package com.cyteto.v20.archive;

/**
 * How an archive keeps the documents deleted into it. The names are offered as the server
 * collection "ArchiveType" (see CommonEnums) for the Type field of an ArchiveConfig document.
 */
public enum ArchiveType {

   /**
    * Every deleted document is stored as an AtticDocument (an XML file) in the archive's
    * directory, from where it can be searched, copied and recreated.
    */
   XML,

   /**
    * Documents are not deleted but only flagged; the archive's name is the action caption of the
    * flag (see FlagType and DeleteFlagType).
    */
   FLAG

}
