/*
 * Stores intro page templates as files in the client's data directory of the "Settings" datastore,
 * each named PREFIX + name + suffix. The older format is XStream XML (.xml2), written from an
 * IntroConfiguration plus user preferences through IntroConfigurationXml and read back into a
 * configuration. The newer format is JSON (.json) holding a list of Tab objects under the key
 * "tabs". getNames lists template names from the file names, keeping each name once and sorting
 * them for the application's locale. As a component, the class also supplies those names as a
 * ValueList, including JSON templates when gui5 is on.
 */
package com.cyteto.v20.intro.templates;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.ajax.json.JSONParser;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.datastore.CollectionFactory;
import com.cyteto.v20.datastore.XMLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.intro.Tab;
import com.cyteto.v20.intro.base.IntroConfiguration;
import com.cyteto.v20.pojo.Pojos;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.xml.XStreamFile;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class IntroTemplates implements ApplicationComponent, CollectionFactory {


   // *************************************************************************
   // **** CONSTANTS **********************************************************
   // *************************************************************************

   protected static final String PREFIX = "IntroTemplate_";
   /**
    * Suffix of templates in the XStream XML format.
    */
   protected static final String SUFFIX = ".xml2";
   /**
    * Suffix of templates in the JSON tab format.
    */
   protected static final String NEW_SUFFIX = ".json";


   // *************************************************************************
   // **** MEMBERS ************************************************************
   // *************************************************************************

   private Application application;


   // *************************************************************************
   // **** STATIC METHODS *****************************************************
   // *************************************************************************

   public static Collection<String> getNames( Application application ) {
      // Lists only .xml2 templates.
      return getNames( application, false );
   }

   /**
    * Accepts a file name only when it starts with PREFIX and ends with SUFFIX, or also with
    * NEW_SUFFIX when includeNewFormat is set.
    */
   private static class TemplateFilter implements FilenameFilter {

      private boolean includeNewFormat;

      public TemplateFilter( boolean includeNewFormat ) {
         this.includeNewFormat = includeNewFormat;
      }

      @Override
      public boolean accept( File dir, String name ) {
         // For example, "IntroTemplate_Home.json" passes only when includeNewFormat is true, and
         // "Home.xml2" never passes because it lacks the prefix.
         if ( name.startsWith( PREFIX ) && ( name.endsWith( SUFFIX ) || ( includeNewFormat && name.endsWith( NEW_SUFFIX ) ) ) ){ // checks ending
            return true;
         } else {
            return false;
         }
      }

   }

   public static Collection<String> getNames( Application application, boolean includeNewFormat ) {
      List<String> names = new ArrayList<>();

      File dir = getDir( application );

      // A missing data directory, or a path that is not a directory, yields an empty list.
      if ( dir.exists() && dir.isDirectory() ) {
         String[] files = dir.list( new TemplateFilter(includeNewFormat) );
         for ( String name : files ) {
            name = J.after( name, PREFIX );
            if ( name.endsWith( SUFFIX ) ) name = J.before( name, SUFFIX );
            if ( name.endsWith( NEW_SUFFIX ) ) name = J.before( name, NEW_SUFFIX );
            // Equal names are added once, so a template stored in both formats appears a single
            // time.
            if ( ! names.contains( name ) ) {
               names.add( name );
            }
         }
      }

      // A locale collator orders names by the user's language rules rather than by raw character
      // codes.
      Collections.sort( names, Collator.getInstance( application.getLocale() ) );

      return names;
   }

   private static File getDir( Application application ) {
      // The cast requires the "Settings" datastore to be an XMLDatastore, and the directory is per
      // client id, so each client sees only its own templates.
      XMLDatastore settings = (XMLDatastore) application.getDatastore( "Settings" );
      File dir = settings.getDataDir( application.getClientId() );
      return dir;
   }

   public static void save(
      Application application,
      UserPreferences userPref,
      IntroConfiguration config,
      String name
   ) throws IOException {
      // Always writes the older XML format, overwriting any existing file of that name.
      XStreamFile xFile = getXFile( application, name );
      IntroConfigurationXml introConfigXml = new IntroConfigurationXml( config, userPref );
      xFile.toXml( introConfigXml );
   }

   public static IntroConfiguration load(
      Application application,
      String name
   ) throws IOException {
      XStreamFile xFile = getXFile( application, name );
      // Reading yields the XML form, which is turned into a configuration using the application's
      // current UserPreferences component rather than the saved ones.
      IntroConfigurationXml introConfigXml = ((IntroConfigurationXml) xFile.fromXml());
      UserPreferences userPreferences = application.getComponentOfType( UserPreferences.class );
      return introConfigXml.createConfig( application, userPreferences );
   }

   /**
    * Registers the annotations of the three XML classes on the file's XStream before returning it,
    * so toXml and fromXml map the same element names. Callers must use this method rather than a
    * bare XStreamFile.
    */
   public static XStreamFile getXFile( Application application, String name ) throws FileNotFoundException {
      File file = getFile( application, name );
      XStreamFile xFile = new XStreamFile( file );
      XStream parser = xFile.getXStream();
      parser.processAnnotations( IntroConfigurationXml.class );
      parser.processAnnotations( PortletTabConfigXml.class );
      parser.processAnnotations( PortletConfigXml.class );
      return xFile;
   }

   private static File getFile( Application application, String name ) {
      // For example, name "Home" maps to IntroTemplate_Home.xml2 in the client's data directory.
      return new File( getDir( application ), PREFIX + name + SUFFIX );
   }

   private static File getNewFile( Application application, String name ) {
      return new File( getDir( application ), PREFIX + name + NEW_SUFFIX );
   }


   // *************************************************************************
   // **** CONSTRUCTORS *******************************************************
   // *************************************************************************

   public IntroTemplates( Application application ) {
      this.application = application;
   }


   // *************************************************************************
   // **** GETTERS & SETTERS **************************************************
   // *************************************************************************

   public IntroTemplates getInstance( Application application ) {
      // Ignores this instance and returns whichever IntroTemplates component is registered on the
      // given application.
      return application.getComponentOfType( IntroTemplates.class );
   }

   // *************************************************************************
   // **** METHODS ************************************************************
   // *************************************************************************

   @Override
   public ValueList createCollection(
      Application application,
      Document context,
      View view
   ) {
      ValueList collection = new ValueList();
      // Uses the application passed to the constructor, not the parameter, and lists JSON
      // templates too when gui5 is true.
      for ( String name : getNames( this.application, this.application.gui5() ) ) {
         collection.add( name );
      }
      return collection;
   }

   @Override
   public Lifetime getLifetime() {
      return Lifetime.Transaction;
   }

   /**
    * Deletes only the .xml2 file, and a missing file is a no-op.
    */
   public static void delete( Application application, String name ) {
      File file = getFile( application, name );
      if ( file.exists() ) {
         file.delete();
      }
   }

   /**
    * JSON counterpart of delete, also a no-op when the file is absent.
    */
   public static void deleteNew( Application application, String name ) {
      File file = getNewFile( application, name );
      if ( file.exists() ) {
         file.delete();
      }
   }

   /**
    * Writes {"tabs": [...]} indented by two spaces, replacing any existing file, and rethrows a
    * JSONException as an unchecked RuntimeException.
    */
   public static void saveNew( Application application, List<Tab> tabs, String name ) throws IOException {
      try {
         File file = getNewFile( application, name );

         JSONEntity json = Pojos.createJson( tabs );
         JSONObject tabsJson = new JSONObject();
         tabsJson.put( "tabs", json );

         FileWriter out = new FileWriter( file );
         out.write( tabsJson.toString( 2 ) );
         out.close();
      } catch ( JSONException ex ) {
         throw new RuntimeException( ex );
      }


   }

   /**
    * Target object for Pojos.readJson, and its public field tabs matches the "tabs" key that
    * saveNew writes.
    */
   public static class LoadObject {
      public List<Tab> tabs = new ArrayList<>();
   }

   /**
    * Reverses saveNew by reading the whole .json file, parsing it and filling a fresh LoadObject.
    * A template saved without tabs yields an empty list from the field initializer.
    */
   public static List<Tab> loadNew( Application application, String name ) throws IOException, JSONException, SecurityException, IllegalArgumentException, UnsupportedValueTypeException, NoSuchFieldException, IllegalAccessException, InstantiationException, InvocationTargetException {
      File newFile = getNewFile( application, name );
      String source = FileUtils.readFile( newFile ).toString();
      JSONObject json = JSONParser.parse( source );

      LoadObject loadObject = new LoadObject();
      Pojos.readJson( json, loadObject, null );

      return loadObject.tabs;
   }

   public static boolean templateExists( Application application, String name, boolean newTemplate ) {
      // newTemplate selects the .json file, otherwise the .xml2 file.
      File file = newTemplate? getNewFile( application, name ) : getFile( application, name );
      return file.exists();
   }
}
