/*
 * Maps a User to and from a stored User document. One constructor wraps an existing Document, and
 * getUser then builds the User from its fields on the first call and caches it. The other
 * constructor wraps a User and a Datastore, and createDocument turns that User into a Document
 * from the datastore's global User template. Each field written back carries the user's own change
 * flag, so the document's changed state follows the in-memory user. The document and datastore
 * fields used here come from AccessDocument.
 */
package com.cyteto.v20.access.persistence;

import com.cyteto.v20.access.NewUser;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.util.DateTime;

public class UserDocument extends AccessDocument {
	
	
	/**
	 * Template name passed to Templates.getGlobalTemplate when a document is built.
	 */
	public static final String DOCUMENT_TYPE = "User";
	
	
	
	/**
	 * Set by the User constructor or filled lazily by getUser; createDocument dereferences it with
	 * no null check, so it must be set before that runs.
	 */
	private User user;
	
	
	
	public UserDocument( User user, Datastore datastore ) {
		super( datastore );
		this.user = user;
	}
	
	
	
	/**
	 * Wraps a stored document; user stays null until getUser builds it.
	 */
	public UserDocument( Document doc ) {
		super( doc );
	}
	
	
	
	/**
	 * Builds the User from the document on the first call and returns that same instance
	 * afterwards; a User passed to the other constructor is returned as is.
	 */
	public User getUser() {
		if ( this.user == null ) {
			user = createUser();
		}
		return user;
	}
	
	
	
	/**
	 * Copies each stored field onto a new User. Dates and the optional template fields are set
	 * only when present, so an absent value leaves the User's own default in place. The final
	 * setUnchanged makes the freshly loaded user report no pending edits, so writing it back marks
	 * every field unchanged unless the user is edited first.
	 */
	private User createUser() {
		User u = new User( 
			document.intValue( "Id" ), 
			document.getClientId(), 
			document.getPrimaryKey() );
		u.setIndividualAccessRights( document.getAccessRights() );
		u.setName( document.stringValue( "Name" ) );
		u.setLogin( document.stringValue( "Login" ) );
		u.setPassword( document.stringValue( "Password" ) );
		u.setSalt( document.stringValue( "Salt" ) );
		u.setDescription( document.stringValue( "Description" ) );
		u.setActive( document.booleanValue( "Active" ) );
		u.setAdministrativeAccess( document.booleanValue( "AdministrativeAccess" ) );
		u.setEmail( document.stringValue( "Email" ) );
		u.setLanguage( document.stringValue( "Language" ) );
		u.setLocale( document.stringValue( "Locale" ) );
		u.setIsLoggedIn( document.booleanValue( "IsLoggedIn" ) );
		u.setSSOKey( document.stringValue( "SSOKey" ) );
		u.setSamlNameId( document.stringValue( "SamlNameId" ) );
		u.setClientAccessMask( document.stringValue( "ClientAccessMask" ) );
		u.setTotpDisabled( document.booleanValue( "TotpDisabled" ) );
		u.setTotpSecret( document.stringValue( "TotpSecret" ) );
		u.setTotpNoMfaLogins( document.intValue( "TotpNoMfaLogins" ) );
		
		// TotpLastMfaLogin is tested with document.isNull before it is read, whereas the two dates
		// below are checked on the returned DateTime for null or an empty value.
		if ( !document.isNull( "TotpLastMfaLogin" ) ) {
			u.setTotpLastMfaLogin( document.dateValue( "TotpLastMfaLogin" ).getTime() );
		}
		
		DateTime d;
		d = document.dateValue( "PasswordChanged" );
		if ( d != null && ! d.isNull() ) {
			u.setPasswordChanged( d.getTime() );
		}
		d = document.dateValue( "LastLogin" );
		if ( d != null && ! d.isNull() ) {
			u.setLastLogin( d.getTime() );
		}
		
		// The stored DefaultRole link is resolved through RoleLink for this client; an empty link
		// leaves the default role unset.
		RoleLink roleLink = RoleLink.forLink( 
			document.getApplication(), 
			document.getClientId(),
			document.documentLinkValue( "DefaultRole" ) );
		if ( ! roleLink.isNull() ) {
			u.setDefaultRole( roleLink.getRoleId() );
		}
		
		if ( document.hasValue( "IntroTemplate" ) ) {
			u.setIntroTemplate( document.stringValue( "IntroTemplate" ) );
		}
		if ( document.hasValue( "PortalTemplate" ) ) {
			u.setPortalTemplate( document.stringValue( "PortalTemplate" ) );
		}
		if ( document.hasValue( "PortalTemplates" ) ) {
			u.setPortalTemplates( document.collectionValue( "PortalTemplates" ) );
		}
		if ( document.hasValue( "ForceIntroTemplate" ) ) {
			u.setForceIntroTemplate( document.booleanValue( "ForceIntroTemplate" ) );
		}
		if ( document.hasValue( "ForcePortalTemplate" ) ) {
			u.setForcePortalTemplate( document.booleanValue( "ForcePortalTemplate" ) );
		}
		
		u.setUnchanged();
		return u;
	}



	/**
	 * Builds a document for the wrapped user from this datastore's global User template, and
	 * throws IllegalStateException when that template is missing.
	 */
	@Override
	protected Document createDocument() {
		Application application = datastore.getApplication();
		DocumentTemplate t = Templates.getGlobalTemplate( datastore.getName(), DOCUMENT_TYPE );
		if ( t == null ) {
			throw new IllegalStateException( "Could not find User document template." );
		}
		
		// A user counts as persistent unless it is a NewUser that has not been saved yet.
		boolean isNewUser = user instanceof NewUser;
		boolean isPersistent = ! isNewUser || ((NewUser)user).getSaved();

		Document doc;
		// Superusers and persistent users take the quiet path; any other user gets its document
		// from createNew, the only path that does not copy user.getId() into the document.
		if ( user.isSuperuser() || isPersistent ) {
			// Create the document without marking it as new, keeping the user's id.
			doc = t.createQuietly( application, datastore, user.getClientId() );
			doc.setValue( "Id", user.getId().intValue() );
		}
		else {
			doc = t.createNew( application, datastore, user.getClientId() );
		}

		// Access rights are copied first. The Id call after this reuses the value already in the
		// document, so it applies only the user's Id change flag.
		doc.setAccessRights( user.getIndividualAccessRights() );
		
		set( doc, "Id", doc.getValue( "Id" ), user.getIdChanged() );
		
		set( doc, "Name", new Value( user.getName() ), user.getNameChanged() );
		set( doc, "Description", new Value( user.getDescription() ), user.getDescriptionChanged() );
		set( doc, "Active", new Value( user.getActive() ), user.getActiveChanged() );
		set( doc, "Email", new Value( user.getEmail() ), user.getEmailChanged() );
		set( doc, "Language", new Value( user.getLanguage() ), user.getLanguageChanged() );
		set( doc, "Locale", new Value( user.getLocale() ), user.getLocaleChanged() );
		set( doc, "Login", new Value( user.getLogin() ), user.getLoginChanged() );
		set( doc, "Password", new Value( user.getPassword() ), user.getPasswordFieldChanged() );
		set( doc, "Salt", new Value( user.getSalt() ), user.getSaltChanged() );
		// A null LastLogin is written as a Value built from the byte 4 rather than a DateTime;
		// PasswordChanged below is handled the same way.
		Value value = user.getLastLogin() == null 
			? new Value( (byte) 4 ) 
			: new Value( new DateTime( user.getLastLogin() ) );
		set( doc, "LastLogin", value, user.getLastLoginChanged() );
		// PasswordChanged takes isPasswordChanged as its change flag, separate from
		// getPasswordFieldChanged, which governs the Password field.
		value = user.getPasswordChanged() == null 
			? new Value( (byte) 4 ) 
			: new Value( new DateTime( user.getPasswordChanged() ) );
		set( doc, "PasswordChanged", value, user.isPasswordChanged() );
		set( doc, "IsLoggedIn", new Value( user.isLoggedIn() ), user.getIsLoggedInChanged() );
		set( doc, "AdministrativeAccess", new Value( user.getAdministrativeAccess() ), user.getAdministrativeAccessChanged() );
		set( doc, "ClientAccessMask", new Value( user.getClientAccessMask() ), user.getClientAccessMaskChanged() );
		set( doc, "SSOKey", new Value( user.getSSOKey() ), user.getSSOKeyChanged() );
		set( doc, "SamlNameId", new Value( user.getSamlNameId() ), user.getSamlNameIdChanged() );
		set( doc, "TotpDisabled", new Value( user.getTotpDisabled() ), user.getTotpDisabledChanged() );
		set( doc, "TotpSecret", new Value( user.getTotpSecret() ), user.getTotpSecretChanged() );
		set( doc, "TotpNoMfaLogins", new Value( user.getTotpNoMfaLogins() ), user.getTotpNoMfaLoginsChanged() );
		set( doc, "TotpLastMfaLogin", new Value( user.getTotpLastMfaLogin() ), user.getTotpLastMfaLoginChanged() );
		
		// The default role id is stored as a document link built for the user's client id.
		RoleLink rl = new RoleLink( user.getClientId(), user.getDefaultRole() );
		value = new Value( rl.getDocumentLink( application ) );
		set( doc, "DefaultRole", value, user.getDefaultRoleChanged() );
		
		set( doc, "IntroTemplate", new Value( user.getIntroTemplate() ), user.getIntroTemplateChanged() );
		set( doc, "PortalTemplate", new Value( user.getPortalTemplate() ), user.getPortalTemplateChanged() );
		set( doc, "PortalTemplates", new Value( user.getPortalTemplate() ), user.getPortalTemplatesChanged() );
		set( doc, "ForceIntroTemplate", new Value( user.getForceIntroTemplate() ), user.getForceIntroTemplateChanged() );
		set( doc, "ForcePortalTemplate", new Value( user.getForcePortalTemplate() ), user.getForcePortalTemplateChanged() );
		
		return doc;
	}
	
	
	
	/**
	 * When the change flag is set, the field's Value is replaced and marked changed. Otherwise the
	 * new content is copied into the existing Value and marked unchanged, so a field the user
	 * never edited still holds the user's current value but reports no change.
	 */
	private void set( Document doc, String fieldName, Value value, boolean isChanged ) {
		if ( isChanged ) {
			doc.setValue( fieldName, value );
			doc.getValue( fieldName ).setChanged();
		}
		else {
			doc.getValue( fieldName ).setValue( value );
			doc.getValue( fieldName ).setUnchanged();
		}
	}
	
	

}
