package com.cyteto.v20.application.installation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The file "installation.properties" in the working directory, written when the system is
 * installed. It holds the installed software version under the key "version".
 */
public class InstallationProperties {


  public static final String FILE_NAME = "installation.properties";


  private File file;
  private Properties properties;



  public InstallationProperties( File workingDir ) {
    this.file = new File( workingDir, FILE_NAME );
    if ( file.isFile() ) {
      Properties loaded = new Properties();
      try ( InputStream in = new FileInputStream( file ) ) {
        loaded.load( in );
        properties = loaded;
      } catch ( IOException ex ) {
        // unreadable: isValid() reports it
      }
    }
  }



  public boolean exists() {
    return file.isFile();
  }



  /**
   * Valid means readable and with a software version.
   */
  public boolean isValid() {
    return properties != null && getBsmVersion() != null;
  }



  public String getBsmVersion() {
    return properties == null ? null : properties.getProperty( "version" );
  }

}
