/*
 * Prepares and holds everything a login page template reads: localized texts, logo, application
 * title, colors, the rewritten servlet URL and forward URLs for automatic login. The constructor
 * builds every message once by joining all captions returned for its key with HTML line breaks.
 * Boolean flags decide which message getters return text and which return null, and reset clears
 * the flags and the entered login together. Whether the login screen may be skipped combines a
 * settable flag with a force flag that always takes precedence.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.J;
import com.cyteto.v20.access.password.PasswordManagerConfig;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.NameValuePair;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.time.DurationUtils;

/**
 * Login page helper class.
 */

public class LoginPage {

	/**
	 * Package-visible, like several of the flags below, so classes in the same package can set it
	 * directly; reset puts it back to an empty string.
	 */
	String login = "";

	private String loginMessage;

	private String loggedOutMessage;

	private String expiredMessage;

	private String wrongPasswordMessage;

	private String loginLockedMessage;

	private String contactAdminMessage;

	private String loginDesc;

	private String passwordDesc;

	boolean showLoginMessage = false;

	boolean showLoggedOutMessage = false;

	private boolean showExpiredMessage = false;

	protected boolean showWrongPasswordMessage = false;

	protected boolean showLoginLockedMessage = false;

	boolean showContactAdminMessage = false;

	private String logoName;

	private VisualConfig visualConfig;

	private String autoLoginCaption;

	private Captions captions;

	private boolean forceLoginScreen;

	private String clientId;

	private String applicationName;

	private String encodedUrl;

	private boolean supportClearAutoLogin;

	public LoginPage(WebBasedApplication servletApplication, boolean forceLoginScreen, String clientId) {
		this.forceLoginScreen = forceLoginScreen;
		this.captions = Captions.getInstance();
		this.clientId = clientId;
		this.visualConfig = VisualConfig
				.getInstance(ServletApplication.loginPageApp.getApplication());
		// Each caption text joins every caption returned for its key with the given separator, so
		// one string carries all variants; messages use HTML breaks because they are written into
		// the page markup.
		loginDesc = new StringList(captions.getAllCaptions("System", "Login"),
				", ").toString();
		passwordDesc = new StringList(captions.getAllCaptions("System",
				"Password"), ", ").toString();
		loginMessage = new StringList(captions.getAllCaptions("System",
				"Please log in"), "<BR>").toString();
		loggedOutMessage = new StringList(captions.getAllCaptions("System",
				"Application was correctly logged out"), "<BR><BR>").toString();
		expiredMessage = new StringList(captions.getAllCaptions("System",
				"Server side Session has ended"), "<BR><BR>").toString();
		wrongPasswordMessage = new StringList(captions.getAllCaptions("System",
				"Wrong password, please try again"), "<BR>").toString();
		// Uses the translator-based lookup, so getLockedDurationMessage runs once per translator
		// and each variant can carry its own formatted duration.
		loginLockedMessage = String.join(
				"<br>",
				captions.getAllCaptions(LoginPage::getLockedDurationMessage));
		contactAdminMessage = new StringList(captions.getAllCaptions("System",
				"Please contact your administrator for a login reset."),
				"<BR>").toString();
		logoName = servletApplication.getSystemProperty("Logo").stringValue();
		autoLoginCaption = new StringList(captions.getAllCaptions("System",
				"Automatic login for:"), "<BR>").toString();
		applicationName = servletApplication.getFullApplicationTitle();
		// The URL is rewritten once here and reused by getEncodedURL on every render.
		encodedUrl = servletApplication.rewrite(servletApplication.getServletURL());
		supportClearAutoLogin = servletApplication.getAuthenticationManager().getSupportClearAutoLogin();

		// An empty client id becomes "0"; both forward URLs share this prefix and differ only in
		// the trailing jsenabled value, 1 or 0, and are built once so createForwardUrl only picks
		// one.
		String forwardUrlPart = servletApplication.getServletURL() + "?client="+(J.isEmpty(getClientId())? "0" : getClientId())+"&external.autoLogin=1&jsenabled=";
		forwardUrlJavascript = servletApplication.rewrite(forwardUrlPart+"1");
		forwardUrlNoJavascript = servletApplication.rewrite(forwardUrlPart+"0");
	}

	public void reset() {
		login = "";
		showLoginMessage = false;
		showLoggedOutMessage = false;
		showExpiredMessage = false;
		showWrongPasswordMessage = false;
		showLoginLockedMessage = false;
		showContactAdminMessage = false;
	}

	public String getLogin() {
		return login;
	}

	public String getLoginDesc() {
		return loginDesc;
	}

	public String getPasswordDesc() {
		return passwordDesc;
	}

	/**
	 * Each message getter returns null while its flag is false, so a template can show a message
	 * just by testing for null.
	 */
	public String getLoginMessage() {
		return showLoginMessage ? loginMessage : null;
	}

	public String getLoggedOutMessage() {
		return showLoggedOutMessage ? loggedOutMessage : null;
	}

	public String getExpiredMessage() {
		return showExpiredMessage ? expiredMessage : null;
	}

	public String getWrongPasswordMessage() {
		return showWrongPasswordMessage ? wrongPasswordMessage : null;
	}

	public String getLoginLockedMessage() {
		return showLoginLockedMessage ? loginLockedMessage : null;
	}

	public String getContactAdminMessage() {
		return showContactAdminMessage ? contactAdminMessage : null;
	}

	public String getImageAlias() {
		return "images/";
	}

	public String getLogoName() {
		return logoName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getBackgroundColor() {
		// The background color goes through Value.toHex and gets a leading "#" so it can be used
		// as a CSS color.
		return "#" + Value.toHex(visualConfig.getBackgroundColor());
	}

	public String getEncodedURL() {
		return encodedUrl;
	}

	public String getClientId() {
		return this.clientId;
	}

	public boolean isMailto(String entry) {
		// Tests the value part of an entry parsed as a name-value pair; getCaption returns the
		// name part of the same parse.
		return getUrl( entry ).startsWith( "mailto:" );
	}

	public String getUrl(String entry) {
		NameValuePair nameValuePair = NameValuePair.parse(entry);
		return nameValuePair.getValue();
	}

	public String getCaption(String entry) {
		NameValuePair nameValuePair = NameValuePair.parse(entry);
		return nameValuePair.getName();
	}

	public String getAutoLoginCaption() {
		return autoLoginCaption;
	}

	public boolean getSupportClearAutoLogin() {
		return supportClearAutoLogin;
	}

	public StringList getCaptions(String area, String template,
			String separator) {
		return new StringList(captions.getAllCaptions(area, template),
				separator);
	}

	/**
	 * Defaults to allowing a skip; the effective answer also depends on forceLoginScreen.
	 */
	private boolean skipLogin = true;
	private String forwardUrlJavascript;
	private String forwardUrlNoJavascript;

	/**
	 * Whether the login screen may be skipped.
	 *
	 * Overridden by forceLoginScreen property.
	 */
	public boolean getSkipLogin() {
		// With skipLogin true and forceLoginScreen true this returns false, so forcing always
		// shows the screen whatever setSkipLogin was given.
		return skipLogin && !forceLoginScreen;
	}

	/**
	 * Set whether the login screen may be skipped.
	 */
	public void setSkipLogin(boolean value) {
		skipLogin = value;
	}

	public String createForwardUrl(boolean js) {
		if(js) {
			return forwardUrlJavascript;
		}
		return forwardUrlNoJavascript;
	}

	/**
	 * Set to true to always display login screen.
	 *
	 * Overrides skipLogin property.
	 */
	public void setForceLoginScreen(boolean value) {
		forceLoginScreen = value;
	}

	public static String getLockedDurationMessage(Translator t) {
		String ret;
		Float lockedDuration = PasswordManagerConfig.getInstance().getLockedDuration();
		// A null, zero or negative duration falls to the generic lock message that has no time in
		// it.
		if (lockedDuration != null && lockedDuration > 0) {
			// Treats the configured value as hours, so 0.5 becomes 0.5 × 3,600,000 = 1,800,000 ms,
			// and the cast drops any fraction of a millisecond.
			long millis = (long)(lockedDuration * 60 * 60 * 1000);
			String formattedDuration = DurationUtils.formatTranslate(t, millis);
			
			LocalizedString loc = Loc.local("System", "Too many failed login attempts. Please try again in $0.");
			// The formatted duration fills the $0 placeholder before the text is rendered with the
			// given translator.
			loc.addReplacement(formattedDuration);
			ret = loc.toString(t);
		} else {
			LocalizedString loc = Loc.local("System", "This login was locked due to too many failed login attempts.");
			ret = loc.toString(t);
		}
		return ret;
	}
}
