/*
 * Holds the product version constants and derives the version name from them, for example product
 * 6, mainRelease 4, release 8 and isNext giving "6.4.8n". It publishes that name and two library
 * version strings as system properties, both at class load when a Server exists and on each
 * construction. Several results are computed lazily and cached in static fields: the name, the
 * develop flag, the GUI level, jar timestamps read from every visible manifest, and the build
 * number read from git.info. reload clears only the develop flag and the GUI level. When
 * constructed with a SystemConfig, the constructor checks the web lib directory for the jar file
 * whose name matches the version and logs fatal warnings.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.J;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.picocontainer.Startable;

public class BsmVersion implements ServerComponent, Startable  {

	/**
	 * These constants form getName, so changing any of them also changes the jar name that
	 * checkJarFile expects.
	 */
	public final static int product = 6;
	public final static int mainRelease = 4;
	public final static int release = 8;
	public final static String branch = "";
	public final static boolean isNext = true;

	public final static String extVersion = "3.4.0";
	public final static String ext4Version = "4.2.0";

	private static Logger logger = null;

	/**
	 * Set by the constructor, even to null; when null, getSystemConfig later tries to fetch it
	 * from the Server.
	 */
	private static SystemConfig systemConfig = null;
	private static String name = null;
	private static GuiLevel systemGuiLevel = null;
	/**
	 * A null value means not yet computed; the GUI level above and the develop flag here are the
	 * only caches reload resets.
	 */
	private static Boolean develop = null;

	/**
	 * A null value triggers a manifest scan on the next timestamp request.
	 */
	private static Date bsmJarTimestamp = null;
	private static Map<String, Date> otherJarTimestamps = null;
	private static String jarTimestampText = null;




	private static String buildNumber = null;



	/**
	 * @param systemConfig -
	 */
	public BsmVersion( SystemConfig systemConfig ) {
		if ( systemConfig != null ) {
			// The jar check runs only when a config is given.
			checkJarFile( systemConfig );
		}
		BsmVersion.systemConfig = systemConfig;
    System.setProperty( "bsm.version", getName() );
    System.setProperty( "ext.version", getExtVersion() );
    System.setProperty( "ext4.version", getExt4Version() );
	}

	static {
		// Runs once per class load and publishes the properties only if a Server instance already
		// exists at that moment.
		if ( Server.getServer() != null ) {
      System.setProperty( "bsm.version", getName() );
      System.setProperty( "ext.version", getExtVersion() );
      System.setProperty( "ext4.version", getExt4Version() );
		}
	}


  public static String getExt4Version() {
		return ext4Version;
	}

	public static String getExtVersion() {
		return extVersion;
	}

	private void checkJarFile( SystemConfig systemConfig ) {
		File libDir = new File( Fullname.fullname( systemConfig.getWAPDir() + "/WEB-INF/lib/" ) );
		// For the constants above, the expected file is bsm-6.4.8n.jar in WEB-INF/lib under the
		// configured WAP directory.
		File jarFile = new File( libDir, "bsm-" + getName() + ".jar" );
		String[] files = FileUtils.dir(libDir.getAbsolutePath() + "/bsm-*.jar");
		if ( ! jarFile.exists() ) {
			getLogger().fatal( "Warning: " + jarFile.getAbsolutePath() + " is not available." );
			getLogger().fatal( "Maybe it has a different name:" );
			for (int i = 0; i < files.length; i++) {
				getLogger().fatal( (i + 1) + ": " + files[i] );
			}
		}
		// Checked independently of the expected jar, so several matches are reported even when the
		// expected one exists.
		if ( files.length > 1 ) {
			getLogger().fatal( "!!! There is more than one bsm-*.jar file. This is probably a configuration problem and may cause malfunction of the system !!!" );
		}
	}

	/**
	 * Creates the log4j logger named "bsm" on first use and keeps it in a static field.
	 */
	private Category getLogger() {
		if ( logger == null ) {
			logger = Logger.getLogger( "bsm" );
		}
		return logger;
	}

	public static int getProduct() {
		return product;
	}

	public static int getRelease() {
		// getRelease returns mainRelease, while getSubRelease returns release.
		return mainRelease;
	}

	public static int getSubRelease() {
		return release;
	}

	public static String getName() {
		// Built once and cached; the constants are final, so the cached text never needs
		// refreshing.
		if ( name == null ) {
			StringBuffer sb = new StringBuffer();
			sb.append( getProduct() );
			sb.append( "." );
			sb.append( getRelease() );
			sb.append( "." );
			sb.append( getSubRelease() );
			if ( isNext ) {
				sb.append( "n" );
			}
			name = sb.toString();
		}
		return name;
	}

	@Override
	public void reload() {
		reloadInstance();
	}

	public static void reloadInstance() {
		// Name, jar timestamps, timestamp text, build number and systemConfig are all kept across
		// reloads.
		systemGuiLevel = null;
		develop = null;
	}


	/**
	 * start and stop do nothing; the work happens in the constructor and the lazy getters.
	 */
	@Override
	public void start() {
	}


	@Override
	public void stop() {
	}

	@Override
	public String toString() {
		return getName();
	}


	private static SystemConfig getSystemConfig() {
		if ( systemConfig == null ) {
			// Caches the first non-null config it obtains; returns null while no Server exists.
			Server server = Server.getServer();
			if ( server != null ) {
				systemConfig = Server.getServer().getSystemConfig();
			}
		}
		return systemConfig;
	}


  /**
   * @return true, if the system property "develop" is set to 1
   */
  public static boolean getDevelop() {
    // A cached value wins, including one forced by setDevelop.
    if ( BsmVersion.develop != null ) {
      return develop;
    }
    SystemConfig systemConfig = getSystemConfig();
    if ( systemConfig != null ) {
      // Only the exact text "1" counts as true, so "true" or "yes" give false.
      BsmVersion.develop = System.getProperty( "develop", "0" ).equals( "1" );
      return develop;
    }
    else {
      // Without a config this returns false without caching it, so a later call, once a server
      // exists, still reads the property.
      return false;
    }
  }


  /**
   * @param develop Sets develop to true/false
   */
  public static void setDevelop( boolean develop ) {
    BsmVersion.develop = develop;
  }


	/**
	 * @return the system gui level
	 */
	public static GuiLevel getSystemGuiLevel() {
		if ( systemGuiLevel == null ) {
			// load this systems default gui level from properties
			systemGuiLevel = GuiLevel.THREE; // default
			if ( System.getProperty( "gui4", "0" ).equals( "1" ) ) {
				systemGuiLevel = GuiLevel.FOUR;
			}
			if ( System.getProperty( "gui5", "0" ).equals( "1" ) ) {
				systemGuiLevel = GuiLevel.FIVE;
			}
		}
		return systemGuiLevel;
	}


   /**
     * @return whether the backend uses UTF-8 files; always false
     */
    public static boolean isBackendUTF8(){
        return false;
    }



	/**
	 * @return the date of the main BSM jar file.
	 */
	public static Date getBsmJarTimestamp() {
		if ( bsmJarTimestamp == null ) {
			// If no manifest carries the main key, this stays null and every call scans again.
			loadJarTimestamps();
		}
		return bsmJarTimestamp;
	}

	/**
	 * @return the dates of the non-main BSM jars, in a map with the jar name as key.
	 */
	public static Map<String, Date> getOtherJarTimestamps() {
		// This tests the main timestamp, not the map, so the other jars are rescanned whenever the
		// main one is missing. After setJarsTimestamp no rescan happens and the map stays empty.
		if ( bsmJarTimestamp == null ) {
			loadJarTimestamps();
		}
		return otherJarTimestamps;
	}



	private static void loadJarTimestamps() {
		try {
			// The map is replaced at the start of each scan, so it is non-null after any scan,
			// even one that failed.
			otherJarTimestamps = new HashMap<String, Date>();
			SimpleDateFormat sdf = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" );
			// Every manifest visible to the class loader is read; a later manifest with the main
			// key overrides an earlier one.
			Enumeration<URL> resources = Application.class.getClassLoader()
	          .getResources("META-INF/MANIFEST.MF");
	        while (resources.hasMoreElements()) {
	        	URL url = resources.nextElement();
	        	Manifest manifest = new Manifest(url.openStream());
	        	Attributes mainAttributes = manifest.getMainAttributes();
	        	for ( Map.Entry<Object, Object> attribute : mainAttributes.entrySet() ) {
	        		String key = "" + attribute.getKey();
	        		String value = "" + attribute.getValue();
	        		if ( key.equals( "Bsm-Create-Timestamp-Bsm" ) ) {
	        			bsmJarTimestamp = sdf.parse( value );
	        			System.setProperty( key, value );
	        		}
	        		else if ( key.startsWith( "Bsm-Create-Timestamp-" ) ) {
	        			// Published before parsing, so an unparseable value still becomes a system
	        			// property. The map key is the text after the prefix, so
	        			// "Bsm-Create-Timestamp-Foo" is stored as "Foo".
	        			System.setProperty( key, value );
	        			Date date = sdf.parse( value );
	        			key = J.after( key, "Bsm-Create-Timestamp-" );
	        			otherJarTimestamps.put( key, date );
	        		}
	        	}
	        }
		}
		catch ( Exception ex ) {
			// Any unreadable manifest or unparseable date ends the whole scan; entries gathered so
			// far are kept.
			BsmLogger.log( ex );
		}
	}

	public static String getJarTimestampText() {
		// Built once and cached, including the "no bsm jar" text, so a later setJarsTimestamp does
		// not change the returned text.
		if ( jarTimestampText == null ) {
			SimpleDateFormat sdf = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" );
			Date bsmJarDate = getBsmJarTimestamp();
			if ( bsmJarDate == null ) {
				jarTimestampText = "Bsm: no bsm jar";
			}
			else {
				jarTimestampText = "Bsm: " + sdf.format( bsmJarDate );
				Map<String, Date> otherJarTimestamps = getOtherJarTimestamps();
				for ( Map.Entry<String, Date> entry : otherJarTimestamps.entrySet() ) {
					String key = entry.getKey();
					Date date = entry.getValue();
					// Each other jar adds two spaces, its name, a colon and its formatted date, in
					// the map's iteration order, which HashMap does not fix.
					jarTimestampText += "  " + key + ": " + sdf.format( date );
				}
			}
		}
		return jarTimestampText;
	}


  /**
   * @return the build number from git.info, or "unknown" if it cannot be found out.
   */
  public static String getBuildNumber() {
    // Only the first line of git.info is used, trimmed. A missing file, read error or blank line
    // yields "unknown", which is cached, so the file is never retried.
    if (buildNumber == null) {
      try {
        InputStream is = BsmVersion.class.getResourceAsStream("/git.info");
        StringBuffer sb = FileUtils.readFile(is);
        BufferedReader br = new BufferedReader(new StringReader(sb
            .toString()));
        String s = br.readLine();
        if (s != null && !s.isEmpty()) {
          buildNumber = s.trim();
        }
      } catch (Exception ex) {
        BsmLogger.log("Error reading file git.info from bsm-*.jar", ex);
      }
      if (buildNumber == null) {
        buildNumber = "unknown";
      }
    }
    return buildNumber;
  }

	/**
	 * Sets the timestamp of the main jar and clears the timestamps of the other jars.
	 *
	 * @param jarsTimestamp -
	 */
	public static void setJarsTimestamp( Date jarsTimestamp ) {
		BsmVersion.bsmJarTimestamp = jarsTimestamp;
		// A fresh empty map also stops getOtherJarTimestamps from rescanning, because the main
		// timestamp is now set.
		BsmVersion.otherJarTimestamps = new HashMap<String, Date>();
	}



}
