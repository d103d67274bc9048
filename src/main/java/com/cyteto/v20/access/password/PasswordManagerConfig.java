/*
 * Holds one password policy: quality minimums, age limits, lockout, history, mail text, role and
 * TOTP settings. It is filled from a Document through bean mapping or copied from another config.
 * PasswordManager reads these values for quality checks, password changes, logins and random
 * passwords. Instances are found through the manager's role-based configs via getInstance.
 */
package com.cyteto.v20.access.password;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.bean.BeanHelper;
import com.cyteto.v20.bean.Beans;
import com.cyteto.v20.bean.MappingExceptions;
import com.cyteto.v20.config.ConfigBean;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.Templates;

public class PasswordManagerConfig extends ConfigBean {


	/** Bean mapping exceptions */
	private static MappingExceptions mappingExceptions = new MappingExceptions();


	static {
		// Each PW-prefixed property is mapped under its own name; these are the properties whose
		// fields start with "pW" while their accessors start with "PW".
		mappingExceptions.map( "PWMinLength", "PWMinLength" );
		mappingExceptions.map( "PWMinDigits", "PWMinDigits" );
		mappingExceptions.map( "PWMinSpecialChar", "PWMinSpecialChar" );
		mappingExceptions.map( "PWMinUpperCase", "PWMinUpperCase" );
		mappingExceptions.map( "PWMinLowerCase", "PWMinLowerCase" );
		mappingExceptions.map( "PWMinSpace", "PWMinSpace" );
		mappingExceptions.map( "PWMaxAgeDays", "PWMaxAgeDays" );
		mappingExceptions.map( "PWMinAgeDays", "PWMinAgeDays" );
	}


	/**
	 * A null user selects whatever config the role-based set returns when there is no user.
	 */
	public static PasswordManagerConfig getInstance() {
		PasswordManager manager = (PasswordManager) PasswordManager.getInstance();
		return manager.getConfig( null );
	}


	public static PasswordManagerConfig getInstance( User user ) {
		PasswordManager manager = (PasswordManager) PasswordManager.getInstance();
		return manager.getConfig( user );
	}


	public PasswordManagerConfig() {
	}


	public PasswordManagerConfig( Document document ) {
		load( document );
	}


	/**
	 * Null properties in the source are not copied, so this instance's defaults stay in their
	 * place; any copy failure is rethrown unchecked.
	 */
	public PasswordManagerConfig( PasswordManagerConfig config ) {
		try {
			BeanHelper beanHelper = new BeanHelper();
			beanHelper.setCopyNullValues( false );
			beanHelper.copyProperties( this, config );
		} catch ( Exception ex ) {
			throw new RuntimeException( ex );
		}
	}


	public void load( Document document ) {

		try {

			// A document without a template gets the global "Config" template for its type before
			// mapping, so the mapper knows the field layout.
			if( document.getTemplate() == null ) {
				document.setTemplate( Templates.getGlobalTemplate( "Config", document.getType() ) );
			}

			// If mapping fails, the error is logged and swallowed, leaving any fields not yet set
			// at their defaults.
			Beans.document2bean( document, this, null, mappingExceptions );
		} catch( Exception ex ) {
			// document could not be mapped onto this config bean
			BsmLogger.log( ex );
		}
	}


	private String name;


	public String getName() {
		return name;
	}


	public void setName( String name ) {
		this.name = name;
	}


	/**
	 * Off by default, so checkPasswordQuality accepts any password until this is enabled.
	 */
	private Boolean checkPasswordQuality = false;


	public Boolean getCheckPasswordQuality() {
		return checkPasswordQuality;
	}


	public void setCheckPasswordQuality( Boolean checkPasswordQuality ) {
		this.checkPasswordQuality = checkPasswordQuality;
	}


	private Boolean checkPasswordQualityAtLogin = false;


	public Boolean getCheckPasswordQualityAtLogin() {
		return checkPasswordQualityAtLogin;
	}


	public void setCheckPasswordQualityAtLogin( Boolean checkPasswordQualityAtLogin ) {
		this.checkPasswordQualityAtLogin = checkPasswordQualityAtLogin;
	}


	private Boolean changePasswordAtFirstLogin = false;


	public Boolean getChangePasswordAtFirstLogin() {
		return changePasswordAtFirstLogin;
	}


	public void setChangePasswordAtFirstLogin( Boolean changePasswordAtFirstLogin ) {
		this.changePasswordAtFirstLogin = changePasswordAtFirstLogin;
	}


	private Boolean newRandomPassword = false;


	public Boolean getNewRandomPassword() {
		return newRandomPassword;
	}


	public void setNewRandomPassword( Boolean newRandomPassword ) {
		this.newRandomPassword = newRandomPassword;
	}

	
	/**
	 * A minimum of 0 can never fail, since a count is never negative.
	 */
	private Integer pWMinLength = 0;


	public Integer getPWMinLength() {
		return pWMinLength;
	}


	public void setPWMinLength( Integer pWMinLength ) {
		this.pWMinLength = pWMinLength;
	}

	
	private Integer pWMinDigits = 0;


	public Integer getPWMinDigits() {
		return pWMinDigits;
	}


	public void setPWMinDigits( Integer pWMinDigits ) {
		this.pWMinDigits = pWMinDigits;
	}

	
	private Integer pWMinSpecialChar = 0;


	public Integer getPWMinSpecialChar() {
		return pWMinSpecialChar;
	}


	public void setPWMinSpecialChar( Integer pWMinSpecialChar ) {
		this.pWMinSpecialChar = pWMinSpecialChar;
	}

	
	private Integer pWMinUpperCase = 0;


	public Integer getPWMinUpperCase() {
		return pWMinUpperCase;
	}


	public void setPWMinUpperCase( Integer pWMinUpperCase ) {
		this.pWMinUpperCase = pWMinUpperCase;
	}

	
	private Integer pWMinLowerCase = 0;


	public Integer getPWMinLowerCase() {
		return pWMinLowerCase;
	}


	public void setPWMinLowerCase( Integer pWMinLowerCase ) {
		this.pWMinLowerCase = pWMinLowerCase;
	}

	
	private Integer pWMinSpace = 0;
	
	/**
	 * With no default, the max-age check at login is skipped until a value is set.
	 */
	private Integer pWMaxAgeDays;
	
	public Integer getPWMinSpace() {
		return pWMinSpace;
	}


	public void setPWMinSpace( Integer pWMinSpace ) {
		this.pWMinSpace = pWMinSpace;
	}


	public Integer getPWMaxAgeDays() {
		return pWMaxAgeDays;
	}


	public void setPWMaxAgeDays( Integer pWMaxAgeDays ) {
		this.pWMaxAgeDays = pWMaxAgeDays;
	}
	
	
	private Integer pWMinAgeDays = 0;


	public Integer getPWMinAgeDays() {
		return pWMinAgeDays;
	}

	public void setPWMinAgeDays( Integer pWMinAgeDays ) {
		// Negative input is stored as its absolute value, so -3 becomes 3 days.
		this.pWMinAgeDays = Math.abs( pWMinAgeDays.intValue() );
	}


	private Boolean forceRealChange = false;
	
	/**
	 * A null or non-positive value turns off all lockout handling in login.
	 */
	private Integer maxLoginAttempts;
	
	private Float lockedDuration;


	private String mailSubject;


	private String mailMessage;


	private String  role;


	public Boolean getForceRealChange() {
		return forceRealChange;
	}

	
	public void setForceRealChange( Boolean forceRealChange ) {
		this.forceRealChange = forceRealChange;
	}

	
	public Integer getMaxLoginAttempts() {
		return maxLoginAttempts;
	}

	
	public void setMaxLoginAttempts( Integer maxLoginAttempts ) {
		this.maxLoginAttempts = maxLoginAttempts;
	}

	
	public Float getLockedDuration() {
		return lockedDuration;
	}

	
	public void setLockedDuration( Float lockedDuration ) {
		// As with the minimum age, the sign is dropped, so -1.5 is stored as 1.5.
		this.lockedDuration = Math.abs( lockedDuration.floatValue() );
	}

	
	public String getMailSubject() {
		return mailSubject;
	}
	
	
	public void setMailSubject( String mailSubject ) {
		this.mailSubject = mailSubject;
	}


	public String getMailMessage() {
		return mailMessage;
	}


	public void setMailMessage( String mailMessage ) {
		this.mailMessage = mailMessage;
	}


	public String getRole() {
		return role;
	}


	public void setRole( String role ) {
		this.role = role;
	}


	private Integer uniquePasswords;


	public Integer getUniquePasswords() {
		// The default of 0 is stored on the first read, so setPassword's intValue call never sees
		// null and history is not kept.
		if ( uniquePasswords == null ) {
			uniquePasswords = 0;
		}
		return uniquePasswords;
	}

	
	public void setUniquePasswords( Integer uniquePasswords ) {
		this.uniquePasswords = uniquePasswords;
	}

	
	private boolean totpActive;
	
	private int totpMaxSetupLogins;
	
	private String totpAppName;
	
	
	public boolean getTotpActive() {
		return totpActive;
	}

	
	public void setTotpActive( boolean totpActive ) {
		this.totpActive = totpActive;
	}


	public int getTotpMaxSetupLogins() {
		return totpMaxSetupLogins;
	}


	public void setTotpMaxSetupLogins( int totpMaxSetupLogins ) {
		this.totpMaxSetupLogins = totpMaxSetupLogins;
	}


	public String getTotpAppName() {
		return totpAppName;
	}


	public void setTotpAppName( String totpAppName ) {
		this.totpAppName = totpAppName;
	}
	

	/**
	 * 2FA on password change.
	 */
	private boolean totpOnPasswordChange = true;


	public boolean getTotpOnPasswordChange() {
		return totpOnPasswordChange;
	}


	public void setTotpOnPasswordChange( boolean totpOnPasswordChange ) {
		this.totpOnPasswordChange = totpOnPasswordChange;
	}
	
	

	/**
	 * 2FA on password change for another user.
	 */
	private boolean totpOnPasswordChangeForOtherUser = false;


	public boolean getTotpOnPasswordChangeForOtherUser() {
		return totpOnPasswordChangeForOtherUser;
	}


	public void setTotpOnPasswordChangeForOtherUser( boolean totpOnPasswordChange ) {
		this.totpOnPasswordChangeForOtherUser = totpOnPasswordChange;
	}
	
	

	/**
	 * 2FA after a number of logins.
	 */
	private Integer totpAfterLogins;


	public Integer getTotpAfterLogins() {
		return totpAfterLogins;
	}


	public void setTotpAfterLogins( Integer totpAfterLogins ) {
		this.totpAfterLogins = totpAfterLogins;
	}
	
	

	/**
	 * 2FA after a number of days.
	 */
	private Integer totpAfterDays;


	public Integer getTotpAfterDays() {
		return totpAfterDays;
	}


	public void setTotpAfterDays( Integer totpAfterDays ) {
		this.totpAfterDays = totpAfterDays;
	}
}
