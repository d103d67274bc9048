package com.cyteto.v20.saml;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.authentication.AuthenticationPluginConfig;
import com.cyteto.v20.access.cert.X509Certificate;
import com.cyteto.v20.access.cert.X509CertificateProvider;
import com.cyteto.v20.log.Logger;
import com.onelogin.saml2.exception.SettingsException;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

/**
* This class takes care of loading SAML settings.
* Settings are loaded from two sources:
* 1) From project internal information - SP entityID, callback url
* 2) From AuthenticationPluginConfig - IdP entityID, SSO url, X509Certificate
*/
public final class SamlSettingsProvider {

	/**
	 * Returns <code>String</code> which represents xml formatted
	 * Saml metadata for current project. This metadata is intended
	 * for IdP configuration. */
	static String getSPMetadata() throws SettingsException, CertificateEncodingException {

		// Metadata needs only the meta flags and the service provider side, so no plugin config is
		// required here.
		Map<String, Object> properties = new HashMap<>();

		fillMeta(properties);
		fillServiceProvider(properties);

		SettingsBuilder builder = new SettingsBuilder();
        return builder.fromValues(properties).build().getSPMetadata();
	}

	/**
	 * Utility method. Returns <code>Saml2Settings</code> object
	 * that is built according to <code>AuthenticationPluginConfig</code> which contains information
	 * for current IdP.
	 */
	public static Saml2Settings getSettings(AuthenticationPluginConfig config) throws SettingsException {
		Map<String, Object> properties = new HashMap<>();

		fillMeta(properties);
		fillServiceProvider(properties);
		// Added last; certificate text that cannot be parsed fails the whole build with code 5.
		fillIdentityProvider(properties, config);

		SettingsBuilder builder = new SettingsBuilder();

		return builder.fromValues(properties).build();
	}

	/**
	 * Adds the strict and debug flags to properties configuration.
	 */
	private static void fillMeta(Map<String, Object> properties) {
		// In strict mode the OneLogin toolkit rejects messages that do not follow SAML rules or
		// lack expected signatures.
		properties.put("onelogin.saml2.strict", true);
		properties.put("onelogin.saml2.debug", false);
	}

	/**
	 * Adds Service Provider information from project configuration to properties configuration.
	 */
	private static void fillServiceProvider(Map<String, Object> properties) throws SettingsException {

		properties.put("onelogin.saml2.organization.name", "Sample Vendor Ltd");
		properties.put("onelogin.saml2.organization.displayname", "SampleVendor");
		properties.put("onelogin.saml2.organization.url", "http://vendor.example");
		properties.put("onelogin.saml2.organization.lang", "de");

		properties.put("onelogin.saml2.contacts.support.given_name", "Sample Vendor Helpdesk");
		properties.put("onelogin.saml2.contacts.support.email_address", "helpdesk@vendor.example");

		try {
			// Certificate failures are rethrown as SettingsException code 2, the same code used
			// for a malformed server address.
			addServiceProviderCertificate( properties );
		} catch (CertificateException ex) {
			throw new SettingsException(ex.getMessage(), 2);
		}

		String baseUrl = SamlModule.createServerAddress();

		properties.put("onelogin.saml2.sp.entityid", baseUrl+"/saml");
		try {
			// Building a URL checks the base address; the entity ID above is stored as a plain
			// string with no such check.
			properties.put("onelogin.saml2.sp.assertion_consumer_service.url", new URL(baseUrl + "/saml/acs"));
		} catch ( MalformedURLException ignored ) {
			throw new SettingsException( "Server Address URL is malformed ("+baseUrl+")", 2 );
		}
	}

	/**
	 * Tries to load certificate and adds it to  properties configuration.
	 */
	private static void addServiceProviderCertificate( Map<String, Object> properties ) throws CertificateException {

		boolean shouldGenerate = SamlModule.shouldGenerateCertificate();
		X509Certificate cert = X509CertificateProvider.getCertificate( "Saml", shouldGenerate );

		// With no certificate, the SP certificate and key entries stay unset and the settings are
		// still built.
		if ( cert != null ) {

			properties.put("onelogin.saml2.sp.x509cert", cert.getCertificate() );
			properties.put("onelogin.saml2.sp.privatekey", cert.getPrivateKey() );

		} else if ( !shouldGenerate ) {

			// The warning is logged only when generation is off.
			Logger logger = BSM.getLogger( "saml" );
			logger.info( "---- CERTIFICATE CONFIG WARNING ----" );
			logger.info( "Generation of self signed certificate is disabled, but no (valid) certificate was provided." );
			logger.info( "------------------------------------" );
		}
	}

	/**
	 * Adds Identity Provider certificate, entityID and SSO url from the plugin config to properties configuration.
	 */
	private static void fillIdentityProvider(Map<String, Object> properties, AuthenticationPluginConfig config) throws SettingsException {

		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");

			String certificate = config.getIdPPublicCert();
			// With no IdP certificate configured, the idp.x509cert entry is left out.
			if (certificate != null) {
				InputStream is = new ByteArrayInputStream( certificate.getBytes() );
				java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) factory.generateCertificate( is );
				properties.put("onelogin.saml2.idp.x509cert", cert);
			}
		} catch (CertificateException e) {

			// Code 5 marks IdP certificate problems, separate from the SP-side code 2.
			throw new SettingsException( "Could not parse certificate for AuthenticationPluginConfig ("+config.getName()+").", 5 );
		}

		String entityId = "";
		String ssoUrl = "";
		if ( config != null ) {
			entityId = config.getIdPEntityIdUrl();
			ssoUrl = config.getIdPSsoUrl();
		}

		properties.put("onelogin.saml2.idp.entityid", entityId);
		properties.put("onelogin.saml2.idp.single_sign_on_service.url", ssoUrl);
	}
}
