package com.cyteto.v20.datastore.xml;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Writes one document as XML in the format that SaxCallback reads: the document type is the root
 * element, its properties and access rights are root attributes; each field is an element with
 * the attributes Type, IsKey, IsPersistent and its properties; collection entries are "Entry"
 * elements with a Type attribute. SaxCallback decodes the text of values once more after the
 * parser, so text is written encoded twice.
 */
public class XmlWriter {


   /**
    * Attributes that the writer sets itself; properties of the same names are not written again.
    */
   private static final Set<String> ROOT_ATTRIBUTES = new HashSet<String>(
      Arrays.asList( "UseAccessRights", "AccessRights", "GeneralAccessRights", "CreateAccessRights" ) );

   private static final Set<String> FIELD_ATTRIBUTES = new HashSet<String>(
      Arrays.asList( "Type", "IsKey", "IsPersistent", "___cap" ) );


   private Document document;


   public XmlWriter( Document document ) {
      this.document = document;
   }


   /**
    * Writes the document to the file in UTF-8.
    *
    * @param pretty puts each field on its own, indented line.
    */
   public void write( File file, boolean pretty ) throws IOException {
      write( new OutputStreamWriter( new FileOutputStream( file ), StandardCharsets.UTF_8 ), pretty );
   }


   /**
    * Writes the document and closes the writer.
    *
    * @param pretty puts each field on its own, indented line.
    */
   public void write( Writer writer, boolean pretty ) throws IOException {

      try {
         String encoding = writer instanceof OutputStreamWriter
            ? ( (OutputStreamWriter) writer ).getEncoding()
            : null;
         String newLine = pretty ? "\n" : "";
         String indent = pretty ? "  " : "";

         StringBuilder out = new StringBuilder();
         out.append( "<?xml version=\"1.0\"" );
         if( encoding != null ) {
            out.append( " encoding=\"" ).append( StandardCharsets.UTF_8.name().equals( encoding ) || "UTF8".equals( encoding ) ? "UTF-8" : encoding ).append( "\"" );
         }
         out.append( "?>" ).append( newLine );

         out.append( '<' ).append( document.getType() );
         if( document.getUseAccessRights() ) {
            attribute( out, "UseAccessRights", "1" );
            if( document.getAccessRights() != null ) {
               attribute( out, "AccessRights", document.getAccessRights().format() );
            }
         }
         if( document.getGeneralAccessRights() != null ) {
            attribute( out, "GeneralAccessRights", document.getGeneralAccessRights().format() );
         }
         if( document.getCreateAccessRights() != null ) {
            attribute( out, "CreateAccessRights", document.getCreateAccessRights().format() );
         }
         writeProperties( out, document.getProperties(), ROOT_ATTRIBUTES );
         out.append( '>' ).append( newLine );

         for( int i = 0; i < document.size(); i++ ) {
            String name = document.getName( i );
            Value value = document.getValue( i );
            byte type = value.getType();
            out.append( indent ).append( '<' ).append( name );
            attribute( out, "Type", Value.typeName( type ) );
            if( document.isKey( i ) ) {
               attribute( out, "IsKey", "1" );
            }
            if( ! document.isPersistent( i ) ) {
               attribute( out, "IsPersistent", "0" );
            }
            writeProperties( out, document.getProperties( i ), FIELD_ATTRIBUTES );
            out.append( '>' );
            if( type == 7 ) {
               ValueList collection = value.collectionValue();
               if( collection != null ) {
                  out.append( newLine );
                  for( int j = 0; j < collection.size(); j++ ) {
                     Value entry = collection.get( j );
                     out.append( indent ).append( indent ).append( "<Entry" );
                     attribute( out, "Type", Value.typeName( entry.getType() ) );
                     out.append( '>' ).append( text( entry ) ).append( "</Entry>" ).append( newLine );
                  }
                  out.append( indent );
               }
            }
            else {
               out.append( text( value ) );
            }
            out.append( "</" ).append( name ).append( '>' ).append( newLine );
         }

         out.append( "</" ).append( document.getType() ).append( '>' ).append( newLine );
         writer.write( out.toString() );
         writer.flush();
      }
      finally {
         writer.close();
      }

   }


   private static void writeProperties( StringBuilder out, Map<String, Value> properties, Set<String> skip ) {
      if( properties == null ) {
         return;
      }
      for( Map.Entry<String, Value> property : properties.entrySet() ) {
         if( skip.contains( property.getKey() ) || property.getValue() == null ) {
            continue;
         }
         String text = property.getValue().stringValue();
         if( text != null ) {
            attribute( out, property.getKey(), text );
         }
      }
   }


   private static void attribute( StringBuilder out, String name, String value ) {
      out.append( ' ' ).append( name ).append( "=\"" )
         .append( StringUtils.encodeXML( value, null, true, false ) ).append( '"' );
   }


   private static String text( Value value ) {
      String text = value.isNull() ? null : value.stringValue();
      if( text == null ) {
         return "";
      }
      return StringUtils.encodeXML( StringUtils.encodeXML( text, null, false, false ), null, false, false );
   }


}
