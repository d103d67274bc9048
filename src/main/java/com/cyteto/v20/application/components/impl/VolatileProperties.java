/*
 * Process-wide singleton giving string and boolean lookups from config/volatile.properties, a file
 * that can change while the server runs. On creation, a missing file is first copied from the
 * same-named classpath resource. The file is then read into an in-memory cache. Every get compares
 * the file's modification time with the time of the last read and re-reads the file when it is
 * newer. A re-read merges entries into the cache and never clears it, so a key deleted from the
 * file keeps its last value until restart.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;

public final class VolatileProperties {

  private static final String FILE_NAME = "volatile.properties";
  private static final String FILE_LOCATION = "config/" + FILE_NAME;

  private final File location;
  private final Properties cache = new Properties();
  private long timestamp;


  /**
   * Holder idiom: INSTANCE is built when getInstance first touches HOLDER, and class
   * initialisation makes that creation happen exactly once even with concurrent callers.
   */
  private static final class HOLDER {
    static final VolatileProperties INSTANCE = new VolatileProperties();
  }

  public static VolatileProperties getInstance() {
    return HOLDER.INSTANCE;
  }

  private VolatileProperties() {
    location = new File( Fullname.fullname( FILE_LOCATION ) );

    initialize();
  }

  private void initialize() {
    if( !location.exists() ) {
      Logger logger = BSM.getLogger();

      // Both streams are closed automatically. An IOException, including the missing-resource
      // case, is logged as fatal and initialisation continues with the read below.
      try (
        InputStream is = VolatileProperties.class.getResourceAsStream( "/" + FILE_NAME );
        OutputStream os = new FileOutputStream( location )
      ) {
        if( is == null ) {
          throw new FileNotFoundException( FILE_NAME + " not found in classpath." );
        }

        FileUtils.pipe( is, os );

      } catch( IOException ex ) {
        logger.fatal( ex );
      }
    }

    // timestamp starts at 0, so the first call reads any existing file.
    if( shouldReload() ) {
      timestamp = location.lastModified();

      try (
        Reader reader = new FileReader( location )
      ) {
        Properties properties = new Properties();
        properties.load( new BufferedReader( reader ) );

        // Copies entry by entry into the existing cache instead of replacing it, so keys from
        // earlier reads survive.
        for( Map.Entry<Object, Object> entry : properties.entrySet() ) {
          cache.put( entry.getKey(), entry.getValue() );
        }

      } catch( IOException ex ) {
        BsmLogger.log( ex );
      }
    }
  }

  private boolean shouldReload() {
    boolean reload;

    // A missing file always counts as changed, so every lookup then retries initialize, including
    // the copy from the classpath.
    if( location.exists() ) {
      reload = location.lastModified() > timestamp;
    } else {
      reload = true;
    }

    return reload;
  }

  public String get( String property ) {
    return get( property, null );
  }

  public String get( String property, String def ) {
    // Each lookup costs a file modification-time check, and it re-reads the file only when that
    // check reports a change.
    if( shouldReload() ) {
      initialize();
    }
    return cache.getProperty( property, def );
  }

  public boolean getBoolean( String property ) {
    return getBoolean( property, false );
  }

  public boolean getBoolean( String property, boolean def ) {
    // The default is passed through as its string form, so a missing key yields def after the same
    // Value.toBoolean conversion as a stored value.
    String value = get( property, Boolean.toString( def ) );
    return Value.toBoolean( value );
  }

}
