/*
 * Loads layered configuration files into JVM system properties and repeats the load whenever
 * ReloadManager calls reload. The sequence is: unpack the default file from the classpath if it is
 * absent, read it, then overlay config/bsm.properties and then config/bsm.developer.properties.
 * Each overlay is copied into System properties, and three alias properties are set at the end.
 * The static getters read System properties only, so a value is visible through them once a load
 * has pushed it there or the JVM already had it.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.BSM;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class BsmProperties implements ReloadHook {

  public BsmProperties() {
    // Registering before the first load means every later reload re-runs the same full sequence.
    ReloadManager.register( this );
    reload();
  }


  @Override
  public void reload() {
    Logger logger = BSM.getLogger();
    File bsmDefaultPropertiesFile = new File( Fullname.fullname( "config/bsm.default.properties" ) );
    if ( !bsmDefaultPropertiesFile.exists() ){
      InputStream in = BsmProperties.class.getResourceAsStream( "/bsm.default.properties" );
      // If the classpath copy is also missing, only a fatal log is written. The exists check below
      // then fails, and the defaults stay empty.
      if ( in == null ) {
        logger.fatal( "No bsm.default.properties found in classpath" );
      }
      else {
        try {
          logger.info( "--------------------------------------------------------------" );
          logger.info( "-- UNPACKING: " + bsmDefaultPropertiesFile.getName() );
          OutputStream out = new FileOutputStream( bsmDefaultPropertiesFile );
          FileUtils.pipe( in, out );
          in.close();
          out.close();
          logger.info( "--------------------------------------------------------------" );
        }
        catch ( Exception ex ) {
          logger.fatal( "Error unpacking file bsm.default.properties from bsm jar file", ex );
        }
      }
    }
    // Stays empty if the default file is missing or cannot be read; the overlays below then start
    // from nothing.
    Properties bsmDefaultProperties =  new Properties();
    if ( bsmDefaultPropertiesFile.exists() ){
      try {
        logger.info( "--------------------------------------------------------------" );
        logger.info( "-- LOADING: " + bsmDefaultPropertiesFile.getName() );
        bsmDefaultProperties.load( new FileReader( bsmDefaultPropertiesFile ) );
        logger.info( "--------------------------------------------------------------" );
      }
      catch ( Exception ex ) {
        logger.fatal( "Error loading " + bsmDefaultPropertiesFile, ex );
      }
    }


    File bsmPropertiesFile = new File( Fullname.fullname( "config/bsm.properties" ) );
    if ( bsmPropertiesFile.exists() ){
      Properties bsmProperties =  new Properties();
      // Defaults are copied in as real entries first, so keys from the file override them and the
      // merged set, defaults included, reaches System properties.
      bsmProperties.putAll( bsmDefaultProperties );
      try {
        logger.info( "--------------------------------------------------------------" );
        logger.info( "-- LOADING: " + bsmPropertiesFile.getName() );
        bsmProperties.load( new FileReader( bsmPropertiesFile ) );
        // Same-named system properties are overwritten; system properties absent from the files
        // are kept.
        System.getProperties().putAll( bsmProperties );
        logger.info( "--------------------------------------------------------------" );
      }
      catch ( Exception ex ) {
        logger.fatal( "Error loading " + bsmPropertiesFile, ex );
      }
    }


    File bsmDeveloperPropertiesFile = new File( Fullname.fullname( "config/bsm.developer.properties" ) );
    if ( bsmDeveloperPropertiesFile.exists() ){
      // Here the defaults are only lookup fallbacks, not entries, so the putAll below copies just
      // the keys read from the developer file.
      Properties bsmProperties =  new Properties( bsmDefaultProperties );
      try {
        logger.info( "--------------------------------------------------------------" );
        logger.info( "-- LOADING: " + bsmDeveloperPropertiesFile.getName() );
        bsmProperties.load( new FileReader( bsmDeveloperPropertiesFile ) );
        // This runs after bsm.properties, so developer keys win over it.
        System.getProperties().putAll( bsmProperties );
        logger.info( "--------------------------------------------------------------" );
      }
      catch ( Exception ex ) {
        logger.fatal( "Error loading " + bsmDeveloperPropertiesFile, ex );
      }
    }


    // These are set unconditionally after all files, overriding any same-named keys the files
    // supplied.
    System.setProperty( "ImageAlias", "images/" );
    System.setProperty( "ResourcesAlias", "resources/" );
    System.setProperty( "DocAlias", "doc/" );
  }


  @Override

	public String getUniqueId() {
    return getClass().getSimpleName();
  }


  // sorts before every other reload hook
  @Override
  public int compareTo( ReloadHook o ) {
    // Returns MIN_VALUE for every argument, including this object itself.
    return Integer.MIN_VALUE;
  }


	/**
	 * @param key -
	 * @return the value according to the given key, or null if there is no such value
	 */
	public static String get( String key ) {
    return System.getProperties().getProperty( key );
  }


  /**
   * @param key -
   * @param defaultValue -
   * @return the value according to the given key, or defaultValue if there is no such value
   */
  public static String get( String key, String defaultValue ) {
    return System.getProperties().getProperty( key, defaultValue );
  }


  /**
   * @param key -
   * @return the interpreted boolean value according to the given key
   */
  public static boolean getBoolean( String key ) {
    // Conversion is delegated to Value.toBoolean, including for a key that is absent.
    return Value.toBoolean( get( key ) );
  }


  /**
   * @param key -
   * @param defaultValue -
   * @return the interpreted boolean value according to the given key, or defaultValue if there is no such value
   */
  public static boolean getBoolean( String key, boolean defaultValue ) {
    // The default is turned into the text "true" or "false", so a missing key goes through the
    // same conversion as a configured one.
    String def = defaultValue ? "true" : "false";
    return Value.toBoolean( get( key, def ) );
  }
}
