package com.cyteto.v20.datastore.xml;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.profiler.ProfilerSession;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Reads one document from an XML file in the format that XmlWriter writes, using SaxCallback.
 */
public class XmlReader {


   private XmlReader() {
   }


   /**
    * The document gets the given client id; it has no application, template or datastore yet.
    */
   public static Document read( File file, String clientId )
      throws IOException, SAXException, ParserConfigurationException {

      SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
      SaxCallback callback = new SaxCallback( clientId );
      parser.parse( file, callback );
      Document document = callback.getDocument();
      if( document == null ) {
         throw new SAXException( "No document found in " + file.getAbsolutePath() );
      }
      return document;

   }


   /**
    * Reads the file for the given profiler session. Reading a single file records no profile point
    * of its own, so the session only identifies the caller.
    */
   public static Document read( File file, String clientId, ProfilerSession profilerSession )
      throws IOException, SAXException, ParserConfigurationException {

      return read( file, clientId );

   }


}
