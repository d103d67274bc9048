/*
 * Serves configuration documents through an XML datastore registered as an application component
 * under the name Config. It also offers static helpers that read config XML files straight from
 * the config directory without a running datastore. Instance methods build a DocumentLink from a
 * document type and a name and load it through the inherited datastore. The static readers, has
 * and findAll, resolve their paths on their own through Fullname and SaxXMLDatabase.
 */
package com.cyteto.v20.application.components;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.DatastoreConfigs;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.XMLDatastore;
import com.cyteto.v20.datastore.xml.SaxXMLDatabase;
import com.cyteto.v20.datastore.xml.XmlReader;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.profiler.ProfilerSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * 
 * Datastore container for configuration documents
 * 
 */
public class ConfigDatastore extends XMLDatastore
  implements ApplicationComponent {

  private static final long serialVersionUID = 1L;
  
  public static final String DATASTORE_NAME = "Config";
  
  
  
  /**
   * Settings come from the datastore config registered under DATASTORE_NAME, and a new
   * DocumentPoolConfig is used for the pool.
   */
  public ConfigDatastore( Application application ) {
    super( application, DatastoreConfigs.get( DATASTORE_NAME ), new DocumentPoolConfig() );
  }
  
  
  
  /**
   * Loads one config document through the inherited load, with access control turned off on the
   * link; any exception, including a missing document, yields null instead of propagating.
   */
  public Document getConfigDocument( String documentType, String name ) {
    DocumentLink documentLink = new DocumentLink( getName(), documentType, new Value( name ) );
    documentLink.setAccessControl( false );
    try {
      Document document = load( "0", documentLink ).getDocument();
      return document;
    }
    catch ( Exception ex ) {
      return null;
    }
  }
  
  
  
  public List<Document> getConfigDocuments( String documentType ) {
    List<Document> documents = new ArrayList<Document>();
    File folder = new File( Fullname.fullname( getConfig().getPath() ) );
    // Every file whose name starts with documentType is matched, and its name part is cut out with
    // J.after and J.beforeFirst before loading; a file that fails to load adds a null entry.
    for ( File file : folder.listFiles() ) {
      String name = file.getName();
      if ( name.startsWith( documentType ) ) {
        name = J.after( name, documentType + "_" );
        name = J.beforeFirst( name, "." );
        documents.add( getConfigDocument( documentType, name ) );
      }
    }
    return documents;
  }
  
  
  
  public void reload() {
    
  }
  

  
  /** 
   * 
   * Reads an xml file (typically a config file of application) and returns a
   * document instance. It does not require an existing datastore.
   * 
   * @param documentType
   * @param name
   */
  public static Document readConfigDocument( String documentType, String name )
    throws IOException, SAXException, ParserConfigurationException {
    // Same as the three-argument form, with no profiler session.
    return readConfigDocument( documentType, name, null );
  }
  
  
  
  /** 
   * 
   * Reads a document from the config directory.
   * 
   * @param documentType
   * @param name
   * @param globalProfiler
   */
  public static Document readConfigDocument( String documentType, String name,
    ProfilerSession globalProfiler )
    throws IOException, SAXException, ParserConfigurationException {

    File file = createFile( documentType, name );
    return XmlReader.read( file, "0", globalProfiler );
    
  }
  
  
  
  /**
   * Shared by the readers and has, so the existence check and the read always resolve the same
   * path: config/ plus SaxXMLDatabase's filename for the link plus .xml, made absolute by
   * Fullname.
   */
  private static File createFile( String documentType, String name ) {
    return new File( Fullname.fullname( "config/"
      + SaxXMLDatabase.createFilename(
        new DocumentLink( DATASTORE_NAME, documentType, new Value( name ) ) )
      + ".xml" ) );
  }
  
  
  
  public static ConfigDatastore getInstance( Application application ) {
    return application.getComponentOfType( ConfigDatastore.class );
  }
  
  
  
  /**
   * Checks whether a document config file exists.
   * @param documentType
   * @param name
   * @return true, if the config document exists.
   */
  public static boolean has( String documentType, String name ) {
    return createFile( documentType, name ).exists();
  }
  
  
  /**
   * Lists the files in the config directory that a Query selects for documentType, and returns
   * what J.after and J.before leave of each name, given the prefix documentType_ and the suffix
   * .xml.
   */
  public static Collection<String> findAll( String documentType ) {

    String start = documentType + "_";
    String ending = ".xml";
    
    List<String> result = new ArrayList<String>();
    
    for ( File file : SaxXMLDatabase.listFiles(
        new File( Fullname.fullname( "config" ) ),
        Query.create( false, documentType ) ) ) {

      String name = file.getName();
      name = J.after( name, start );
      name = J.before( name, ending );

      result.add( name );
      
    }
    
    return result;

  }
  
}
