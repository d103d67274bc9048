/*
 * Defines flag kinds, each holding one character and an action caption, with lookups by caption,
 * by a constant name contained in an entry, and by a string's first character.
 */
package com.cyteto.v20.document.flag;

import com.cyteto.v20.J;

public enum FlagType {
      
   ARCHIVE( 'A', "MarkAsArchived" ),
   REMOVE( 'R', "MarkAsRemoved" ),
   NOFLAG( ' ', "Remove flag" );

   private char c;
   private String actionCaption;
   
   FlagType( char c, String actionCaption ) {
      this.c = c;
      this.actionCaption = actionCaption;
   }
   
   @Override
   public String toString() {
      return name() + "(" + c + ")";
   }
   
   public char getChar() {
      return c;
   }
   
   public String getActionCaption() {
      return actionCaption;
   }
      
   public static FlagType findByActionCaption( String actionCaption ) {
      for ( FlagType flag : values() )
         if ( J.equal( flag.actionCaption, actionCaption ) )
            return flag;
      return null;
   }
   
   /**
    * Returns the first constant in declaration order whose name occurs anywhere in entry, so a
    * null entry throws.
    */
   public static FlagType ofCollectionEntry( String entry ) {
      for ( FlagType type : FlagType.values() )
         if ( entry.contains( type.name() ) )
            return type;
      return null;
   }

   /**
    * When J.isNull accepts the string, NOFLAG is returned; otherwise only the first character is
    * compared, and no match yields null.
    */
   public static FlagType forChar( String characterString ) {
      if ( J.isNull( characterString ) ) {
         return FlagType.NOFLAG;
      }
      char c = characterString.charAt( 0 );
      for ( FlagType flag : values() )
         if ( flag.c == c )
            return flag;
      return null;
   }
   
}
