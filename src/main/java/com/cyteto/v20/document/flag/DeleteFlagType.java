/*
 * Pairs each delete-flag state with a string code and finds a constant from its code by scanning
 * the constants in declaration order.
 */
package com.cyteto.v20.document.flag;

import com.cyteto.v20.J;

public enum DeleteFlagType {

   DELETE( "SetDeleteFlag" ),
   NOFLAG( "RemoveDeleteFlag" );
   
   private String archive;
   
   DeleteFlagType( String archive ) {
      this.archive = archive;
   }
   
   public String getArchive() {
      return archive;
   }
   
   public static DeleteFlagType getByArchive( String archive ) {
      for ( DeleteFlagType flag : values() )
         if ( J.equal( flag.archive, archive ) )
            return flag;
      // No constant's code matched the argument, so callers get null.
      return null;
   }
   
}
