package com.cyteto.v20.application;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.SystemProperties;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * SystemConfig objects contain configuration information
 * read from the system properties.
 */
public class SystemConfig implements ServerComponent, Serializable {




	private static final long serialVersionUID = 1L;

	public static final boolean DEFAULT_SHOW_WARNING_ON_INVALID_LOGOUT = true;
	public static final boolean DEFAULT_BSM_DATASTORE_SQL_TEST_GROUPBY = false;
	public static final String DEFAULT_WAP_DIR = "thirdparty/tomcat/webapps/projectile";
	public static final String DEFAULT_TMP_DIR = "tmp";
	public static final String DEFAULT_MASTER_KEY_FILE = "config/MASTER.KEY";
	
	
	
	public static final boolean DEFAULT_ACTIVATE_FEATURE_PREVIEW = false;
	
	public static final String SEND_ACTION_MAIL_INTERNALLY = "internally";
	public static final String SEND_ACTION_MAIL_EXTERNALLY = "externally";
	public static final String SEND_ACTION_MAIL_NOT = "not";




	/**
	 * Parsed values cached per load. A null field means the value has not been read yet.
	 */
	class Data {
		
		public Properties properties;
		
		public Long maxRequestSize = null;
		public Boolean useNTLMBasedSSOAuthentication;
		public Integer beginOfPeriodUntilNow;
		public DateTime beginOfTime;
		public Integer addYearFromNow;
		public String applicationUrl;
		public Boolean queryManagerCachedResults;
		public String wapDir;
		
		public Byte chartDocumentAccessLevel;
		
	}
	
	
	
	
	private Data data = new Data();
	private SystemProperties systemProperties;

	
	
	
	public SystemConfig( SystemProperties systemProperties ) {
		this.systemProperties = systemProperties;
		reload();
	}
	
	
	
	
	@Override
	public void reload() {
		// Replacing Data at once resets every cached value. Getters without a cache field read the
		// properties on each call.
		data = new Data();
		data.properties = systemProperties.getProperties();
	}






	public String getApplicationTitle() {
		
		if ( data.properties.getProperty( "ApplicationTitle" ) != null )
			return data.properties.getProperty( "ApplicationTitle" );
		return "BSM - Business Software Modeller (C) Information Desire Software";
		
	}






	/**
	 * The time difference that has to be applied to show required dates.
	 * This value can be positive or negative.
	 */
	public int getTimeDifference() {
		
		String value = data.properties.getProperty( "TimeDifference" );
		if ( value == null ) return 0;
		if ( value.trim().length() == 0 ) return 0;
		// A missing or blank value gives 0. A non-numeric value throws NumberFormatException.
		return Integer.parseInt( value );
		
	}
	
	
	
	
	/**
	 * Returns true if NTLM based SSO authentication is activated.
	 * @return True if NTLM SSO authentication is activated,
	 * false otherwise.
	 */
	public boolean getUseNTLMBasedSSOAuthentication() {
		
		if ( data.useNTLMBasedSSOAuthentication == null ) {
			String value = data.properties.getProperty( "UseNTLMSSO" );
			if ( value != null ) {
				data.useNTLMBasedSSOAuthentication = Value.toBoolean( value );
			}
			else {
				data.useNTLMBasedSSOAuthentication = false;
			}
		}
		return data.useNTLMBasedSSOAuthentication;
		
	}
	
	
	
	
	public double getTimedActionPeriodMinutes() {
		
		String value = data.properties.getProperty( "TimedActionPeriod" );
		if ( value == null ) return 0;
		if ( value.trim().length() == 0 ) return 0;
		// A missing or blank value gives 0. A non-numeric value throws NumberFormatException.
		return Double.parseDouble( value );
		
	}
	
	
	
	
	/**
	 * Diff. current datetime to the beginning of the
	 * period to be checked by date dependent actions.
	 * Default: 0
	 */
	public int getBeginOfPeriodUntilNow() {
		
		if ( data.beginOfPeriodUntilNow == null ) {
			String value = data.properties.getProperty( "BeginOfPeriodUntilNow" );
			if ( value == null ) data.beginOfPeriodUntilNow = 0;
			else 
			if ( value.trim().length() == 0 ) data.beginOfPeriodUntilNow = 0;
			else
				data.beginOfPeriodUntilNow = Integer.parseInt( value );
		}
		return data.beginOfPeriodUntilNow;
		
	}
	
	
	
	
	/**
	 * The beginning of time. Defaults to 1900-01-01 if not set or not parseable.
	 */
	public DateTime getBeginOfTime() {
				
		if ( data.beginOfTime == null ) {
			String value = data.properties.getProperty( "BeginOfTime" );
			if ( value != null && value.trim().length() > 0 ) {
				try {
					data.beginOfTime = new DateTime( value );
				}
				catch ( Exception ex ) { 
					// The failure is reported, but execution falls through to the default below.
					BSM.fatal( "could not parse begin of time " + value );
				}
			}
			if ( data.beginOfTime == null ) {
				data.beginOfTime = new DateTime( 1900, 0, 1 );
			}
		}
		return data.beginOfTime;
		
	}
	
	
	
	
	/**
	 * Years added to the current datetime.
	 * Default: 10
	 */
	public int getAddYearFromNow() {
		
		if ( data.addYearFromNow == null ) {
			String value = data.properties.getProperty( "AddYearFromNow" );
			if ( value == null ) data.addYearFromNow = 10;
			else
			if ( value.trim().length() == 0 ) data.addYearFromNow = 10;
			else
				data.addYearFromNow = Integer.parseInt( value );
		}
		return data.addYearFromNow;

	}	
	
	
	
	
	/**
	 * May return null if not configured.
	 */
	public Byte getChartDocumentAccessLevel() {
		
		if ( data.chartDocumentAccessLevel == null ) {
			String value = data.properties.getProperty( "ChartDocumentAccessLevel" );
			// Null doubles as "not yet read", so an unset level is looked up again on every call.
			if ( value == null ) data.chartDocumentAccessLevel = null;
			else
			if ( value.trim().length() == 0 ) data.chartDocumentAccessLevel = null;
			else {
				data.chartDocumentAccessLevel = AccessManager.getAccessCode( value );
			}
		}
		return data.chartDocumentAccessLevel;
		
	}
	
	
	
	
	/**
	 * Whether a timed action is fired as email.
	 * Default: true
	 */
	public boolean getTimedActionAsEmail() {
		
		String value = data.properties.getProperty( "TimedActionAsEmail" );
		if ( value == null ) return true;
		return Value.toBoolean( value );
		
	}


	
	
	/**
	 * Whether a timed action is fired as email using internal
	 * mail distribution.
	 * Default: false
	 */
	public boolean getTimedActionAsInternalMail() {

		String value = data.properties.getProperty( "TimedActionAsInternalMail" );
		if ( value == null ) return false;
		return Value.toBoolean( value );

	}




	/**
	 * Whether a dynamic action is fired in background as email.
	 * Default: false
	 */
	public boolean getBackgroundActionAsEmail() {

		String value = data.properties.getProperty( "BackgroundActionAsEmail" );
		if ( value == null ) return false;
		return Value.toBoolean( value );

	}






	/**
	 * Mode for sending action mails.
	 * Default is <em>SEND_ACTION_MAIL_INTERNALLY</em>.
	 */
	public String getActionMailMode() {

		String value = data.properties.getProperty( "ActionMailMode" );
		// Any other value is returned as is, without checking it against the SEND_ACTION_MAIL
		// constants.
		if ( value == null ) return SEND_ACTION_MAIL_INTERNALLY;
		else return value;
		
	}
	
	


	/**
	 * If no mail subject is provided, this setting is used and may be a template.
	 */		
	public String getActionMailSubject() {

		return data.properties.getProperty( "ActionMailSubject" );
		
	}
	
	
	
	
	
	/**
	 * If no mail message is provided, this setting is used and may be a template.
	 */		
	public String getActionMailMessage() {
		
		return data.properties.getProperty( "ActionMailMessage" );
		
	}
	

	
	
	/**
	 * Whether a dynamic action is fired in background as email using internal
	 * mail distribution.
	 * Default: true
	 */
	public boolean getBackgroundActionAsInternalMail() {

		String value = data.properties.getProperty( "BackgroundActionAsInternalMail" );
		if ( value == null ) return true;
		return Value.toBoolean( value );
		
	}
	
	
	
	
	
	/**
	 * Return the application URL.
	 * Default is "" (no URL).
	 */
	public String getApplicationURL() {
		
		// An unset URL is cached as "", so it is read only once.
		if ( data.applicationUrl == null ) {
			String value = data.properties.getProperty( "ApplicationURL" );
			if ( value != null ) data.applicationUrl = value;
			else data.applicationUrl = "";
		}
		return data.applicationUrl;

	}
	
	
	
	
	public boolean showWarningOnInvalidLogout() {
		
		String value = data.properties.getProperty( "ShowWarningOnInvalidLogout" );
		if ( value != null ) return new Value( value ).booleanValue();
		return DEFAULT_SHOW_WARNING_ON_INVALID_LOGOUT;
		
	}
	
	
	
	
	public boolean getQueryManagerCachedResults() {
		
		if ( data.queryManagerCachedResults == null ) {
			String value = data.properties.getProperty( "QueryManagerCachedResults" );
			if ( value != null ) data.queryManagerCachedResults = new Value( value ).booleanValue();
			else data.queryManagerCachedResults = true;
		}
		return data.queryManagerCachedResults;
		
	}








	/**
	 * The WAP directory.
	 */
	public String getWAPDir() {

		if ( data.wapDir == null ) {
			String value = data.properties.getProperty( "WAPDir" );
			if ( value != null ) data.wapDir = value;
			else data.wapDir = DEFAULT_WAP_DIR;
		}
		return data.wapDir;
		
	}
	
	
	
	
	/**
	 * Returns the temp dir.
	 */
	public String getTmpDir() {
		
		String value = data.properties.getProperty( "TmpDir" );
		if ( value != null ) return value;
		return DEFAULT_TMP_DIR;
		
	}







	/**
	 * The list of login page links.
	 */
	public List<String> getLoginExtraLinks() {
		
		List<String> i_result = new ArrayList<String>();
		ValueList l_list = CollectionUtils.map2Value(
			data.properties, "LoginExtraLinks" ).collectionValue();

		// A missing property yields an empty list, not null.
		for ( int i = 0; l_list != null && i < l_list.size(); i++ )
			i_result.add( l_list.get( i ).stringValue() );
		return i_result;
		
	}	








	/**
	 * Path to master key file. May be null.
	 */
	public String getMasterKeyFile() {
		
		String value = data.properties.getProperty( "MasterKeyFile" );
		return value;
		
	}








	/**
	 * Always returns true.
	 */
	@Deprecated
	public boolean getActivateFeaturePreview() {
		
		return true;
		
	}








	public String getClasspath() {

		return data.properties.getProperty( "Classpath" );
		
	}







	
	/**
	 * Returns the document link to the default SMTP server.
	 * @return Document link to default SMTP server. May be null.
	 */
	public DocumentLink getDefaultSmtpServer() {
		
		String text = data.properties.getProperty( "DefaultSmtpServer" );
		DocumentLink link = null;
		// A missing or empty value gives null. A malformed link is reported and null is returned.
		if( ! StringUtils.isEmpty( text ) ) {
			try {
				link = new DocumentLink( text );
			}
			catch ( MalformedDocumentLinkException ex ) {
				BSM.fatal( ex, "Property for DefaultSmtpServer is no valid document link: '" + text + "'" );
			}
		}
		return link;

	}







	public String getDokuwikiHome() {
		
		return data.properties.getProperty( "DokuwikiHome" );
		
	}







	public String getDokuwikiURL() {
		
		return data.properties.getProperty( "DokuwikiURL" );
		
	}



	
	
	public static SystemConfig getInstance() {
		
		// testInstance takes precedence. Before the server has started, each call builds a new
		// instance, so nothing cached is shared between calls.
		if ( testInstance != null ) return testInstance;
		if ( Server.hasStarted() ) return Server.getServer().instance( SystemConfig.class );
		return new SystemConfig( SystemProperties.getInstance() );
	}




	/**
	 * In Bytes.
	 */
	public long getMaxRequestSize() {

		if ( data.maxRequestSize == null ) {
			// Concatenating with "" accepts non-String property values too. Values below 30720
			// bytes (30 KiB) are raised to that minimum.
			if ( data.properties.containsKey( "MaxRequestSize" ) ) {
				data.maxRequestSize = Value.toLong( "" + data.properties.get( "MaxRequestSize" ) );
				if ( data.maxRequestSize < 30720 ) data.maxRequestSize = 30720l;
			}
			else data.maxRequestSize = 102400l * 1024l;
		}
		return data.maxRequestSize;

	}
	
	
	
	
	/**
	 * When non-null, getInstance returns this instead of the server's instance.
	 */
	public static SystemConfig testInstance;
	
	
	




	public boolean useUniLogin() {
		
		// A missing property is read as "0".
		return Value.toBoolean( data.properties.getProperty( "bsm.login.universal", "0" ) );
				
	}







	public String getAfterShowAction() {
		
		return data.properties.getProperty( "AfterShowAction" );
		
	}


	
	
	
	
}
