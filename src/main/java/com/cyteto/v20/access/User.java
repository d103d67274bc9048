/*
 * Holds one user's account data for a client, tracks which fields have been modified, and caches
 * access lists derived from the user's groups. Most setters compare the new value with the current
 * one. Only on a real difference do they store it and set that field's bit in a lazily created
 * BitSet. The matching get...Changed methods read those bits, and setUnchanged drops them all at
 * once. Access checks start from getGroups, which loads the client's groups from the AccessManager
 * once and keeps those that contain this user and are not generic user groups. The relative-of,
 * friend-of and creatable-document sets are unions built from that cached group set. The
 * Document-based checks also evaluate each matching group's condition against the document.
 */
package com.cyteto.v20.access;

import com.cyteto.v20.J;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.base.SimpleContext;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.ObjectUtils;
import com.cyteto.v20.util.StringUtils;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final Integer NO_USER = Integer.valueOf(-1);

    /**
     * Id 0; the constructor sets superuser exactly when the new user's id equals this value.
     */
    public static final Integer SUPERUSER = Integer.valueOf(0);

    /**
     * Bit positions in the changes BitSet, one per tracked field, running from 0 for NAME to 27
     * for PORTAL_TEMPLATES. Each must stay distinct, or two fields would share a single change
     * flag.
     */
    private static int NAME = 0;

    private static int DESCRIPTION = 1;

    private static int LOGIN = 2;

    private static int ACTIVE = 3;

    private static int LANGUAGE = 4;

    private static int ADMINISTRATIVE_ACCESS = 5;

    private static int EMAIL = 6;

    private static int DEFAULT_ROLE = 7;

    private static int SSO_KEY = 8;

    private static int CLIENT_ID = 9;

    private static int CLIENT_ACCESS_MASK = 10;

    private static int LOCALE = 11;

    private static int LAST_LOGIN = 12;

    private static int IS_LOGGED_IN = 13;

    private static int PASSWORD_CHANGED = 14;

    private static int PASSWORD = 15;

    private static int ID = 16;

    private static int INTRO_TEMPLATE = 17;

    private static int FORCE_INTRO_TEMPLATE = 18;

    private static int SALT = 19;

    private static int PORTAL_TEMPLATE = 20;

    private static int FORCE_PORTAL_TEMPLATE = 21;

    private static int SAML_NAME_ID = 22;

    private static int TOTP_DISABLED = 23;

    private static int TOTP_SECRET = 24;

    private static int TOTP_NO_MFA_LOGINS = 25;

    private static int TOTP_LAST_MFA_LOGIN = 26;

    private static int PORTAL_TEMPLATES = 27;

    private boolean active;

    private boolean administrativeAccess;

    private String description;

    protected Integer id;

    private boolean isLoggedIn;

    private String language;

    private String locale;

    private String login;

    private String name;

    private String password;

    private String salt;

    private String email;

    /**
     * Cached union of every qualifying group's relative-of templates; null means not yet built,
     * and cleanCache resets it to null.
     */
    private Set<String> relativeOf;

    /**
     * Cached union of every qualifying group's friend-of templates; null means not yet built, and
     * cleanCache resets it to null.
     */
    private Set<String> friendOf;

    /**
     * Cached union of the groups' creatable documents; cleanCache does not reset it, so once built
     * it lasts for the life of the instance.
     */
    private Set<String> creatableDocuments;

    /**
     * Cached groups this user belongs to, filtered by getGroups; built on first use and not
     * cleared by cleanCache.
     */
    private Set<Group> groups;

    /**
     * Change marks indexed by the bit constants; null means no bit has been set since construction
     * or the last setUnchanged.
     */
    private BitSet changes;

    private Date lastLogin;

    private Integer defaultRoleId;

    private String ssoKey;

    private String samlNameId;

    private String clientId;

    private String clientAccessMask;

    protected Long primaryKey;

    private boolean totpDisabled;

    private String totpSecret;

    private int totpNoMfaLogins;

    private Date totpLastMfaLogin;

    private Date passwordChanged;

    /**
     * The superuser flag comes from the id here: id 0 gives true, and any other id gives false.
     * setClientId runs last. If the given client id differs from the still-unset field, CLIENT_ID
     * is already marked as changed on a fresh instance.
     */
    public User( int id, String clientId, Long primaryKey ) {
        this.id = id;
        this.primaryKey = primaryKey;
        superuser = id == SUPERUSER.intValue();
        setClientId( clientId );
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String emailAddress) {
        // Like the other string setters, this stores the value and marks EMAIL only when
        // StringUtils.equal reports a difference, so writing the same value again leaves the
        // change flag untouched.
        if ( !StringUtils.equal( emailAddress, email, false, false, false ) ) {
            this.email = emailAddress;
            setBit( EMAIL );
        }
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        if ( !StringUtils.equal( name, this.name, false, false, false ) ) {
            this.name = name;
            setBit( NAME );
        }
    }

    public Integer getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        if ( !StringUtils.equal( description, this.description, false, false, false ) ) {
            this.description = description;
            setBit( DESCRIPTION );
        }
    }

    public String getLogin() {
        return login;
    }

    public void setLogin( String login ) {
        if ( !StringUtils.equal( login, this.login, false, false, false ) ) {
            this.login = login;
            setBit( LOGIN );
        }
    }

    /**
     * Drops only the relative-of and friend-of unions. On next use they are rebuilt from the
     * still-cached group set, so group templates are read again but group membership is not
     * queried again.
     */
    public void cleanCache() {
        relativeOf = null;
        friendOf = null;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive( boolean active ) {
        // Boolean setters compare directly and mark their bit only when the flag actually flips.
        if ( this.active != active ) {
            this.active = active;
            setBit( ACTIVE );
        }
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage( String language ) {
        if ( !StringUtils.equal( language, this.language, false, false, false ) ) {
            this.language = language;
            setBit( LANGUAGE );
        }
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale( String locale ) {
        // Uses a different flag combination for StringUtils.equal than the other string setters,
        // so what counts as unchanged for the locale can differ from them.
        if ( !StringUtils.equal( locale, this.locale, true, true, false ) ) {
            this.locale = locale;
            setBit( LOCALE );
        }
    }

    public String getPassword() {
        return password;
    }

    public String getSalt() {
        return salt;
    }

    public void setPassword( String password ) {

        if ( !StringUtils.equal( password, this.password, false, false, false ) ) {
            this.password = password;
            setBit( PASSWORD );
        }

    }

    public void setSalt( String salt ) {

        if ( !StringUtils.equal( salt, this.salt, false, false, false ) ) {
            this.salt = salt;
            setBit( SALT );
        }

    }

    public boolean getAdministrativeAccess() {
        return administrativeAccess;
    }

    public void setAdministrativeAccess( boolean administrativeAccess ) {
        if ( administrativeAccess != this.administrativeAccess ) {
            this.administrativeAccess = administrativeAccess;
            setBit( ADMINISTRATIVE_ACCESS );
        }
    }

    @Override
    public String toString() {
        return id + " " + name;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public void setIsLoggedIn( boolean isLoggedIn ) {
        if ( isLoggedIn != this.isLoggedIn ) {
            this.isLoggedIn = isLoggedIn;
            setBit( IS_LOGGED_IN );
        }
    }

    /**
     * Scans groups in the cached HashSet's iteration order, which is unspecified. It stops at the
     * first group whose relative-of templates hold either the qualified datastore.documentType key
     * or the bare type, and whose condition does not reject the document. Example: datastore ds
     * and type Order match a group listing ds.Order or Order. When ConditionManager.getInstance()
     * returns null, condition checks are skipped and a template match alone yields true.
     */
    public synchronized boolean isGeneralRelativeOf( AccessManager accessManager,
            Document document, AccessManager.UserWasFoundIn userWasFoundIn ) {

        String datastore = document.getDatastoreName();
        String documentType = document.getDocumentType();
        Application application = document.getApplication();
        ConditionManager conditionManager = ConditionManager.getInstance();

        for ( Group group : getGroups( accessManager ) ) {

            Set<String> templates = group.getRelativeOfTemplates();

            // deep check -> the group must contain the document type
            if ( templates.contains( datastore + "." + documentType ) || templates.contains( documentType ) ) {

                // now, also check whether a group condition is set -> and if so, check it
                if ( conditionManager == null
                        || evaluateGroupCondition( group, document, application, conditionManager ) ) {

                    // Records which group granted the match so the caller can inspect it; a null
                    // holder simply skips this.
                    if ( userWasFoundIn != null ) {
                        userWasFoundIn.setGroup( group );
                    }
                    return true;

                }

            }

        }

        return false;

    }

    /**
     * Same scan as the relative-of version, but over friend-of templates; the condition manager
     * goes straight to evaluateGroupCondition without the null shortcut used there.
     */
    public synchronized boolean isGeneralFriendOf(
            AccessManager accessManager,
            Document document,
            AccessManager.UserWasFoundIn userWasFoundIn ) {

        String datastore = document.getDatastoreName();
        String documentType = document.getDocumentType();
        Application application = document.getApplication();
        ConditionManager conditionManager = ConditionManager.getInstance();

        for ( Group group : getGroups( accessManager ) ) {

            Set<String> templates = group.getFriendOfTemplates();

            // deep check -> the group must contain the document type
            if ( templates.contains( datastore + "." + documentType ) || templates.contains( documentType ) ) {

                // now, also check whether a group condition is set -> and if so, check it
                if ( evaluateGroupCondition( group, document, application, conditionManager ) ) {

                    if ( userWasFoundIn != null ) {
                        userWasFoundIn.setGroup( group );
                    }
                    return true;

                }

            }

        }

        return false;

    }

    /**
     * Defaults to allowing: it returns true when the group names no condition, or when the manager
     * has no condition by that name for the document's client id.
     */
    private synchronized boolean evaluateGroupCondition(
            Group group, Document document, Application application, ConditionManager conditionManager ) {

        Condition condition;
        if ( group.getCondition() != null
                && ( condition = conditionManager.get( document.getClientId(), group.getCondition() ) ) != null ) {

            // The context carries the document's application and the document itself; its third
            // argument is null.
            ConditionContext conditionContext = new SimpleContext( application, document, null );
            com.cyteto.v20.condition.EvaluationResult result =
                    condition.evaluate( conditionContext, ShowMessage.If.Never );
            // Only an explicit False result rejects the group; any other result type falls through
            // to true.
            if ( result.getResult() == ConditionResult.Type.False ) {
                return false;
            }

        }

        return true;

    }

    /**
     * Checks the cached union of all groups' templates rather than each group, and evaluates no
     * group conditions. The qualified key is tried only for a non-empty datastore name; otherwise,
     * or when it misses, the bare type decides. Example: ds and Order check ds.Order and then
     * Order, while null and Order check only Order.
     */
    public synchronized boolean isGeneralRelativeOf(
            AccessManager accessManager, String datastoreName, String documentType ) {

        boolean result = false;
        Set<String> templates = getRelativeOf( accessManager );

        if ( datastoreName != null && !datastoreName.isEmpty() ) {
            result = templates.contains( datastoreName + "." + documentType );
        }

        if ( !result ) {
            result = templates.contains( documentType );
        }

        return result;

    }

    /**
     * Friend-of counterpart of the string overload above, with the same qualified-then-bare lookup
     * and no condition evaluation.
     */
    public synchronized boolean isGeneralFriendOf(
            AccessManager accessManager, String datastoreName, String documentType ) {

        boolean result = false;
        Set<String> templates = getFriendOf( accessManager );

        if ( datastoreName != null && !datastoreName.isEmpty() ) {
            result = templates.contains( datastoreName + "." + documentType );
        }

        if ( !result ) {
            result = templates.contains( documentType );
        }

        return result;

    }

    /**
     * Built on the first call from all the user's groups and returned as the cached set itself, so
     * a caller that modifies the returned set changes the cache.
     */
    public synchronized Set<String> getCreatableDocuments( AccessManager accessManager ) {

        if ( creatableDocuments == null ) {

            creatableDocuments = new HashSet<String>();

            for ( Group group : getGroups( accessManager ) ) {
                creatableDocuments.addAll( group.getCreatableDocuments() );
            }

        }

        return creatableDocuments;

    }

    /**
     * Not synchronized itself; its only caller is a synchronized public overload, which guards
     * this lazy build.
     */
    private Set<String> getRelativeOf( AccessManager accessManager ) {

        if ( relativeOf == null ) {

            relativeOf = new HashSet<String>();

            for ( Group group : getGroups( accessManager ) ) {
                relativeOf.addAll( group.getRelativeOfTemplates() );
            }

        }

        return relativeOf;

    }

    private Set<String> getFriendOf( AccessManager accessManager ) {

        if ( friendOf == null ) {

            friendOf = new HashSet<String>();

            for ( Group group : getGroups( accessManager ) ) {
                friendOf.addAll( group.getFriendOfTemplates() );
            }

        }

        return friendOf;

    }

    /**
     * Walks every group the AccessManager returns for this user's client. It keeps those for which
     * hasUser accepts this user, and drops those that BsmAccessLogic classifies as generic by
     * their name.
     */
    private Set<Group> getGroups( AccessManager accessManager ) {

        if ( groups == null ) {

            groups = new HashSet<Group>();
            // The client id is read only while the set is first built, so a later setClientId does
            // not refresh the cached groups.
            Iterator<Group> i = accessManager.getGroups( getClientId() );
            while ( i.hasNext() ) {
                Group group = i.next();
                if ( accessManager.hasUser( group, this, true ) ) {
                    if ( !BsmAccessLogic.isGenericUserGroup( group.getName() ) ) {
                        groups.add( group );
                    }
                }
            }

        }

        return groups;
    }

    @Override
    public boolean equals( Object o ) {
        if ( !( o instanceof User ) ) return false;
        User other = (User) o;
        // Two users are equal only with equal ids and equal client ids. hashCode below uses the id
        // alone, which stays consistent because equal users always share an id.
        return getId().equals( other.getId() ) && J.equal( clientId, other.getClientId() );
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public boolean getNameChanged() {
        return getBit( NAME );
    }

    public boolean getDescriptionChanged() {
        return getBit( DESCRIPTION );
    }

    public boolean getLoginChanged() {
        return getBit( LOGIN );
    }

    public boolean getActiveChanged() {
        return getBit( ACTIVE );
    }

    public boolean getLanguageChanged() {
        return getBit( LANGUAGE );
    }

    public boolean getAdministrativeAccessChanged() {
        return getBit( ADMINISTRATIVE_ACCESS );
    }

    public boolean getEmailChanged() {
        return getBit( EMAIL );
    }

    public boolean getSSOKeyChanged() {
        return getBit( SSO_KEY );
    }

    public boolean getClientIdChanged() {
        return getBit( CLIENT_ID );
    }

    public boolean getClientAccessMaskChanged() {
        return getBit( CLIENT_ACCESS_MASK );
    }

    public boolean getLocaleChanged() {
        return getBit( LOCALE );
    }

    /**
     * A null BitSet means no field has been marked, so every change query answers false.
     */
    private boolean getBit( int index ) {
		if ( changes == null ) {
			return false;
		}
		else {
			return changes.get( index );
		}
    }

    /**
     * The size hint of 7 is below the highest index, 27, but a BitSet grows on set, so every index
     * constant works.
     */
    private void setBit( int index ) {
		if ( changes == null ) {
			changes = new BitSet( 7 );
		}
		changes.set( index );
    }

    /**
     * Forgets every change mark in one step, so the next round of setter calls reports only new
     * differences.
     */
    public void setUnchanged() {
        changes = null;
    }

    public Date getPasswordChanged() {
        return passwordChanged;
    }

    /**
     * Marks PASSWORD_CHANGED only on a difference, but assigns the Date every time, so an equal
     * Date object still replaces the stored reference.
     */
    public void setPasswordChanged( Date passwordChanged ) {
        if ( !J.equal( passwordChanged, this.passwordChanged ) ) {
            setBit( PASSWORD_CHANGED );
        }
        this.passwordChanged = passwordChanged;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin( Date lastLogin ) {
        if ( !J.equal( lastLogin, this.lastLogin ) ) {
            this.lastLogin = lastLogin;
            setBit( LAST_LOGIN );
        }
    }

    public Integer getDefaultRole() {
        return defaultRoleId;
    }

    public void setDefaultRole( Integer roleId ) {
        if ( !ObjectUtils.equal( defaultRoleId, roleId, true ) ) {
            defaultRoleId = roleId;
            setBit( DEFAULT_ROLE );
        }
    }

    public boolean getDefaultRoleChanged() {
        return getBit( DEFAULT_ROLE );
    }

    public String getSSOKey() {
        return ssoKey;
    }

    public void setSSOKey( String ssoKey ) {
        if ( !StringUtils.equal( ssoKey, this.ssoKey, false, false, false ) ) {
            this.ssoKey = ssoKey;
            setBit( SSO_KEY );
        }
    }

    public String getSamlNameId() {
        return samlNameId;
    }

    public void setSamlNameId( String samlNameId ) {
        if ( !StringUtils.equal( samlNameId, this.samlNameId, false, false, false ) ) {
            this.samlNameId = samlNameId;
            setBit( SAML_NAME_ID );
        }
    }

    public boolean getSamlNameIdChanged() {
        return getBit( SAML_NAME_ID );
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId( String clientId ) {
        if ( !StringUtils.equal( clientId, this.clientId, false, false, false ) ) {
            this.clientId = clientId;
            setBit( CLIENT_ID );
        }
    }

    public String getClientAccessMask() {
        return clientAccessMask;
    }

    public void setClientAccessMask( String clientAccessMask ) {
        if ( !StringUtils.equal( clientAccessMask, this.clientAccessMask, false, false, false ) ) {
            this.clientAccessMask = clientAccessMask;
            setBit( CLIENT_ACCESS_MASK );
        }
    }

    /**
     * Written only by the constructor from the id; this initializer runs before the constructor
     * body and is then overwritten.
     */
    protected boolean superuser = false;

    public boolean isSuperuser() {
        return superuser;
    }

    public Long getPrimaryKey() {
        return primaryKey;
    }

    public boolean getLastLoginChanged() {
        return getBit( LAST_LOGIN );
    }

    /**
     * Reports the bit of the passwordChanged date; getPasswordFieldChanged below reports the
     * password string itself.
     */
    public boolean isPasswordChanged() {
        return getBit( PASSWORD_CHANGED );
    }

    public boolean getPasswordFieldChanged() {
        return getBit( PASSWORD );
    }

    public boolean getSaltChanged() {
        return getBit( SALT );
    }

    public boolean getIsLoggedInChanged() {
        return getBit( IS_LOGGED_IN );
    }

    public boolean getIdChanged() {
        return getBit( ID );
    }

    private String introTemplate;

    public String getIntroTemplate() {
        return introTemplate;
    }

    public void setIntroTemplate( String introTemplate ) {
        if ( !J.equal( this.introTemplate, introTemplate ) ) {
            this.introTemplate = introTemplate;
            setBit( INTRO_TEMPLATE );
        }
    }

    public boolean getIntroTemplateChanged() {
        return getBit( INTRO_TEMPLATE );
    }

    private String portalTemplate;

    public String getPortalTemplate() {
        return portalTemplate;
    }

    /**
     * Final list whose contents setPortalTemplates replaces in place; the getter hands out copies
     * instead of this list.
     */
    private final ValueList portalTemplates = new ValueList();

    /**
     * Clears and refills the list, then always sets PORTAL_TEMPLATES, even when the new entries
     * equal the old ones, unlike the setters that compare first.
     */
    public void setPortalTemplates( ValueList templates ) {
        portalTemplates.clear();
        portalTemplates.addAll( templates );
        setBit( PORTAL_TEMPLATES );
    }

    /**
     * Returns a defensive copy.
     *
     * @return list of portal templates
     */
    public ValueList getPortalTemplates() {
        return new ValueList( portalTemplates );
    }

    public boolean getPortalTemplatesChanged() {
        return getBit( PORTAL_TEMPLATES );
    }

    public void setPortalTemplate( String template ) {
        if ( !J.equal( this.portalTemplate, template ) ) {
            this.portalTemplate = template;
            setBit( PORTAL_TEMPLATE );
        }
    }

    public boolean getPortalTemplateChanged() {
        return getBit( PORTAL_TEMPLATE );
    }

    private boolean forceIntroTemplate = false;

    public boolean getForceIntroTemplate() {
        return forceIntroTemplate;
    }

    public void setForceIntroTemplate( boolean forceIntroTemplate ) {
        // J.equal on the two booleans acts as an inequality test here, so the bit is set only when
        // the flag flips.
        if ( !J.equal( this.forceIntroTemplate, forceIntroTemplate ) ) {
            this.forceIntroTemplate = forceIntroTemplate;
            setBit( FORCE_INTRO_TEMPLATE );
        }
    }

    public boolean getForceIntroTemplateChanged() {
        return getBit( FORCE_INTRO_TEMPLATE );
    }

    private boolean forcePortalTemplate = false;

    public boolean getForcePortalTemplate() {
        return forcePortalTemplate;
    }

    public void setForcePortalTemplate( boolean forcePortalTemplate ) {
        if ( !J.equal( this.forcePortalTemplate, forcePortalTemplate ) ) {
            this.forcePortalTemplate = forcePortalTemplate;
            setBit( FORCE_PORTAL_TEMPLATE );
        }
    }

    public boolean getForcePortalTemplateChanged() {
        return getBit( FORCE_PORTAL_TEMPLATE );
    }

    /**
     * Builds the link from the fixed strings Rights and User and the numeric id, which the
     * constructor always sets.
     */
    public DocumentLink createDocumentLink() {
        return new DocumentLink(
                "Rights",
                "User",
                new Value( getId().intValue() ) );
    }

    public boolean getTotpDisabled() {
        return totpDisabled;
    }

    public void setTotpDisabled( boolean disabled ) {
        if ( !J.equal( this.totpDisabled, disabled ) ) {
            this.totpDisabled = disabled;
            setBit( TOTP_DISABLED );
        }
    }

    public boolean getTotpDisabledChanged() {
        return getBit( TOTP_DISABLED );
    }

    public String getTotpSecret() {
        return totpSecret;
    }

    public boolean getTotpSecretChanged() {
        return getBit( TOTP_SECRET );
    }

    public void setTotpSecret( String secret ) {
        if ( !J.equal( this.totpSecret, secret ) ) {
            this.totpSecret = secret;
            setBit( TOTP_SECRET );
        }
    }

    public int getTotpNoMfaLogins() {
        return totpNoMfaLogins;
    }

    public boolean getTotpNoMfaLoginsChanged() {
        return getBit( TOTP_NO_MFA_LOGINS );
    }

    public void setTotpNoMfaLogins( int logins ) {
        if ( !J.equal( totpNoMfaLogins, logins ) ) {
            totpNoMfaLogins = logins;
            setBit( TOTP_NO_MFA_LOGINS );
        }
    }

    public Date getTotpLastMfaLogin() {
        return totpLastMfaLogin;
    }

    public void setTotpLastMfaLogin( Date date ) {
        if ( !J.equal( totpLastMfaLogin, date ) ) {
            totpLastMfaLogin = date;
            setBit( TOTP_LAST_MFA_LOGIN );
        }
    }

    public boolean getTotpLastMfaLoginChanged() {
        return getBit( TOTP_LAST_MFA_LOGIN );
    }

    /** Stored individual access rights - of type {@link IndividualAccessRights} */
    private IndividualAccessRights individualAccessRights = null;

    public IndividualAccessRights getIndividualAccessRights() {
        return individualAccessRights;
    }

    /**
     * Sets individual access rights of a user.
     *
     * @param individualAccessRights individual access rights
     */
    public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
        // Stored without any change bit, so neither the change queries nor setUnchanged cover
        // these rights.
        this.individualAccessRights = individualAccessRights;
    }

}
