/*
 * Server component that exposes the JVM system properties after merging two configuration
 * documents into them. The field points at the JVM-wide Properties object itself, so every merge
 * also changes what System.getProperty returns for the whole process. Loading is lazy:
 * getProperties loads on first use, start forces that load, and reload or stop clear the field so
 * the next call reads the documents again. Each load re-applies the System/Default and then the
 * Visual/Default document and finally reloads the BsmVersion instance.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.CollectionUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.picocontainer.Startable;
import org.xml.sax.SAXException;

/**
 * Config and system properties.
 */
public class SystemProperties implements ServerComponent, Startable, Serializable {

  private static final long serialVersionUID = 1L ;


  /**
   * Null means not yet loaded or cleared by reload or stop. After a load it holds
   * System.getProperties(), not a copy.
   */
  private Properties properties ;

  public SystemProperties() {

  }

  public SystemProperties( Properties properties ) {
    this.properties = properties ;
  }

  /**
   * Loads on first call. Any Throwable from load is logged as fatal and swallowed. Because load
   * assigns the field before reading documents, a failure while reading still returns the system
   * properties, possibly only partly merged.
   */
  public Properties getProperties() {
    if( properties == null ) {
      try {
        load() ;
      } catch( Throwable ex ) {
        BsmLogger.logger.fatal( "Error reading system configuration", ex ) ;
      }
    }
    return properties ;
  }

  @Override
  public void reload() {
    // Only clears the field, so no file is read until the next getProperties call.
    this.properties = null ;
  }

  public void load() throws IOException, SAXException, ParserConfigurationException {
    this.properties = System.getProperties() ;

    // Visual/Default is applied after System/Default, so a key present in both ends up with the
    // Visual value.
    Document configDoc = ConfigDatastore.readConfigDocument( "System", "Default" ) ;
    registerProperties( configDoc ) ;

    configDoc = ConfigDatastore.readConfigDocument( "Visual", "Default" ) ;
    registerProperties( configDoc ) ;

    // Runs only after both documents have been merged, so the reloaded version instance sees the
    // final property values.
    BsmVersion.reloadInstance() ;
  }

  /**
   * For each entry except one named "name" (compared trimmed and case-insensitively), it first
   * removes old system properties under that name. It then collects the new values into a local
   * map, which is added in one putAll at the end. Keeping the new values local until the end stops
   * the removals of a later entry from deleting values just written for an earlier one. Example:
   * an entry "mail" of the structured kind removes every existing key starting with "mail." before
   * value2Map fills the map.
   */
  private void registerProperties( Document configDoc ) {
    Set<Object> keys = System.getProperties().keySet() ;
    Map<String, String> properties = new HashMap<String, String>()  ;
    for( int i = 0 ; i < configDoc.size() ; i++ ) {
      String name = configDoc.getName( i ) ;
      if( !name.trim().toLowerCase().equals( "name" ) ) {
        Value value = configDoc.getValue( i ) ;
        // structured value: drop all previously registered "name.*" entries
        if( value.getType() == 7 ) {
          Collection<String> entries = CollectionUtils.getEntriesStartingWith( keys, name + "." ) ;
          entries.forEach( System.getProperties()::remove ) ;
        } else {
          System.getProperties().remove( name ) ;
        }
        CollectionUtils.value2Map( name, configDoc.getValue( i ), properties, false ) ;
      }
    }
    System.getProperties().putAll( properties );

  }

  @Override
  public void start() {
    getProperties() ;
  }

  @Override
  public void stop() {
    this.properties = null ;
  }

  /**
   * Looks the instance up in the running server's component registry rather than creating one.
   */
  public static SystemProperties getInstance() {
    return Server.getServer().getComponentOfType( SystemProperties.class ) ;
  }


  /**
   * Cached on first read. Neither reload nor stop resets it, so later changes to the system
   * property are not picked up.
   */
  private Integer maxNumberOfCollectionEntriesInDisplayValue ;

  public int getMaxNumberOfCollectionEntriesInDisplayValue() {
    if( maxNumberOfCollectionEntriesInDisplayValue == null ) {
      // Falls back to "20" when the property is unset.
      maxNumberOfCollectionEntriesInDisplayValue = Value.toInt(
        System.getProperty( "bsm.gui.maxNumberOfCollectionEntriesInDisplayValue", "20" )
      ) ;
    }
    return maxNumberOfCollectionEntriesInDisplayValue ;
  }

}
