/*
 * Loads, caches, checks and writes signed license files, and answers feature and quota queries
 * from them. The installed license and a separate develop license are read lazily through XStream
 * into static fields. reset, which reload also calls, clears both caches so the next query rereads
 * the files. Validity checks run in a fixed order and may fall back on the develop license, while
 * createLicense signs the rendered content with a key pair before writing XML.
 */
package com.cyteto.v20.license;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.XMLUtils;
import com.cyteto.v20.util.xml.XStreamUtils;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class LicenseManager implements ReloadHook {


	static {
		// Registering on class load lets a reload clear the cached licenses; the instance has no
		// state of its own since every field is static.
		ReloadManager.register( new LicenseManager() );
	}


	private static License installedLicense;
	/**
	 * developLoaded marks that the develop file was already tried, so a missing develop license
	 * stays null without rereading the file on every call.
	 */
	private static License develop;
	private static boolean developLoaded;

	private static String publicKey;


	public static License getLicense() {
		// There is no tried flag here, so as long as no installed license loads, each call
		// attempts the file again.
		if ( installedLicense == null ) {
			installedLicense = loadLicense( false );
		}
		return installedLicense;
	}


	private static License getDevelop() {
		if ( develop == null && !developLoaded ) {
			developLoaded = true;
			develop = loadLicense( true );
		}
		return develop;
	}


	public static void reset() {
		installedLicense = null;
		develop = null;
		developLoaded = false;
	}


	public static String getInfo() {
		// Clearing the caches first makes the summary reflect the license file as it is now.
		reset();
		License license = getLicense();
		StringBuilder info = new StringBuilder();
		// The status uses the develop fallback but skips the hash check, so a license with a bad
		// hash can still report VALID here.
		info.append( getValidityStatusFrom( license, true, false ) );
		info.append( " / name: " ).append( getName() );
		info.append( " / version: " ).append( getVersion() );
		Integer clients = getClientsFrom( license );
		info.append( " / clients: " ).append( clients != null ? clients : "unlimited" );
		Integer users = getUsersFrom( license );
		info.append( " / users: " ).append( users != null ? users : "unlimited" );
		String start = getStartFrom( license );
		String end = getEndFrom( license );
		// An end alone gives its date, both give "start - end", and no end gives unlimited even
		// when a start is set.
		String time = "unlimited";
		if ( end != null ) {
			time = end;
			if ( start != null ) {
				time = start + " - " + end;
			}
		}
		info.append( " / time: " ).append( time );

		return info.toString();
	}


	public static Status getValidityStatusFrom(
		License license,
		boolean checkDevelop,
		boolean checkHash ) {

		// Checks run in this order and the first failure wins; a release mismatch is accepted only
		// when checkDevelop is set and isDevelop holds, e.g. a license for another release plus a
		// develop license with develop = 1 yields VALID.
		if ( license != null ) {
			if ( checkHash && !license.validHash() ) {
				return Status.INVALID_HASH;
			}
			if ( !license.getContent().validTimespan() ) {
				return Status.INVALID_TIMESPAN;
			}
			if ( !license.getContent().validName() ) {
				return Status.INVALID_NAME;
			}
			if ( !license.getContent().validRelease() ) {
				if ( !checkDevelop ) {
					return Status.INVALID_RELEASE;
				} else if ( !isDevelop( checkHash ) ) {
					return Status.INVALID_RELEASE;
				}
			}
		} else {
			return Status.NO_LICENSE_AVAILABLE;
		}
		return Status.VALID;
	}


	public static boolean isDevelop() {
		return isDevelop( true );
	}


	public static boolean isDevelop( boolean checkHash ) {
		License develop = getDevelop();
		// The develop feature counts only at exactly 1; because of the short-circuit, validHash is
		// never called on a null develop license.
		boolean isDevelop = develop != null && develop.getContent().getFeatureAmount( "develop" ) == 1;
		if ( checkHash ) {
			isDevelop = isDevelop && develop.validHash();
		}
		return isDevelop;
	}


	public static String getStartFrom( License license ) {
		if ( license != null ) {
			DateTime start = license.getContent().getLicenseStart();
			if ( start != null ) {
				return start.getDateTimeString();
			}
		}
		return null;
	}


	public static String getEndFrom( License license ) {
		if ( license != null ) {
			DateTime end = license.getContent().getLicenseEnd();
			if ( end != null ) {
				return end.getDateTimeString();
			}
		}
		return null;
	}


	private static String getName() {
		License license = getLicense();
		if ( license != null ) {
			return license.getContent().getName();
		}
		return null;
	}


	private static String getVersion() {
		License license = getLicense();
		if ( license != null ) {
			return license.getContent().getVersion();
		}
		return null;
	}


	public static Integer getClientsFrom( License license ) {
		if ( license != null ) {
			return license.getContent().getClients();
		}
		return null;
	}


	public static Integer getUsersFrom( License license ) {
		if ( license != null ) {
			return license.getContent().getUsers();
		}
		return null;
	}


	public static boolean hasFeature( String name ) {
		return getFeatureAmount( name ) > 0;
	}


	public static Set<String> getFeaturesFrom( License license ) {
		if ( license != null ) {
			return license.getContent().getFeatures();
		}
		return null;
	}


	public static int getFeatureAmount( String name ) {

		// Setting the system property bsmCheckFeatureAccess to false turns checking off and grants
		// amount 1 for any name.
		boolean checkFeatureAccess =
			Value.toBoolean( System.getProperty( "bsmCheckFeatureAccess", "true" ) );

		if ( checkFeatureAccess ) {
			License license = getLicense();

			int max = 0;
			if ( license != null ) {
				// The result is the highest amount among the name itself and each feature
				// FeatureMapping returns for it, e.g. name 0 with mapped amounts 3 and 5 gives 5;
				// with no license it is 0.
				max = license.getContent().getFeatureAmount( name );
				Set<String> features = FeatureMapping.getFeatures( name );
				if ( features != null ) {
					for ( String feature: features ) {
						int amount = license.getContent().getFeatureAmount( feature );
						if ( amount > max ) {
							max = amount;
						}
					}
				}
			}

			return max;

		} else {
			return 1;
		}
	}


	/**
	 * Decodes the string stored by setPublicKey, so setPublicKey has to run first.
	 */
	public static PublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
		return LicenseCryptoManager.getPublicKeyFromString( publicKey );
	}


	public static void setPublicKey( String publicKey ) {
		LicenseManager.publicKey = publicKey;
	}


	public static License loadLicense( boolean isDevelop ) {

		File file = new File( Fullname.fullname( "projectile.license" ) );

		// The develop license is read from the .projectile folder in the user's home directory
		// instead of the path Fullname resolves.
		if ( isDevelop ) {
			String home = System.getProperty( "user.home" );
			file = new File( home + "/.projectile", "projectile.license" );
		}

		return loadLicenseFrom( file );
	}


	public static License loadLicenseFrom( File file ) {
		// A missing file yields null; a FileNotFoundException despite the exists check is rethrown
		// unchecked.
		if ( file.exists() ) {
			try {
				return loadLicenseFrom( new FileReader( file ) );
			} catch ( FileNotFoundException ex ) {
				throw new RuntimeException( ex );
			}
		}
		return null;
	}


	protected static License loadLicenseFrom( Reader reader ) {
		License license = null;

		// The annotations on these three classes define the XML element names, so they are
		// registered before parsing.
		try {
			XStream xstream = XStreamUtils.createXStream();
			xstream.autodetectAnnotations( true );
			xstream.processAnnotations( License.class );
			xstream.processAnnotations( LicenseContent.class );
			xstream.processAnnotations( LicenseEntry.class );
			Object object = xstream.fromXML( reader );
			license = (License)object;
		} catch ( Throwable ex ) {
			BsmLogger.log( ex );
		}
		return license;
	}


	public static void createLicense(
		String name,
		String version,
		Integer maxUsers,
		Integer maxClients,
		DateTime validFrom,
		DateTime validTo,
		List<Document> features,
		File target,
		KeyPair keyPair ) throws Exception {

		// The TreeMap keeps feature names sorted, and several entries with the same name collect
		// in one list in input order.
		Map<String, List<LicenseEntry>> entries = new TreeMap<>();
		if ( features != null ) {
			for ( Document feature: features ) {
				LicenseEntry entry = new LicenseEntry( feature );
				List<LicenseEntry> list = entries.get( entry.getName() );
				if ( list == null ) {
					list = new ArrayList<>();
					entries.put( entry.getName(), list );
				}
				list.add( entry );
			}
		}
		createLicense( name, version, maxUsers, maxClients, validFrom, validTo, entries, target, keyPair );
	}


	public static void createLicense(
		String name,
		String version,
		Integer maxUsers,
		Integer maxClients,
		DateTime validFrom,
		DateTime validTo,
		Map<String, List<LicenseEntry>> licenseEntries,
		File target,
		KeyPair keyPair ) throws Exception {

		LicenseContent content = new LicenseContent(
			name,
			version,
			validFrom,
			validTo,
			maxUsers,
			maxClients,
			licenseEntries
		);

		// The signature is made over the string form of the content; with no key pair given, one
		// is loaded through LicenseCryptoManager.
		String text = content.toString();
		if ( keyPair == null ) {
			keyPair = LicenseCryptoManager.loadKeyPair();
		}
		String hash = LicenseCryptoManager.createLicense( text, keyPair );

		License license = new License( hash, content );
		// The written file is an XML header for UTF-8, a blank line and the serialized license
		// holding both hash and content.
		text = XMLUtils.createXmlHeader( "UTF-8" );
		text += "\n\n";
		text += license.toString();
		FileUtils.setText( target, text, "UTF-8" );
	}


	@Override
	public String getUniqueId() {
		return getClass().getSimpleName();
	}


	@Override
	public int compareTo( ReloadHook o ) {
		// Returning the smallest int makes this hook compare below any other hook.
		return Integer.MIN_VALUE;
	}


	@Override
	public void reload() {
		reset();
	}


	public static String getInfoAbout( License license, Application application ) {
		StringBuffer result = new StringBuffer();

		// A null application throws at once, before the null-license check.
		if ( application == null ) {
			throw new RuntimeException();
		}
		if ( license == null ) {
			return result.append( "License not found" ).toString();
		}

		String licensed = application.getCaption( "System", "licensed" );
		String used = application.getCaption( "System", "used" );
		String free = application.getCaption( "System", "free" );
		String unlimited = application.getCaption( "System", "unlimited" );

		// A null or zero user limit shows unlimited in both the licensed and free columns;
		// otherwise free is licensed minus used, e.g. 10 licensed and 4 used give 10 / 4 / 6.
		int namedUsers = 0;
		Integer users = LicenseManager.getUsersFrom( license );
		if ( users != null ) {
			namedUsers = users;
		}
		int usedNames = AccessManager.getNumberOfUsedLicenses( application );

		result.append( application.getCaption( "System", "Named users" ) );
		result.append( " ( " );
		result.append( licensed );
		result.append( " / " );
		result.append( used );
		result.append( " / " );
		result.append( free );
		result.append( " ) " );
		result.append( namedUsers == 0 ? unlimited : "" + namedUsers );
		result.append( " / " );
		result.append( usedNames );
		result.append( " / " );
		result.append( namedUsers == 0 ? unlimited : "" + ( namedUsers - usedNames ) );
		result.append( "\n" );

		int licensedClients = 0;
		Integer clients = LicenseManager.getClientsFrom( license );
		if ( clients != null ) {
			licensedClients = clients;
		}
		ClientManager clientManager = application.getComponentOfType( ClientManager.class );
		// Only clients that allow login count as used.
		int usedClients = 0;
		for ( Client client: clientManager.getClients() ) {
			if ( client.getAllowLogin() ) {
				usedClients++;
			}
		}
		result.append( application.getCaption( "System", "Clients" ) );
		result.append( " ( " );
		result.append( licensed );
		result.append( " / " );
		result.append( used );
		result.append( " / " );
		result.append( free );
		result.append( " ) " );
		result.append( licensedClients == 0 ? unlimited : "" + licensedClients );
		result.append( " / " );
		result.append( usedClients );
		result.append( " / " );
		result.append( licensedClients == 0 ? unlimited : "" + ( licensedClients - usedClients ) );
		result.append( "\n" );

		result.append( "\n" );

		result.append( application.getCaption( "System", "Special feature licenses" ) );
		result.append( ": " );
		result.append( "\n" );
		Set<String> features = LicenseManager.getFeaturesFrom( license );
		if ( features != null && !features.isEmpty() ) {
			// Get max amount either from this or one of the mapped features.
			for ( String feature: features ) {
				// The amount comes from getFeatureAmount, which reads the installed license from
				// getLicense rather than the license argument.
				int amount = LicenseManager.getFeatureAmount( feature );
				result.append( feature ).append( ": " ).append( amount );
				result.append( "\n" );
			}
			result.append( "\n" );
		}

		// A null start or end is shown as unlimited.
		String licenseStart = LicenseManager.getStartFrom( license );
		String licenseEnd = LicenseManager.getEndFrom( license );

		result.append( application.getCaption( "System", "Start of license" ) );
		result.append( ": " );
		result.append( licenseStart == null ? unlimited : licenseStart );
		result.append( "\n" );

		result.append( application.getCaption( "System", "End of license" ) );
		result.append( ": " );
		result.append( licenseEnd == null ? unlimited : licenseEnd );

		return result.toString();
	}
}
