package com.cyteto.v20.document.flag;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.archive.DeleteProtocol;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;

/**
 *
 * Utility class to centrally manage different approaches for flagging a document.
 *
 */
public class Flags {


   public final static String BSM_FLAG = "BsmFlag";
   public final static String DELETE_FLAG = "DeleteFlag";


   /**
    * Defaults match an unset system property: delete flag on, BSM flag off. The two switches only
    * change together, so exactly one mode is active.
    */
   private static boolean useBsmFlag = false;
   private static boolean useDeleteFlag = true;


   public static boolean useBsmFlag() {
      return useBsmFlag;
   }


   public static boolean useDeleteFlag() {
      return useDeleteFlag;
   }


   /**
    * Reads the system property "bsm.archive.flagType", which defaults to DeleteFlag. Any value
    * other than DeleteFlag or BsmFlag leaves the current settings unchanged.
    */
   public static void reload() {
      String active = System.getProperty( "bsm.archive.flagType", DELETE_FLAG );
      if ( active.equals( DELETE_FLAG ) ) {
         useBsmFlag = false;
         useDeleteFlag = true;
      }
      else
      if ( active.equals( BSM_FLAG ) ) {
         useBsmFlag = true;
         useDeleteFlag = false;
      }
   }


   /**
    * The method tries to set the flag, either using the DeleteFlag (DF) field, if the delete flag is active and
    * a delete flag was passed, or else the BSM Flag (BF) field, if the BSM flag is active and a flag was passed.
    *
    * For DF, DeleteFlagType.DELETE stores a new timestamp string, DeleteFlagType.NOFLAG clears the field.
    * For BF, the character of the flag is stored.
    *
    * @param flag The flag to set in the BSM flag field
    * @param deleteFlag The delete flag to set in the DeleteFlag field
    * @return true, if the flag/delete flag was set; otherwise false.
    */
   public static boolean setFlag(
      Document doc,
      FlagType flag,
      DeleteFlagType deleteFlag ) throws DatastoreException, ApplicationException
   {
      // Only one mode is active at a time, so at most one branch can apply. If the document has no
      // DeleteFlag value, the delete branch is skipped and the method falls through to the BSM
      // check.
      if ( deleteFlag != null && useDeleteFlag() && doc.hasValue( DELETE_FLAG ) ) {
         // Stays empty for NOFLAG, which clears the field.
         String value = "";
         if ( deleteFlag == DeleteFlagType.DELETE ) {
            Application application = doc.getApplication();
            Transaction transaction = application.currentTransaction();
            value = transaction.createTimestampStringWithNumber();
         }
         doc.setValue( DELETE_FLAG, new Value( value ) );
         doc.saveQuietly();
         DeleteProtocol.logDelete( doc, deleteFlag.getArchive() );
         return true;
      }
      if ( flag != null && useBsmFlag() ) {
         // A null flag field means the document has no BsmFlag. Nothing is written and the method
         // returns false.
         String flagField = getFlagField( doc );
         if ( flagField != null ) {
            doc.set( flagField, "" + flag.getChar() );
            doc.saveQuietly();
            DeleteProtocol.logFlag( doc, flag );
            return true;
         }
      }
      return false;
   }


   public static String getFlagField( Document doc ) {
      if ( doc.has( BSM_FLAG ) ) {
         return BSM_FLAG;
      }
      else {
         return null;
      }
   }


   public static String getFlagField( DocumentTemplate dt ) {
      if ( dt.has( BSM_FLAG ) ) {
         return BSM_FLAG;
      }
      else {
         return null;
      }
   }


   /**
    * Returns null when the document has no BsmFlag field. FlagType.forChar can also return null
    * for an unknown character.
    */
   public static FlagType getFlag( Document doc ) {
      String flagField = getFlagField( doc );
      if ( flagField != null ) {
         return FlagType.forChar( doc.stringValue( flagField ) );
      }
      else {
         return null;
      }
   }


   /**
    * Parses the part before the first '-', so "123-4" gives 123. Returns -1 for a missing value,
    * an empty value or no '-'. A non-numeric prefix throws NumberFormatException.
    */
   public static long getDeleteTimestamp( Document doc ) {
      String value = getDeleteFlag( doc );
      if ( value == null || value.isEmpty() ) {
         return -1;
      }
      int index = value.indexOf( "-" );
      if ( index != -1 ) {
         value = value.substring( 0, index );
         return Long.parseLong( value );
      }
      return -1;
   }


   /**
    * Returns null when doc.hasValue reports no DeleteFlag value.
    */
   public static String getDeleteFlag( Document doc ) {
      if ( doc.hasValue( DELETE_FLAG ) )
         return doc.stringValue( DELETE_FLAG );
      else
         return null;
   }


}
