package com.cyteto.v20.access;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.gui.EvaluateDialog;
import com.cyteto.v20.access.impl.AccessManagerData;
import com.cyteto.v20.access.model.AccessMode;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.access.password.util.PasswordUtils;
import com.cyteto.v20.access.persistence.RoleLink;
import com.cyteto.v20.access.plugin.AccessManagerPlugin;
import com.cyteto.v20.access.plugin.UserRepresentation;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.archive.impl.ArchiveDocument;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.access.FieldCredentials;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.history.HistoryData;
import com.cyteto.v20.license.License;
import com.cyteto.v20.license.LicenseManager;
import com.cyteto.v20.license.Status;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.C01;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.ObjectUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.exception.ExceptionFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Access manager class. Decides whether a user has access to a certain document or field.
 *
 */

public class AccessManager implements Access, ServerComponent, OrderedReloadable, Serializable {

	private static final long serialVersionUID = 1L;

	
	/** logger */
	private static Logger logger = BSM.getLogger( "bsm.access" );
	
	/** needed for license check */
	private static int namedUsers = 0;
	
	/** needed for license check */
	private static String licenseStart;
	
	/** needed for license check */
	private static String licenseEnd;
	
	/**
	 * Never reassigned in this class. The constructor adds AdditionalInformationAccessRule to it,
	 * so server rules are present from construction on.
	 */
	private AccessRules serverAccessRules = new AccessRules();
	
	private AccessManagerData data;
	
	/** Time and days based access restrictions */
	private RestrictionManager restrictionManager;
	
	/**
	 * Static like the license counters above, so it is shared by every instance in the process.
	 * Only setAmounts writes it, and only under the key TopProjects.
	 */
	private static final Map<String,Integer> licensedFeatures = new HashMap<String,Integer>();
	
	/**
	 * Null until installPlugin is called. Reloads need only a non-null plugin; access evaluation
	 * also needs isActive().
	 */
	private AccessManagerPlugin plugin;
	
	
	
	/**
	 * Creates an AccessManager.
	 * 
	 * The constructor usually is called by the server.
	 */
	
	public AccessManager( AccessPersister accessPersister, RestrictionManager restrictionManager ){
		
		this.restrictionManager = restrictionManager;
		
	    data = new AccessManagerData( accessPersister );
	    
	    reload(); 
	    
	    addAccessRule( new AdditionalInformationAccessRule() );
	    
	}
	
	
	@Override
	public void reload(){
		if( plugin != null ){
			plugin.reload();
		}
	}
	
	
	public void reloadData(){
		
		Server server = Server.getServer();
		
		// During a table check the data manager is unavailable, so no cache is touched.
		if( server != null && Server.isTableCheck() ){
			
			// Table check is running. Data manager is not available. Must terminate.
			return;
		}
		
		data.markGroupsDirty();
		data.cleanUserCache();
		data.markUsersDirty();
		
		// The server is null in the application console, so the ACL is only reloaded when running
		// on a server.
		if( server != null ){
			// Server is not available in application console
			AccessControlList acl = server.getAcl();
			if( acl != null ) acl.reloadData();
		}
		
		if( plugin != null ){
			plugin.reload();
		}
		
	}
	
	
	/**
	 * Gets access rights for a certain document and user
	 * 
	 * @param document document for which access rights are to be retrieved
	 * @return access right code
	 */

    public byte getAccess( Document document ) {
		
        // Default context and limit 5, so evaluation continues until "All rights" is reached. The
        // document must have an application, since its user is read from it.
        return getAccess( document.getApplication(), document.getApplication().getUser(), document, AccessContext.DEFAULT, (byte) 5, null );

    }

    
    /**
     * Gets access rights for a certain document and user.
     * 
     * This method is a special variant. It passes some information which may be used
     * by extra access rights plugins to grant access.
     * 
     * @param document document for which access rights must be retrieved
     * @param accessInfo some additional optional information
     * @return access right code
     */

    public byte getAccess( Document document, AccessInfo accessInfo ){
		
        return getAccess( document.getApplication(), document.getApplication().getUser(), document, AccessContext.DEFAULT, (byte) 5, accessInfo );

    }

    
    /**
     * Gets access rights for a certain document and user.
     * 
     * @param application application
     * @param accessUser user for which access rights must be retrieved
     * @param document document for which access rights must be retrieved
     * @param accessContext access context, such as view or update process
     * @param limit break when this access level is reached
     * @param accessInfo some additional optional information
     * @return access right code
     */

    public byte getAccess( Application application, User accessUser, Document document, AccessContext accessContext, byte limit, AccessInfo accessInfo ){
		
        // The overwrite is applied after evaluation and replaces the evaluated level outright,
        // even with a lower value. A null application falls back to the document's own
        // application.
        byte access = evaluateAccess( application, accessUser, document, accessContext, limit, accessInfo );
        
        if( AccessOverwrite.isEnabled() ){
            if( application == null ) application = document.getApplication();
            if( application != null ){
                AccessOverwrite accessOverwrite = AccessOverwrite.getInstance( application );
                if( accessOverwrite != null ){
                    AccessOverwrite.Custom custom = accessOverwrite.calculate( document, access );
                    if( custom != null ){
                        access = custom.documentAccess;
                    }
                }
            }
        }
        
        return access;
        
    }

    
    /**
     * Evaluates access rights of a certain user for a certain document.
     * 
     * @param accessUser user for which access rights must be retrieved
     * @param document document for which access rights must be retrieved
     * @param accessContext access context, such as view or update process
     * @param limit break when this access level is reached
     * @param accessInfo some additional optional information
     * @return access right code
     */

	private byte evaluateAccess( Application application, User accessUser, Document document, AccessContext accessContext, byte limit, AccessInfo accessInfo ){
		
        // Evaluates the rights in a fixed order: owner, relatives, friends, general relative,
        // general friend, server rules, application rules, others. Each stage can only raise
        // maxRight, never lower it. After each stage, once maxRight reaches limit, the remaining
        // stages are skipped and the partial level goes straight to the restriction check. With
        // limit 5 every stage runs until some stage grants 5.
        String documentType = document.getType();
        // An attic document is replaced by a fresh copy before anything else is read. The client
        // id, the rights and the properties used below all come from the copy.
        if( documentType != null && documentType.equals( "AtticDocument" ) ){
            // Attic document is virtual. Access must be calculated for a newly
            // created copy of the attic document.
            document = new ArchiveDocument( document ).createCopy( application );
            if( accessInfo != null ) accessInfo.setAttic( true );
        }
        
        if( accessUser == null ){
        	// With neither a user nor an application, accessUser stays null and the user id
        	// becomes User.NO_USER. Group and general checks then never match.
        	accessUser = application == null ? null : application.getUser();
        }
        
        GeneralAccessRights generalAccessRights = document.getGeneralAccessRights();
        
        Value staticAccessRightValue = document.getProperty( "StaticAccessRight" );
        Byte staticAccessRight = null;
        if( staticAccessRightValue != null ){
        	staticAccessRight = (byte)staticAccessRightValue.intValue();
        }
        
        AccessRules applicationAccessRules = null;
        // Application rules apply only when the user being evaluated is the very same object as
        // the application's user (== comparison). Evaluating on behalf of another user skips them.
        if( application != null && application.getUser() == accessUser ){
        	applicationAccessRules = application.getAccessRules();
        }
        
        // The StaticAccessRight property beats everything, including the document's
        // useAccessRights flag and all restrictions. This value is returned without passing the
        // restriction manager.
        if( staticAccessRight != null ){
        	if( accessInfo != null ) accessInfo.setAccessMode( AccessMode.STATIC_ACCESS_RIGHTS );
        	return staticAccessRight;
        }
        
        // Documents without access rights get 5 ("All rights") and skip the restriction manager.
        // The missing-rights case below is treated the same way.
        if( !document.getUseAccessRights() ) {
        	if( accessInfo != null ) accessInfo.setAccessMode( AccessMode.NO_ACCESS_RIGHTS );
        	return 5;
        }
        
        IndividualAccessRights accessRights = document.getAccessRights();
        
        if( accessRights == null ){
        	if( accessInfo != null ) accessInfo.setAccessMode( AccessMode.NO_ACCESS_RIGHTS );
        	return 5;
        }
        
        // Credentials are computed once and used only to raise a level a stage has just granted;
        // they never grant access on their own. Example: owner access 2 and credential level 4
        // give 4, but a user who matches no stage and meets others access 0 stays at 0 even with
        // credential level 4.
        AccessResult credentialAccess = evaluateCredentials( document );
        byte credentialAccessLevel = credentialAccess.getAccess();
        
		Integer userId = accessUser != null ? accessUser.getId() : User.NO_USER;
		byte maxRight = 0;
		
		try{
		
			String documentClient = document.getClientId();

			String userClient = null;
			if( accessUser != null ) userClient = accessUser.getClientId();
			// When the user's client and the document's client differ, the owner, relatives and
			// friends stages and all plugin checks are skipped. The general relations, the server
			// and application rules and the others level still apply.
			if( !StringUtils.equal( userClient, documentClient, true, true, false ) ){

				// User is from a different client having no access to this document

			} else {			
				
				UserRepresentation pluginUser = !pluginActive() ? null : plugin.getUserRepresentation( application, userClient, userId );
				
				// The owner comparison uses the boxed Integer's equals, so a null owner throws.
				// The catch below turns that into access 0.
				if ( accessRights.getOwner().equals( userId ) || pluginActive() && plugin.isExtraOwner( pluginUser, document, accessInfo ) ) {
	
					// Access rights for owner of document
					if( accessRights.getOwnerAccess() > maxRight ) {
						maxRight = accessRights.getOwnerAccess();
						if( accessInfo != null ) accessInfo.setAccessMode( AccessMode.OWNER );
						// Apply credentials access rights the author of the field may have specified
						if( credentialAccessLevel > maxRight ){
							maxRight = credentialAccessLevel;
							if( accessInfo != null ){
								accessInfo.setAccessMode( AccessMode.CREDENTIALS );
								accessInfo.setDetails( credentialAccess.getNote() );
							}
						}
					}
				}
				
				// Early exit with the level reached so far. The public overloads pass limit 5, so
				// only "All rights" stops the evaluation early.
				if( maxRight >= limit ){
					// Access limit reached
					return restrictionManager.checkRestriction( document, accessContext, accessInfo, maxRight ).getAccess();
				}
	
				Group group;
				
				group = getGroupById( documentClient, accessRights.getRelatives() );
				// A holder is created only when accessInfo is given, because the group that
				// matched is only needed for the details text. Every use of it is guarded by
				// accessInfo != null.
				UserWasFoundIn userWasFoundIn = accessInfo == null ? null : new UserWasFoundIn();
				// && binds tighter than ||, so the plugin check is an alternative to the whole
				// group test and applies even when the group is null or there is no user. In that
				// case userWasFoundIn holds no group, hence the null check before the details are
				// written.
				if ( group != null && accessUser != null && hasUser( group, accessUser, true, userWasFoundIn ) || pluginActive() && plugin.isExtraRelative( pluginUser, document, accessInfo ) ) {
	
					// Access rights for members of group 'Relatives'
	
					if( accessRights.getRelativesAccess() > maxRight ){
						maxRight = accessRights.getRelativesAccess();
						if( accessInfo != null ){
							accessInfo.setAccessMode( AccessMode.RELATIVE );
							if( userWasFoundIn.getGroup() != null ){
								accessInfo.setDetails( "Group: " + userWasFoundIn.getGroup().id + " (" + userWasFoundIn.getGroup().getName() + ")" );
							}
						}
						// Apply credentials access rights the author of the field may have specified
						if( credentialAccessLevel > maxRight ){
							maxRight = credentialAccessLevel;
							if( accessInfo != null ){
								accessInfo.setAccessMode( AccessMode.CREDENTIALS );
								accessInfo.setDetails( credentialAccess.getNote() );
							}
						}
					}
					
				}
				
				if( maxRight >= limit ){
					// Access limit reached
					return restrictionManager.checkRestriction( document, accessContext, accessInfo, maxRight ).getAccess();
				}
				
				group = getGroupById( documentClient, accessRights.getFriends() );
				userWasFoundIn = accessInfo == null ? null : new UserWasFoundIn();
				if ( group != null && accessUser != null && hasUser( group, accessUser, true, userWasFoundIn ) || pluginActive() && plugin.isExtraFriend( pluginUser, document, accessInfo ) ) {
	
					// Access rights for members of group 'Friends'
	
					if( accessRights.getFriendsAccess() > maxRight ){
						maxRight = accessRights.getFriendsAccess();
						if( accessInfo != null ){
							accessInfo.setAccessMode( AccessMode.FRIEND );
							if( userWasFoundIn.getGroup() != null ){
								accessInfo.setDetails( "Group: " + userWasFoundIn.getGroup().id + " (" + userWasFoundIn.getGroup().getName() + ")" );
							}
						}
						// Apply credentials access rights the author of the field may have specified
						if( credentialAccessLevel > maxRight ){
							maxRight = credentialAccessLevel;
							if( accessInfo != null ){
								accessInfo.setAccessMode( AccessMode.CREDENTIALS );
								accessInfo.setDetails( credentialAccess.getNote() );
							}
						}
					}
					
				}
				
			}
			
			if( maxRight >= limit ){
				// Access limit reached
				return restrictionManager.checkRestriction( document, accessContext, accessInfo, maxRight ).getAccess();
			}
			
			
			// 
			// General relation
			//
			
			if( generalAccessRights != null ) {
				
				// Access rights defined by general relation to each member
				
				UserWasFoundIn userWasFoundIn = accessInfo == null ? null : new UserWasFoundIn();

				if( accessUser != null && accessUser.isGeneralRelativeOf( this, document, userWasFoundIn ) ){
					// Access rights for user having general relation to document, 
					// for example member of group 'Relatives'.
					byte generalRight = generalAccessRights.getRelativeAccess();
					if( generalRight > maxRight ){
						maxRight = generalRight;
						if( accessInfo != null ){
							accessInfo.setAccessMode( AccessMode.GENERAL_RELATIVE );
							accessInfo.setDetails( "Group: " + userWasFoundIn.getGroup().id + " (" + userWasFoundIn.getGroup().getName() + ")" );
						}
						// Apply credentials access rights the author of the field may have specified
						if( credentialAccessLevel > maxRight ){
							maxRight = credentialAccessLevel;
							if( accessInfo != null ){
								accessInfo.setAccessMode( AccessMode.CREDENTIALS );
								accessInfo.setDetails( credentialAccess.getNote() );
							}
						}
					}
				}
				
				if( maxRight >= limit ){
					// Access limit reached
					return restrictionManager.checkRestriction( document, accessContext, accessInfo, maxRight ).getAccess();
				}
				
				userWasFoundIn = accessInfo == null ? null : new UserWasFoundIn();
				
				if( accessUser != null && accessUser.isGeneralFriendOf( this, document, userWasFoundIn ) ){
					// Access rights for user having general relation to document, 
					// for example member of group 'Friends'.
					byte generalRight = generalAccessRights.getFriendAccess();
					if( generalRight > maxRight ){
						maxRight = generalRight;
						if( accessInfo != null ){
							accessInfo.setAccessMode( AccessMode.GENERAL_FRIEND );
							accessInfo.setDetails( "Group: " + userWasFoundIn.getGroup().id + " (" + userWasFoundIn.getGroup().getName() + ")" );
						}
						// Apply credentials access rights the author of the field may have specified
						if( credentialAccessLevel > maxRight ){
							maxRight = credentialAccessLevel;
							if( accessInfo != null ){
								accessInfo.setAccessMode( AccessMode.CREDENTIALS );
								accessInfo.setDetails( credentialAccess.getNote() );
							}
						}
					}
				}
				
			}
			
			if( maxRight >= limit ){
				// Access limit reached
				return restrictionManager.checkRestriction( document, accessContext, accessInfo, maxRight ).getAccess();
			}
			
			
			//
			// Server access rules
			//
			
			if( serverAccessRules != null && maxRight < 5 ){
				// Rules are evaluated only while maxRight is below 5, because nothing can exceed
				// 5. Server rules come before application rules, and a later stage wins only when
				// it is strictly higher.
				AccessResult result = serverAccessRules.evaluate( document );
				byte serverWideRules = result.getAccess();
				if( serverWideRules > maxRight ){
					// Take these rights if higher than already determined above
					maxRight = serverWideRules;
					if( accessInfo != null ){
						accessInfo.setAccessMode( AccessMode.SERVER_DYNAMIC );
						accessInfo.setDetails( result.getNote() );
					}
					// Apply credentials access rights the author of the field may have specified
					if( credentialAccessLevel > maxRight ){
						maxRight = credentialAccessLevel;
						if( accessInfo != null ){
							accessInfo.setAccessMode( AccessMode.CREDENTIALS );
							accessInfo.setDetails( credentialAccess.getNote() );
						}
					}
				}
			}
			
			if( maxRight >= limit ){
				// Access limit reached
				return restrictionManager.checkRestriction( document, accessContext, accessInfo, maxRight ).getAccess();
			}
			
			
			//
			// Application access rules
			//
			
			if( applicationAccessRules != null && maxRight < 5 ){
				AccessResult result = applicationAccessRules.evaluate( document );
				byte applicationWideRules = result.getAccess();
				if( applicationWideRules > maxRight ){
					// Take these rights if higher than already determined above
					maxRight = applicationWideRules;
					if( accessInfo != null ){
						accessInfo.setAccessMode( AccessMode.APPLICATION_DYNAMIC );
						accessInfo.setDetails( result.getNote() );
					}
					// Apply credentials access rights the author of the field may have specified
					if( credentialAccessLevel > maxRight ){
						maxRight = credentialAccessLevel;
						if( accessInfo != null ){
							accessInfo.setAccessMode( AccessMode.CREDENTIALS );
							accessInfo.setDetails( credentialAccess.getNote() );
						}
					}
				}
			}
			
			if( maxRight >= limit ){
				// Access limit reached
				return restrictionManager.checkRestriction( document, accessContext, accessInfo, maxRight ).getAccess();
			}
			
			
			//
			// Rights for other users.
			//
			
			// Access rights of this document for all other users
			if( accessRights.getOthersAccess() > maxRight ) {
				maxRight = accessRights.getOthersAccess();
				if( accessInfo != null ) accessInfo.setAccessMode( AccessMode.OTHER );
				// Apply credentials access rights the author of the field may have specified
				if( credentialAccessLevel > maxRight ){
					if( accessInfo != null ){
						accessInfo.setAccessMode( AccessMode.CREDENTIALS );
						accessInfo.setDetails( credentialAccess.getNote() );
					}
					maxRight = credentialAccessLevel;
				}
			}
			
		} catch ( Exception ex ) {
			// Any failure during evaluation, such as a null owner in the rights, is logged and
			// yields 0 ("Access denied") without a restriction check.
			logger.error( ex.getMessage(), ex );
			return 0;
		}
		
		// Access is granted. Check whether other general restrictions, for example time restrictions
		// may change this. Check the access rules in this context.
		
		if( accessInfo != null && accessInfo.getAccessMode() == AccessMode.UNEVALUATED ){
			// No stage granted anything, so the mode would stay UNEVALUATED. It is reported as
			// OTHER so callers always see a concrete mode.
			accessInfo.setAccessMode( AccessMode.OTHER );
		}
		
		// Every normal exit passes the restriction manager, which gets the final say for the given
		// context. Only the static, no-rights and error paths return without it.
		return restrictionManager.checkRestriction( document, accessContext, accessInfo, maxRight ).getAccess();
		
	}
	
	
	/**
	 * Indicates whether a plugin is available and active.
	 * 
	 * @return <code>true</code> if plugin activated
	 */

	private boolean pluginActive(){
		return plugin != null && plugin.isActive();
	}
	
	
	/**
	 * Checks whether a certain user is the owner of a document having certain access rights
	 * 
	 * @param accessUser user
	 * @param accessRights access rights
	 * @return <code>true</code> when the user is the owner of the document.
	 */
	
	public boolean isOwner( User accessUser, IndividualAccessRights accessRights ){
		
		return accessRights.getOwner().equals( accessUser.getId() );
		
	}
	
	
	/**
	 * Checks whether a certain user is a member of the group which is the assigned relative group of this document
	 * 
	 * @param accessUser user
	 * @param accessRights access rights
	 * @return <code>true</code> when the user is member of the "relative" group of the document.
	 */
	
	public boolean isRelative( User accessUser, IndividualAccessRights accessRights ){
		
		// Looks the group up in the user's client, whereas evaluateAccess uses the document's
		// client.
		Group group = getGroupById( accessUser.getClientId(), accessRights.getRelatives() );
		return group != null && accessUser != null && hasUser( group, accessUser, true );
		
	}
	
	
	/**
	 * Checks whether a certain user is a member of the group which is the assigned friend group of this document
	 * 
	 * @param accessUser user
	 * @param accessRights access rights
	 * @return <code>true</code> when the user is member of the "friend" group of the document.
	 */
	
	public boolean isFriend( User accessUser, IndividualAccessRights accessRights ){
		
		Group group = getGroupById( accessUser.getClientId(), accessRights.getFriends() );
		return group != null && accessUser != null && hasUser( group, accessUser, true );
		
	}
	
	
	/**
	 * Gets the general user - document relation, i.e. the general view access rights the user has for a certain document type.
	 *  
	 * @param database database of document 
	 * @param documentType document type
	 * @param accessUser user
	 * @param accessInfo some additional optional information
	 * @return general view access rights
	 */
	
	public byte getGeneralRelation( String database, String documentType, User accessUser, AccessInfo accessInfo ){
		
		try{
			
			// Relative is checked before friend, so a user in both relations gets 6. Errors are
			// logged and fall through to 11, as for a user with neither relation.
			if( accessUser != null && accessUser.isGeneralRelativeOf( this, database, documentType ) ){
				if( accessInfo != null ) accessInfo.setGeneralRelation( (byte) 6 );
				return 6;
			}
			
			if( accessUser != null && accessUser.isGeneralFriendOf( this, database, documentType ) ){
				if( accessInfo != null ) accessInfo.setGeneralRelation( (byte) 7 );
				return 7;
			}

			
		} catch ( Exception ex ){
			logger.error( ex.getMessage(), ex );
		}
		
		if( accessInfo != null ) accessInfo.setGeneralRelation( (byte) 11 );
		return 11;
		
	}
	
	
	/**
	 * Gets the access rights of a document. If rights are missing, they might be
	 * automatically created.
	 * 
	 * @param document document
	 * @param create <code>true</code> for automatically creating rights.
	 * @return individual access rights
	 */
	
	public static IndividualAccessRights getRights( Document document, boolean create ){
		
		IndividualAccessRights accessRights = document.getAccessRights();
		
		// Rights are created and attached to the document only when create is true. Otherwise the
		// result may be null.
		if( accessRights == null && create ){
			
			accessRights = createDefaultRights( document );
			document.setAccessRights( accessRights );
		}
		
		return accessRights;
		
	}
	
	
	/**
	 * Sets the owner of a document
	 * @param document document
	 * @param owner user to become the owner
	 */
	
	public void setOwner( Document document, User owner ){
		
		IndividualAccessRights accessRights = document.getAccessRights();
		if( accessRights != null ) accessRights.setOwner( owner.getId() );
		
	}

	
	/**
	 * Gets the document owner. Returns <code>null</code> if no rights are available or
	 * no owner is set.
	 * 
	 * @param document document
	 * @return user who is the owner of the document
	 */
	
	public User getOwner( Document document ){
		
		IndividualAccessRights accessRights = document.getAccessRights();
		if( accessRights != null ){
			
	    	return data.getUser( new UserId( document.getClientId(), accessRights.getOwner() ) );
			
		} else {
			
			return null;
		}
		
	}
	
	
	/**
	 * Creates a user
	 * 
	 * @param clientId client id, use "0" for default client
	 * @param name user name
	 * @throws DatastoreException on datastore problem
	 */

	public void createUser( String clientId, String name ) 
	throws DuplicateKeyException, DatastoreException, ApplicationException {
		
		// A missing name and an existing name are both reported as DuplicateKeyException. Names
		// are unique per client.
		if ( name == null ) {
			throw new DuplicateKeyException( new LocalizedString( "Error", "Cannot add user without name" ) );
		}
		if ( getUserByName( clientId, name ) != null ) {
			throw new DuplicateKeyException( new LocalizedString( "Error", "User '$0' is already registered", name ) );
		}
		NewUser user = new NewUser( clientId );
		user.setName( name );
		insert( user );
		
	}

	
	/**
	 * Creates an empty group. Passed name must be unique. 
	 * 
	 * @param clientId client id, use "0" for default client
	 * @param name group name
	 * @throws DatastoreException on datastore problem
	 */

	public void createGroup( String clientId, String name ) 
	throws DatastoreException, ApplicationException, ApplicationException {
		
		if ( getGroupByName( clientId, name ) != null ) {
			throw new DuplicateKeyException( new LocalizedString( "Error", "Group '$0' is already registered", name ) );
		}
		NewGroup group = new NewGroup( clientId );
		group.setName( name );
		insert( group );
		
	}


	/**
	 * Deletes a user
	 * 
	 * @param clientId client id, use "0" for default client
	 * @param name user name
	 * @throws DatastoreException on datastore problem
	 */

	public void deleteUser( String clientId, String name ) 
	throws DatastoreException {
		
		User user = getUserByName( clientId, name );
		if ( user == null ) {
			logger.error( "", new RuntimeException( "Warning. User " + name + " not available for delete." ) );
			return;
		}
		// Memberships and preferences are removed before the user record. The datastore delete
		// comes before the cache removal, so a failed delete leaves the cache unchanged.
		removeUserFromGroups( user );
		removeUserPrefs( user );
		data.delete( user );
		data.remove( user );
		
	}

	
	private void removeUserFromGroups( User user ) 
	throws DatastoreException {
		
		Iterator<Group> i = data.getGroups( user.getClientId() );
		while( i.hasNext() ){
			Group group = i.next();
			// Only groups of the user's client are searched, and only changed groups are written.
			// A write failure stops the loop and propagates.
			if ( group.removeUser( user ) ) {
				update( group );
			}
		}
		
	}

	
	/**
	 * Deletes the user preferences of a certain user.
	 * 
	 * @param user user 
	 */
	
	public static void removeUserPrefs( User user ){
		
		if( user != null ){
			UserApplication userApplication = new UserApplication( user );
	        UserPreferences userPreferences = userApplication.getUserPreferences();
			userPreferences.removeAll();
		}
		
	}
	
	
	/**
	 * Activates or deactivates a user.
	 * 
	 * @param clientId client id, use "0" for default client
	 * @param name user name
	 * @param active <code>true</code> to activate, <code>false</code> to deactivate
	 * @throws DatastoreException in case an error occurs during storing the information about the user
	 */

	public void setUserActive( String clientId, String name, boolean active ) 
	throws DatastoreException {
		
		User user = getUserByName( clientId, name );
		if ( user == null ) {
			logger.error( "", new RuntimeException( "Warning: user " + name + " is not available for activation/deactivation." ) );
			return;
		}
		if ( user.getActive() == active ) return;
		user.setActive( active );
		update( user );
		
	}	
	

	public User getSuperuser( String clientId ){
		
		// Creates the superuser when it is missing. The result is null when that creation fails.
		User superUser = getUserById( clientId, User.SUPERUSER );
		if ( superUser == null ) {
			logger.warn( "No user available, creating superuser." );
			try {
				superUser = createInitialSuperuser( clientId );
			} catch( DatastoreException ex ){
				logger.error( "Cannot create initial superuser", ex );
			}
		}
		return superUser;
		
	}	
	
	
	public void update( User user ) 
	throws DatastoreException {

		// Datastore first, cache second: when the write throws, the cached object is not replaced.
		// The other insert and update methods follow the same order.
		data.update( user );
		data.put( user );
		
	}

	
	public void insert( NewUser user ) 
	throws DatastoreException {
		
		data.insert( user );
		data.put( user );
		
	}

	
	public void update( Group group ) 
	throws DatastoreException {
		
		data.update( group );
		data.put( group );
		
	}

	
	public void insert( NewGroup group ) 
	throws DatastoreException {
		
		data.insert( group );
		data.put( group );
		
	}

	
	/**
	 * Gets a user from datastore
	 * 
	 * @param clientId client id, use "0" for default client
	 * @param id user id
	 * @return user 
	 */

	public User getUserById( String clientId, Integer id ){
		
        return data.getUser( new UserId( clientId, id ) );
		
	}

	
	/**
	 * Gets a user from datastore
	 * 
	 * @param clientId client id, use "0" for default client
	 * @param id user id
	 * @return user 
	 * @deprecated use variant having an <code>Integer</code> id as input
	 */

	@Deprecated
	public User getUserById( String clientId, int id ){
		
        return getUserById( clientId, Integer.valueOf( id ) );
		
	}

	
	/**
	 * Returns a user from user name
	 * 
	 * @param clientId client id, use "0" for default client
	 * @param name user name
	 * @return user
	 */
	
	public User getUserByName( String clientId, String name ){
		if ( name == null ) return null;
        return data.getUser( new UserName( clientId, name ) );
	}

	
	/**
	 * Returns a user from user login name
	 * 
	 * @param clientId client id, use "0" for default client
	 * @param login login name
	 * @return user
	 */
	
	public User getUserByLogin( String clientId, String login ){
		
		Iterator<User> users = data.getUsers( clientId );
		
		while( users.hasNext() ){
			
			User user = users.next();
			// Exact, case-sensitive comparison, unlike findUserByLogin.
			if( user.getLogin().equals( login ) ){
				return user;
			}
			
		}
		
		return null;
		
	}

	
	/**
	 * Deletes a group
	 * 
	 * @param clientId client id, use "0" for default client
	 * @param name group name
	 * @throws DatastoreException on datastore problem
	 */

	public void deleteGroup( String clientId, String name ) 
	throws DatastoreException {
		
		Group group = getGroupByName( clientId, name );
		if ( group == null ) {
			logger.error( "", new RuntimeException( "Warning. Group " + name + " not available for delete." ) );
			return;
		}
		removeGroupFromGroups( group );
		data.delete( group );
		data.remove( group );
		
	}

	
	private void removeGroupFromGroups( Group group ) {
		
		Iterator<Group> i = data.getGroups( group.getClientId() );
		
		while( i.hasNext() ){
			
			Group currentGroup = i.next();

			// Unlike removeUserFromGroups, a failed update is logged and the loop continues with
			// the next group.
			if ( currentGroup.removeGroup( group ) ) {
				try {
					update( currentGroup );
				} catch ( DatastoreException ex ) {
					logger.error( "Error while removin group from group", ex );
				}
			}
			
		}
		
	}

	
	/**
	 * Retrieves a group having a certain id
	 * 
	 * @param clientId client id, use "0" for default client
	 * @param id group id
	 * @return requested group or <code>null</code>
	 */
	
	public Group getGroupById( String clientId, Integer id ){
		// A null id gives null without a datastore lookup.
		if( id == null ) return null;
        return data.getGroup( new GroupId( clientId, id ) );
	}
	
	
	/**
	 * Retrieves a group having a certain id
	 * 
	 * @param clientId client id, use "0" for default client
	 * @param id group id
	 * @return requested group or <code>null</code>
	 * @deprecated use variant having an <code>Integer</code> id as input
	 */
	
	@Deprecated
	public Group getGroupById( String clientId, int id ){
		
        return getGroupById( clientId, Integer.valueOf( id ) );
		
	}

	
	/**
	 * Retrieves a group having a certain name
	 * 
	 * @param clientId client id, use "0" for default client
	 * @param name group name
	 * @return requested group or <code>null</code>
	 */
	
	public Group getGroupByName( String clientId, String name ){
		if( name == null ) return null;
        return data.getGroup( new GroupName( clientId, name ) );
	}

	
	/**
	 * Adds a user to a group
	 * 
	 * @param clientId client id, use "0" for default client
	 * @param userName user name
	 * @param groupName group name
	 * @throws DatastoreException on datastore problem
	 */

	public void addUserToGroup( String clientId, String userName, String groupName ) 
	throws DatastoreException {
		
		Group group = getGroupByName( clientId, groupName );
		if ( group == null ) {
			logger.error( "", new RuntimeException( "Warning. Group " + groupName + " not available for adding users." ) );
			return;
		}
		User user = getUserByName( clientId, userName );
		if ( user == null ) {
			logger.error( "", new RuntimeException( "Warning. User " + userName + " not available for adding to group." ) );
			return;
		}
		// Written only when the membership actually changed.
		if ( group.addUser( user ) ) {
			update( group );
		}
		
	}

	
	/**
	 * Removes a user from a group
	 * 
	 * @param clientId client id, use "0" for default client
	 * @param userName user name
	 * @param groupName group name
	 * @throws DatastoreException on datastore problem
	 */

	public void removeUserFromGroup( String clientId, String userName, String groupName ) 
	throws DatastoreException {
		
		Group group = getGroupByName( clientId, groupName );
		if ( group == null ) {
			logger.error( "", new RuntimeException( "Warning. Group " + groupName + " not available for removing users." ) );
			return;
		}
		User user = getUserByName( clientId, userName );
		if ( user == null ) {
			logger.error( "", new RuntimeException( "Warning. User " + userName + " not available for adding to group." ) );
			return;
		}
		if ( group.removeUser( user ) ) {
			update( group );
		}
		
	}

	
	/**
	 * Checks whether a certain user is member of a certain group
	 * 
	 * @param clientId client id, use "0" for default client
	 * @param userName user name
	 * @param groupName group name
	 * @return <code>true</code> when user is member of the group
	 * @throws DatastoreException on datastore problem
	 */
	
	public boolean isUserInGroup( String clientId, String userName, String groupName ) 
	throws DatastoreException {
		
		Group group = getGroupByName( clientId, groupName );
		if ( group == null ) {
			return false;
		}
		User user = getUserByName( clientId, userName );
		if ( user == null ) {
			return false;
		}
		return hasUser( group, user, true );
		
	}  
	

	/**
	 * Gets that group name related to a certain group id
	 * 
	 * @param clientId client id, use "0" for default client
	 * @param id group id
	 * @return group name or <code>null</code> if id is unknown
	 */

	public String getGroupName( String clientId, Integer id ){
		
		Group group = getGroupById( clientId, id );
		if( group == null ) return null;
		return group.getName();
		
	}
	
	
	/**
	 * Gets that group id related to a certain group name
	 * 
	 * @param clientId client id, use "0" for default client
	 * @param name group name
	 * @return group id or <code>Group.NO_GROUP</code> if id is unknown
	 */

	public Integer getGroupId( String clientId, String name ){
		
		Group group = getGroupByName( clientId, name );
		// Unknown names give Group.NO_GROUP, not null.
		if( group == null ) return Group.NO_GROUP;
		return group.getId();
		
	}
	
	
	/**
	 * Indicates the related name of a certain access code.
	 * 
	 * @param access access code
	 * @return name of access code or <code>null</code> for unknown codes
	 */
	
	public static String getAccessName( byte access ){
    	
		// The inverse of getAccessCode for 0–5; any other value gives null.
		if( access == 0 ) {
    		return "Access denied";
    	}

    	if( access == 1 ) {
    		return "Existence";
    	}

    	if( access == 2 ) {
    		return "Read";
    	}

    	if( access == 3 ) {
    		return "Write";
    	}

    	if( access == 4 ) {
    		return "Full";
    	}

    	if( access == 5 ) {
    		return "All rights";
    	}
    	
    	return null;
    	
    }
	
	
	/**
	 * Indicates the access code of a certain access name.
	 * 
	 * @param name access name
	 * @return access code; all rights for unknown names
	 */
	
	public static byte getAccessCode( String name ){
    	
		// Both spellings map to 0. Any unknown name falls through to 5 ("All rights"), and a null
		// name throws.
		if( name.equals( "Access denied" ) || name.equals( "AccessDenied" ) ) {
    		return 0;
    	}

    	if( name.equals( "Existence" ) ) {
    		return 1;
    	}

    	if( name.equals( "Read" ) ) {
    		return 2;
    	}

    	if( name.equals( "Write" ) ) {
    		return 3;
    	}

    	if( name.equals( "Full" ) ) {
    		return 4;
    	}

    	return 5;
    	
    }


	/**
	 * Encrypts a C01 code for a FULL version
	 * 
	 * @param key 		key to encrypt
	 * @param method	method to use for encryption (0 = C01)
	 * @param licences	allowed amount of licences
	 * @param projects	allowed amount of projects
	 * @param clients	allowed number of clients
	 * @return			encrypted key
	 */

	public static String generateFullVersionCode( String key, int method, int licences, int projects, int clients ){
		
		if( key == null || key.isEmpty() ){
			return null;
		}
		
		// Example: 25 licences, 3 projects and 2 clients give "FULL: 25 3 2", which isValidVersion
		// reads back from offset 6.
		String value = "FULL: " + licences + " " + projects + " " + clients;
		
		if( method == 0 ){
			
			// Only method 0 is supported; any other method returns null, as does an empty key.
			return "C01:" + C01.encrypt( value, key );
			
		} else {
		
			return null;
			
		}

	}
	
	
	/**
	 * Encrypts a C01 code for a DEMO version
	 * 
	 * @param key 		key to encrypt
	 * @param method	method to use for encryption (0 = C01)
	 * @param begin		date begin
	 * @param end		date end
	 * @param licences	allowed amount of licences
	 * @param projects	allowed amount of projects
	 * @param clients	allowed number of clients
	 * @return			encrypted key
	 */

	public static String generateDemoVersionCode( String key, int method, String begin, String end, int licences, int projects, int clients ){
		
		if( key == null || key.isEmpty() ){
			return null;
		}
		
		if( begin == null || begin.isEmpty() ){
			return null;
		}

		if( end == null || end.isEmpty() ){
			return null;
		}

		try {
			
			DateTime startDate = new DateTime( begin );
			DateTime endDate = new DateTime( end );
			
			// Start and end date strings are joined without a separator, so isValidVersion reads
			// them back by fixed offsets. A date that does not parse ends in the catch and returns
			// null.
			String value = "DEMO:" + startDate.getDateString() + endDate.getDateString() + " " + licences + " " + projects + " " + clients;
			
			if( method == 0 ){
				
				return "C01:" + C01.encrypt( value, key );
				
			} else {
			
				return null;
				
			}
			
		} catch( Exception e ){
			
			return null;
			
		}
		
	}
	
	
	public static boolean isValidVersion( Application application ){
		
		// Two paths exist. The special key below only needs a class to be present on the
		// classpath. Otherwise the bsmCheckProjectileLicense system property (default true)
		// selects the LicenseManager path, and only when that property is false is the encoded
		// LicenseCode property used.
		String key = application.getSystemProperty( "LicenseKey" ).stringValue();
		String value = application.getSystemProperty( "LicenseCode" ).stringValue();
		
		if( key != null && key.equals( "openprojectile" ) ){
			
			try {
				Class.forName( "com.cyteto.v20.access.OPL" );
				return true;
			} catch( Exception ex ){
				return false;
			}
			
		}
		
		if( Value.toBoolean( System.getProperty( "bsmCheckProjectileLicense", "true" ) ) ){
			
            // The license is re-read on every call. Missing user or client counts are stored as 0,
            // which checkNumberOfLicenses and showLicenses treat as unlimited.
            LicenseManager.reset();
			
            License license = LicenseManager.getLicense();
			
    		Status licenseStatus = LicenseManager.getValidityStatusFrom( license, true, true );
    		
    		boolean valid = licenseStatus.equals( Status.VALID ); 
    		
    		if( valid ){
    			
    			licenseStart = LicenseManager.getStartFrom( license );
    			licenseEnd = LicenseManager.getEndFrom( license );

    			Integer users = LicenseManager.getUsersFrom( license );
    			
    			if( users != null ){
    				namedUsers = users;
    				checkNumberOfLicenses( application );
    			} else {
    				namedUsers = 0;
    			}
    			
    			Integer clients = LicenseManager.getClientsFrom( license );
    			
    			if( clients == null ){
    				clients = 0;
    			}
    			
    			ClientManager clientManager = application.getComponentOfType( ClientManager.class );
    			clientManager.setLicenses( clients );
    			
    		}

    		return valid;
			
		} else if( key == null || value == null || !value.startsWith( "C01:" ) ){
	        
	        return false;
	        
		}
		
    	// Drops the four-character "C01:" prefix before decrypting. The upper-casing lets the
    	// "DEMO:" and "FULL:" checks ignore the case of the stored text.
    	value = value.substring( 4 );
    	String data = C01.decrypt( value, key );
    	data = data.toUpperCase();

    	String start = "";
    	String end = "";
    	
    	if( data.startsWith( "DEMO:" ) ){
    		    		
    		DateTime now = new Value( new DateTime(), (byte) 4 ).dateTimeValue();
			
        	// Fixed offsets match generateDemoVersionCode, which writes "DEMO:" followed by both
        	// date strings without a separator, then a space and the amounts. Each date string is
        	// therefore expected to be ten characters: start at 5–15, end at 15–25, amounts from
        	// 26.
        	start = data.substring( 5, 15 );
        	end = data.substring( 15, 25 );

        	if( data.length() > 25 ){
        		
        		String amounts = data.substring( 26 );
        		setAmounts( application, amounts, start, end );
        		
        	}
        	
        	DateTime startTime;
        	DateTime endTime;
        	
        	try {

        		startTime = new DateTime( start );
        		endTime = new DateTime( end );

        		// Each date must give back exactly the same text when reformatted, so text that
        		// parses to a different date is rejected.
        		if( !start.equals( startTime.getDateString() ) ){
        			return false;
        		}

        		if( !end.equals( endTime.getDateString() ) ){
        			return false;
        		}

    			// Invalid before the start date and after the end date. Both boundary days
    			// themselves pass.
    			if( now.compare( startTime ) == -1 ){
    				return false;
    			}
    			if( now.compare( endTime ) == 1 ){
    				return false;
    			}

        		return true;

        	} catch( Exception ex ){
        	    
        	    return false;
        	    
        	}

    	} else if( data.startsWith( "FULL:" ) ){
    		
        	if( data.length() > 5 ){
        		
        		// Matches generateFullVersionCode, which writes "FULL: " (six characters) before
        		// the amounts. Example: "FULL: 25 3 2" gives the amounts "25 3 2".
        		String amounts = data.substring( 6 );
        		setAmounts( application, amounts, null, null );
        		
        	}
        	
    		return true;
    		
    	} else {
    		
    		return false;
    		
    	}
		
	}
	

    /**
     * Tokens are read in the order named users, top projects, clients; a missing token counts as
     * 0. TopProjects and the client licenses are always written, even when 0. The fields set here
     * are static, so the last call wins for every instance.
     */
    public static void setAmounts( Application application, String amounts, String start, String end ){
    	
		licenseStart = start;
		licenseEnd = end;
		
    	StringTokenizer tokens = new StringTokenizer( amounts );
		
		if( tokens.hasMoreTokens() ){
			namedUsers = Value.toInt( tokens.nextToken() );
			checkNumberOfLicenses( application );
		}

        int topProjects = 0;
		
		if( tokens.hasMoreTokens() ){
			topProjects = Value.toInt( tokens.nextToken() );
		}

        licensedFeatures.put( "TopProjects", topProjects );
		
        int clients = 0;
		
		if( tokens.hasMoreTokens() ){
			clients = Value.toInt( tokens.nextToken() );
		}
		
		ClientManager clientManager = application.getComponentOfType( ClientManager.class );
		clientManager.setLicenses( clients );
        
    }

    
	public static boolean checkNumberOfLicenses( Application application ){
		
		// 0 named users means unlimited and is never checked. Example: 25 licensed and 27 active
		// logs "(27 / 25)" and returns false. The callers in this class ignore the return value.
		if( namedUsers > 0 ) {
			
			int users = getNumberOfUsedLicenses( application );
	    	
	    	if( users > namedUsers ){
	    		
	    	    String message = new LocalizedString( "Application", "The number of active users exceeds the number of user lincenses to this program" )
	    	    .toString( application ) + " (" + users + " / " + namedUsers + ")";

	    		application.log( message );
	   			return false;
	    		
	    	}
	    	
		}
   			
		return true;
		
	}

	
	/**
	 * Calculates amount of active users. This is needed
	 * for an appropriate nr of named user licenses
	 * 
	 * @param application application
	 * @return nr of active users
	 */
	
	public static int getNumberOfUsedLicenses( Application application ){
		
    	// Counts active Employee documents across all clients, not only the current one.
    	Query query = Query.create( /* clientsAccess */ false, "Employee" );
    	query.setClientAccess( AllClients.ALL_CLIENTS );
		query.add( Query.exp( "Active", "=", new Value( true ) ) );
		
		return application.perform( query ).getDocumentCount();
		
	}
	
	
	/**
	 * Indicates the number of remaining days until the license expires. 
	 * A negative value is returned when the license already has exceeded
	 * or there is no number defined.
	 * 
	 * @return nr of days until expiration
	 */
	
	public static long licenseExpiration(){
		
		if( licenseEnd == null ){
			return -1;
		}
		
		DateTime now = new Value( new DateTime(), (byte) 4 ).dateTimeValue();
		
		DateTime end = getLicenseEnd();
		
		if( end == null ){
			return -1;
		}
		
		// compare < 1 means now is not after the end, so the end day itself still gives a day
		// count. A missing or unparsable end, or a passed end, gives -1.
		if( now.compare( end ) < 1 ){
			return now.daysUntil( end );
		} else {
			return -1;
		}
		
	}
	

	private static DateTime getLicenseEnd(){
		
		if( licenseEnd != null ){

			try {
				return new DateTime( licenseEnd );
			} catch( Exception ex ){
			}
			
		}
		
		return null;
		
	}
	
	
	public void addAccessRule( AccessRule accessRule ) {
		serverAccessRules.add( accessRule );
	}
	
	
	/**
	 * Calculates an id by given begin and end date.
	 * 
	 * @param start begin license
	 * @param end 	end license
	 * @return id	
	 */
	
	public static String getK( DateTime start, DateTime end ){
		
		// Joins end×13 and start×7 as decimal text. Example: end 1000 and start 2000 give "13000"
		// + "14000" = "1300014000". There is no separator, so the text alone does not show where
		// one number ends.
		return ( end.getTime().getTime() * 13 ) + "" + ( start.getTime().getTime() * 7 );
		
	}
	

	public EvaluationResult evaluate( Application application, DocumentLink documentLink ){
		
		try {

			Document document = application.getDocument( documentLink );
			return evaluate( document );
			
		} catch( AccessException ex ){
		    
		    // Inaccessible documents get access 0 without a note, and missing documents get 0 with
		    // the "Not existing" caption.
		    EvaluationResult result = new EvaluationResult();
		    result.setAccess( new AccessResult().setAccess( (byte) 0 ) );
		    return result;
		    
		} catch( DataNotFoundException ex ){

		    EvaluationResult result = new EvaluationResult();
		    result.setAccess( new AccessResult().setAccess( (byte) 0 ).setNote( application.getCaption( "Access", "Not existing" ) ) );
		    return result;
		    
		}
		
	}

	
	/**
	 * Evaluates access rights for a certain document and user.
	 * 
	 * @param document document
	 * @return result object
	 */
	
	public EvaluationResult evaluate( Document document ){
	
	    
	    IndividualAccessRights ar = document.getAccessRights(); // may be null
	    GeneralAccessRights gar = document.getGeneralAccessRights(); // may be null
	    
	    Application application = document.getApplication();
	    User user = application.getUser();
	    
	    EvaluationResult result = new EvaluationResult();
	    // Diagnostic breakdown for one document. The overall access uses the same path as
	    // getAccess, and the parts below are collected side by side for display. The application
	    // user must not be null, because the relation checks read it directly.
	    AccessResult accessResult = new AccessResult().setAccess( getAccess( document.getApplication(), document.getApplication().getUser(), document, AccessContext.DEFAULT, (byte) 5, null ) );
	    result.setAccess( accessResult );
	    
	    AccessResult relationResult = new AccessResult();
	    if( ar != null ){
    	    // Relation codes follow getGeneralRelation's numbering: 6 and 7 for the general
    	    // relations and 11 for others, with 3, 4 and 5 marking owner, relatives and friends. A
    	    // later relation replaces an earlier one only when its level is strictly higher.
    	    if( isOwner( user, ar ) && relationResult.getAccess() < ar.getOwnerAccess() ){
    	        relationResult.setAccess( ar.getOwnerAccess() ).setRelation( (byte) 3 );
    	    }
    	    if( isRelative( user, ar ) && relationResult.getAccess() < ar.getRelativesAccess() ){
                relationResult.setAccess( ar.getRelativesAccess() ).setRelation( (byte) 4 );
    	    }
    	    if( isFriend( user, ar ) && relationResult.getAccess() < ar.getFriendsAccess() ){
                relationResult.setAccess( ar.getFriendsAccess() ).setRelation( (byte) 5 );
    	    }
    	    if( relationResult.getAccess() < ar.getOthersAccess() ){
                relationResult.setAccess( ar.getOthersAccess() ).setRelation( (byte) 11 );
    	    }
	    }
	    if( gar != null ){
    	    if( user.isGeneralRelativeOf( this, document, null ) && relationResult.getAccess() < gar.getRelativeAccess() ){
                relationResult.setAccess( gar.getRelativeAccess() ).setRelation( (byte) 6 );
    	    }
            if( user.isGeneralFriendOf( this, document, null ) && relationResult.getAccess() < gar.getFriendAccess() ){
                relationResult.setAccess( gar.getFriendAccess() ).setRelation( (byte) 7 );
            }
	    }
	    // A relation is recorded only when some check raised the level above its starting value,
	    // which this check treats as -1.
	    if( relationResult.getAccess() != -1 ){
	        result.setRelation( relationResult );
	    }
	    
	    AccessResult credentialsResult = evaluateCredentials( document );
	    if( credentialsResult.getAccess() > 0 ){
	        result.setCredentials( credentialsResult );
	    }
        
	    AccessResult accessRuleResult = new AccessResult().setAccess( (byte) 0 );
	    if( serverAccessRules != null ){
	        AccessResult sarResult = serverAccessRules.evaluate( document );
	        if( sarResult.getAccess() > 0 ){
	            accessRuleResult.set( sarResult );
	        }
	    }
        // Unlike evaluateAccess, application rules are consulted here whoever the application user
        // is. The higher of the server and application results is kept.
        AccessRules applicationAccessRules = application.getAccessRules();
        if( applicationAccessRules != null ){
            AccessResult aarResult = applicationAccessRules.evaluate( document );
            if( aarResult.getAccess() > accessRuleResult.getAccess() ){
                accessRuleResult.set( aarResult );
            }
        }
	    if( accessRuleResult.getAccess() > 0 ){
	        result.setAccessRule( accessRuleResult );
	    }
	    
	    // Checked at the full level 5 and recorded only when the restriction manager lowers it.
	    AccessResult restrictionResult = restrictionManager.checkRestriction( document, AccessContext.DEFAULT, null, (byte) 5 );
	    if( restrictionResult.getAccess() < 5 ){
	        result.setRestriction( restrictionResult );
	    }
	    
	    for( String field : document.getFieldNames() ){
	        EvaluationFieldResult fieldResult = new EvaluationFieldResult();
	        fieldResult.setField( document.getCaption( field ) );
    	    byte fieldAccess = document.getAccess( field );
    	    fieldResult.setAccess( new AccessResult().setAccess( fieldAccess ) );
    	    FieldCredentials fieldCredentials = application.getFieldCredentials();
    	    DocumentTemplate template = document.getTemplate();
    	    int index = document.getIndex( field );
    	    byte credentialAccess = fieldCredentials.evaluateCredentials( template, index );
    	    // Field credentials are reported only when they are lower than the document's overall
    	    // access.
    	    if( credentialAccess < accessResult.getAccess() ){
    	        fieldResult.setCredentials( new AccessResult().setAccess( credentialAccess ) );
    	    }
    	    IndividualAccessRights far = fieldCredentials.getAccessRights( template, index );
    	    GeneralAccessRights fgar = fieldCredentials.getGeneralAccess( template, index );
            AccessResult fieldRelationResult = new AccessResult();
            if( far != null ){
                if( isOwner( user, far ) && fieldRelationResult.getAccess() < far.getOwnerAccess() ){
                    fieldRelationResult.setAccess( far.getOwnerAccess() ).setRelation( (byte) 3 );
                }
                if( isRelative( user, far ) && fieldRelationResult.getAccess() < far.getRelativesAccess() ){
                    fieldRelationResult.setAccess( far.getRelativesAccess() ).setRelation( (byte) 4 );
                }
                if( isFriend( user, far ) && fieldRelationResult.getAccess() < far.getFriendsAccess() ){
                    fieldRelationResult.setAccess( far.getFriendsAccess() ).setRelation( (byte) 5 );
                }
                if( fieldRelationResult.getAccess() < far.getOthersAccess() ){
                    fieldRelationResult.setAccess( far.getOthersAccess() ).setRelation( (byte) 11 );
                }
            }
            if( fgar != null ){
                if( user.isGeneralRelativeOf( this, document, null ) && fieldRelationResult.getAccess() < fgar.getRelativeAccess() ){
                    fieldRelationResult.setAccess( fgar.getRelativeAccess() ).setRelation( (byte) 6 );
                }
                if( user.isGeneralFriendOf( this, document, null ) && fieldRelationResult.getAccess() < fgar.getFriendAccess() ){
                    fieldRelationResult.setAccess( fgar.getFriendAccess() ).setRelation( (byte) 7 );
                }
            }
            if( fieldRelationResult.getAccess() != -1 ){
                fieldResult.setRelation( fieldRelationResult );
            }
            // The second call differs only in its last flag; the conditional result is reported
            // only when the unconditional one passes.
            if( !document.isVisible( index, false, false ) ){
                fieldResult.setVisible( application.getCaption( "Access", getAccessName( (byte) 0 ) ) );
            } else if( !document.isVisible( index, false, true ) ){
                fieldResult.setVisibleCondition( application.getCaption( "Access", getAccessName( (byte) 0 ) ) );
            }
            if( !document.isEnabled( index, false, false ) ){
                fieldResult.setEnabled( application.getCaption( "Access", getAccessName( (byte) 2 ) ) );
            } else if( !document.isEnabled( index, false, true ) ){
                fieldResult.setEnabledCondition( application.getCaption( "Access", getAccessName( (byte) 2 ) ) );
            }
            result.setField( field, fieldResult );
	    }
	    
	    return result;
	    
	}
	
	
	public View createEvaluateDialog( Application application ){
        
	    return EvaluateDialog.create( application );
        
	}


	/**
	 * Owner precedence: the CreateOwner property (resolved as an application value), then the
	 * configured default owner, then the current user, then 0. Relatives and friends follow the
	 * same chain without the user step and otherwise stay Group.NO_GROUP.
	 */
	public static IndividualAccessRights createDefaultRights( Document document ) {

		Value ownerValue = replaceApplicationValues( document.getApplication(), document.getProperty( "CreateOwner" ) );
		Value relativesValue = replaceApplicationValues( document.getApplication(), document.getProperty( "CreateRelatives" ) );
		Value friendsValue = replaceApplicationValues( document.getApplication(), document.getProperty( "CreateFriends" ) );
		
		AccessManagerConfig accessManagerConfig = AccessManagerConfig.getInstance( document.getApplication() );

		Integer owner = User.NO_USER;
		Integer relatives = Group.NO_GROUP;
		Integer friends = Group.NO_GROUP;

		CreateAccessRights definition = null;
		if( accessManagerConfig != null ){
			definition = accessManagerConfig.getCreateAccessRights( document.getDatastoreName(), document.getType() );
		}

		if( ownerValue != null && !ownerValue.isNull() ){
		    // Values must be decimal integers; Integer.parseInt throws NumberFormatException for
		    // anything else.
		    owner = Integer.parseInt( ownerValue.stringValue() );
		}
		if( owner.equals( User.NO_USER ) && accessManagerConfig != null ){
			String ownerId = accessManagerConfig.getDefaultOwner();
			// Configured defaults apply only when the config holds a create definition for this
			// datastore and document type. Otherwise the configured owner id is ignored.
			if( ownerId != null && definition != null ){
				owner = Integer.parseInt( ownerId );
			}
		}
		if( owner.equals( User.NO_USER ) ) {
		    User user = document.getApplication().getUser();
		    if( user != null ) owner = user.getId();
		}
        if( owner.equals( User.NO_USER ) ) {
            owner = 0;
        }
        if( relativesValue != null && !relativesValue.isNull() ) {
            relatives = Integer.parseInt( relativesValue.stringValue() );
        }
        if( relatives == Group.NO_GROUP && accessManagerConfig != null ){
			String relativesId = accessManagerConfig.getDefaultRelatives();
			if( relativesId != null && definition != null ){
				relatives = Integer.parseInt( relativesId );
			}
		}
        if( friendsValue != null && !friendsValue.isNull() ) {
            friends = Integer.parseInt( friendsValue.stringValue() );
        }
        if( friends == Group.NO_GROUP && accessManagerConfig != null ){
			String friendsId = accessManagerConfig.getDefaultFriends();
			if( friendsId != null && definition != null ){
				friends = Integer.parseInt( friendsId );
			}
		}
		
		CreateAccessRights createAccessRights = document.getCreateAccessRights();
		// A per-type definition from the config overrides the document's own create rights. With
		// neither, CreateAccessRights.DEFAULT is used.
		if( definition != null ){
			createAccessRights = definition;
		}
		
		if( createAccessRights == null ) {
		    createAccessRights = CreateAccessRights.DEFAULT;
		}
		
		IndividualAccessRights accessRights = new IndividualAccessRights( owner, relatives, friends, createAccessRights );
		return accessRights;
		
	}
	

	/** In case application values are used, this method resolves the values */
	private static Value replaceApplicationValues( Application application, Value value ){
		
		// The property holds the name of an application value, and a leading "$" is dropped.
		// Example: "$Boss" and "Boss" both look up "Boss". A null or empty property yields null,
		// which the caller treats as not set.
		if( value != null && !value.stringValue().isEmpty() ){
			
			String name = value.stringValue();
			
			if( name.startsWith( "$" ) ){
				name = name.substring( 1 );
			}
			
			return application.getApplicationValues().get( name );
			
		} else {
			
			return null;
			
		}
		
	}
	
    
    /**
     * Creates the initial super user (user id = User.SUPERUSER)
     * 
     * @return initial super user
     */

    public User createInitialSuperuser( String clientId ) throws DatastoreException {
    
        NewUser user = new NewUser( clientId );
        // Fixed id User.SUPERUSER, so getSuperuser finds it by id later.
        user.assignId( User.SUPERUSER, 0L );
        user.setName( "Superuser" );
        user.setLogin( "su" );
        // Salt and hash are stored together; verification needs the same salt.
        String salt = PasswordUtils.createSalt( 30 );
        String hash = PasswordManager.sha256( "su", salt );
        user.setPassword( hash );
        user.setSalt( salt );
        user.setActive( true );
        user.setAdministrativeAccess( true );
        insert( user );
        return user;
        
    }
	
	
	public User userExists( String loginName, String clientId ){
		
		Iterator<User> i = data.getUsers( clientId );
		
		while( i.hasNext() ){

			User currentUser = i.next();
			if( StringUtils.equal( currentUser.getLogin(), loginName, true, true, false ) ){
				return currentUser;
			}
			
		}

		return null;
		
	}


	/**
	 * Checks whether a certain user is a member of a certain group
	 * 
	 * @param group group
	 * @param user user 
	 * @param deep <code>true</code> for searching subgroups
	 * @return <code>true</code> if user is member of the group
	 */

	public boolean hasUser( Group group, User user, boolean deep ){
		
		return hasUser( group, user, deep, null, null );
		
	}
	
	
	/**
	 * Checks whether a certain user is a member of a certain group.
	 * If <code>true</code>, the group containing the user is stored in the
	 * passed <code>UserWasFoundIn</code> object.
	 * 
	 * @param group group
	 * @param user user 
	 * @param deep <code>true</code> for searching subgroups, too
	 * @param userWasFoundIn object for storing the resulting group, when found
	 * @return <code>true</code> if user is member of the group
	 */

	public boolean hasUser( Group group, User user, boolean deep, UserWasFoundIn userWasFoundIn ){
		
		return hasUser( group, user, deep, null, userWasFoundIn );
		
	}

	
	/**
	 * Direct members are checked before subgroups. userWasFoundIn receives the innermost group
	 * that lists the user directly. Example: A contains B and B lists the user, so hasUser(A)
	 * stores B.
	 */
	private boolean hasUser( Group group, User user, boolean deep, Set<Group> recursionGuard, UserWasFoundIn userWasFoundIn ){
		
		if( recursionGuard != null && recursionGuard.contains( group ) ){
			ExceptionFormatter.handle( new RuntimeException( "There is a recursion in groups: problem group = '" + group.getName() + "'" ) );
			return false;
		}
		
		for( Integer userId : group.getUsers() ){
			
			if( userId.equals( user.getId() ) ){
				if( userWasFoundIn != null ) userWasFoundIn.setGroup( group );
				return true;
			}
			
		}
		if(deep){
			Set<Integer> groups = group.getGroups();
			if( groups.size() > 0 ){
				if( recursionGuard == null ) recursionGuard = new HashSet<Group>();
				recursionGuard.add( group );
				Iterator<Integer> i = groups.iterator();
				while( i.hasNext() ){
					Integer groupId = i.next();
				    Group currentGroup = getGroupById( group.getClientId(), groupId );
				    if( currentGroup == null ){
				    	// A subgroup id without a group is reported and skipped, and the search
				    	// continues with the next id.
				    	ExceptionFormatter.handle( new RuntimeException( "Group " + group + " has a broken link to group: " + groupId ) );
				       continue;
				    }
					// Each branch gets its own copy of the guard, so a group reached along two
					// different paths (A→B→D and A→C→D) is not reported as recursion. Only a group
					// repeated on the current path is.
					if( hasUser( currentGroup, user, deep, new HashSet<Group>( recursionGuard ), userWasFoundIn ) ){
						return true;
					}
				}
			}
		}
		
		return false;
		
	}	

	
	class UserWasFoundIn {
		
		private Group group;

		/**
		 * Gets the stored group
		 * @return group
		 */
		
		public Group getGroup() {
			return group;
		}

		
		/**
		 * Sets the stored group. Must be set when user is
		 * found as member of the stored group.
		 * 
		 * @param group group
		 */
		
		public void setGroup( Group group ) {
			this.group = group;
		}
		
	}

	
	/**
	 * Checks whether one group is included in another group
	 * 
	 * @param group group from which to start
	 * @param subGroup subgroup
	 * @param deep <code>true</code> for searching subgroups, too
	 * @return <code>true</code> if subGroup is in group
	 */

	public boolean hasGroup( Group group, Group subGroup, boolean deep ){
		
		return hasGroup( group, subGroup, deep, null );
		
	}
	
	
	/**
	 * Checks whether one group is included in another group
	 * 
	 * @param group group from which to start
	 * @param subGroup subgroup
	 * @return <code>true</code> if subGroup is in group
	 */

	public boolean hasGroup( Group group, Group subGroup, boolean deep, Set<Group> recursionGuard ){
		
		// Only the ids of contained groups are compared, so a group does not count as containing
		// itself. The guard works per path, as in hasUser.
		if( recursionGuard != null && recursionGuard.contains( group ) ){
			ExceptionFormatter.handle( new RuntimeException( "There is a recursion in groups: problem group = '" + group.getName() + "'" ) );
			return false;
		}
		
		Set<Integer> groups = group.getGroups();
		
		for( Integer groupId : groups ){
			if( groupId.equals( subGroup.getId() ) ){
				return true;
			}
		}
		if( deep && groups.size() > 0 ){
			if( recursionGuard == null ) recursionGuard = new HashSet<Group>();
			recursionGuard.add( group );
			Iterator<Integer> i = groups.iterator();
			while( i.hasNext() ){
				Group currentSubGroup = getGroupById( group.getClientId(), i.next() );
				if( hasGroup( currentSubGroup, subGroup, deep, new HashSet<Group>( recursionGuard ) ) ){
					return true;
				}
			}
		}
		return false;
		
	}	
	

	/**
	 * Gets all users of a group, optionally including all 
	 * members of all contained subgroups.
	 * 
	 * @param group group
	 * @param deep <code>true</code> for including subgroup members
	 * @return users as a set
	 */
	
	public Set<User> getUsers( Group group, boolean deep ){
		return getUsers( group, deep, null );
	}
	

	public Set<User> getUsers( Group group, boolean deep, Set<Group> recursionGuard ){
		
		// A cycle is reported and null is returned for that branch instead of a set.
		if( recursionGuard != null && recursionGuard.contains( group ) ){
			ExceptionFormatter.handle( new NullPointerException( "There is a recursion in groups: problem group = '" + group.getName() + "'" ) );
			return null;
		}
		
		Set<User> result = new HashSet<User>();
		
		// Add users of this group
		for( Integer userId : group.getUsers() ){
			// User ids without a user are logged and left out, so the set can be smaller than
			// group.getUsers().
			User user = getUserById( group.getClientId(), userId );
			if( user != null ){
				result.add( user );
			} else {
				logger.error( "User id=" + userId + " as referenced in group " + group + " does not exists" );
			}
		}
		
		if( deep ){
			Set<Integer> groups = group.getGroups();
			if( groups.size() > 0 ){
				if( recursionGuard == null ) recursionGuard = new HashSet<Group>();
				recursionGuard.add( group );
				for( Integer subGroupId : groups ){
					Group subGroup = getGroupById( group.getClientId(), subGroupId );
					if( subGroup != null ){
						Set<User> users = getUsers( subGroup, deep, new HashSet<Group>( recursionGuard ) );
						result.addAll( users );
					} else {
						logger.error( "Group id=" + subGroupId + " as referenced in group " + group + " does not exists" );
					}
				}
			}
		}
		
		return result;
		
	}

	
	/**
	 * Gets all subgroups of the given group.
	 * 
	 * @param group group
	 * @param deep <code>true</code> for including nested subgroups
	 * @return subgroups as a set
	 */
	
	public Set<Group> getGroups( Group group, boolean deep ){
		return getGroups( group, deep, null );
	}

	
	public Set<Group> getGroups( Group group, boolean deep, Set<Group> recursionGuard ){
		
		if( recursionGuard != null && recursionGuard.contains( group ) ){
			ExceptionFormatter.handle( new RuntimeException( "There is a recursion in groups: problem group = '" + group.getName() + "'" ) );
			return null;
		}
		
		Set<Group> result = new HashSet<Group>();
		
		Set<Integer> groups = group.getGroups();
		for( Integer groupId : groups ){
			Group currentGroup = getGroupById( group.getClientId(), groupId );
			if( currentGroup != null ){
				result.add( currentGroup );
			} else {
				logger.error( "Group id=" + groupId + " as referenced in group " + group + " does not exists" );
			}			
		}
		
		if( deep && groups.size() > 0 ){
			if( recursionGuard == null ) recursionGuard = new HashSet<Group>();
			recursionGuard.add( group );
			for( Integer subGroupId : groups ){
				Group subGroup = getGroupById( group.getClientId(), subGroupId );
				if( subGroup != null ){
					result.addAll( getGroups( subGroup, deep, new HashSet<Group>( recursionGuard ) ) );
				} else {
					logger.error( "Group id=" + subGroupId + " as referenced in group " + group + " does not exists" );
				}
			}
		}
		
		return result;
		
	}
	
	
	public void insertUser( Document document ){
		
		data.insertUser( new Document( document, true, false ) );
		
	}

	
	public void insertGroup( Document document ){
		
		data.insertGroup( new Document( document, true, false ) );
		
	}

	
	public void updateUser( Document document ){
		
		data.updateUser( new Document( document, true, false ) );
		
	}

	
	public void updateGroup( Document document ){
		
		data.updateGroup( new Document( document, true, false ) );
		
	}

	
	/**
	 * Finds a user by login name. Will create an initial superuser in case no users
	 * are existing in the client specified by the client id. Will return <code>null</code>
	 * when a user is not available for the given login name in the given client id.
	 * 
	 * @param login login name
	 * @param clientId client id
	 * @param loginCaseSensitive <code>true</code> for case sensitive login names
	 * @return user
	 */
	
	public User findUserByLogin( String login, String clientId, boolean loginCaseSensitive ){
		
		// A null client is coerced to the default client "0" and logged as fatal. Any other client
		// must be known to ClientManager, or the lookup returns null.
		if( clientId == null ){
			clientId = "0";
            String rem = "Client id is null. Will continue with \"0\". Please fix.";
            logger.fatal( rem, new RuntimeException( rem ) );
		}

		if(
			!J.equal( "0", clientId )
			&&
			ClientManager.getInstance().get( clientId ) == null
		){
			logger.warn( "Trying to access invalid client '" + clientId + "'" );
			return null;
		}

		// A client without any user gets the initial superuser first, so the search below can
		// already return it. A failed creation is only logged.
		if ( !data.getUsers( clientId ).hasNext() ) {
			logger.warn( "No user available, creating superuser." );
			try {
				createInitialSuperuser( clientId );
			} catch( DatastoreException ex ){
				logger.error( "Cannot create initial superuser", ex );
			}
		}
		
		User user = null;
		
		Iterator<User> i = data.getUsers( clientId );
		
		while( i.hasNext() ){
			
			User currentUser = i.next();
			// Case-insensitive unless loginCaseSensitive is set; the first match wins.
			if( StringUtils.equal( currentUser.getLogin(), login, true, true, !loginCaseSensitive ) ){
				user = currentUser;
				break;
			}
			
		}
		
		return user;
		
	}
	
	
    /**
     * Finds a user by SSO login key.
     * Will return <code>null</code> when a user is not available for the 
     * given SSO key in the given client id.
     * 
     * @param ssoKey SSO key
     * @param clientId client id
     * @return user
     */
    
    public User getUserBySSOKey( String ssoKey, String clientId ){
        
        // Blank keys never match; otherwise the first user whose key matches is returned.
        if( ssoKey == null || ssoKey.trim().length() == 0 ){
        	return null;
        }

        Iterator<User> i = data.getUsers( clientId );
        while( i.hasNext() ){
            
            User user = i.next();
            if( StringUtils.equal( ssoKey, user.getSSOKey(), true, true, false ) ){
                return user;
            }
            
        }
        
        return null;
        
    }
    
    
    /** Result of a SAML SSO Login for users of multiple clients having the same user code and SAML name ID */
    public static enum SamlUserType {
        NONE_FOUND, ONE_APPLICABLE, NONE_ACTIVE, MULTIPLE
    }
    
    /** Container for a SAML User type, and for the found user when type is ONE_APPLICABLE */
    public static final class SamlUser {
    	public SamlUserType type = SamlUserType.NONE_FOUND;
    	public User user;
    }
    
    
    /**
     * Finds a user by SAML name ID (in combination with the client id).
     * Will return <code>null</code> when no SAML name id is given.
     * 
     * @param samlNameId SAML name id
     * @param clientId client id
     * @param caseSensitive <code>true</code> for case sensitive comparison
     * @return user
     */
    public SamlUser getUserBySamlNameId(String samlNameId, String clientId, boolean caseSensitive) {
        // A blank id returns null rather than a SamlUser with NONE_FOUND. An empty or null client
        // id searches the users of all clients.
        if (samlNameId == null || samlNameId.trim().length() == 0) {
        	return null;
        }
        
        Iterator<User> allUsers;
        if (clientId != null && !clientId.isEmpty()) {
        	allUsers = data.getUsers(clientId);
        } else {
        	allUsers = data.getAllUsers();
        }
        
        List<User> activeUsers = new ArrayList<>();
        int inactiveMatching = 0;
        
        while (allUsers.hasNext()) {
        	User user = allUsers.next();
        	boolean isUserWithSamlNameId = StringUtils.equal(samlNameId, user.getSamlNameId(), true, true, !caseSensitive);
        	if (isUserWithSamlNameId) {
        		if (user.getActive()) {
        			activeUsers.add(user);
        		} else {
        			inactiveMatching++;
        		}
        	}
        }
        
        // Special treatment if multiple active users are found with the same SAML name ID
        boolean alwaysShowLoginWhenMultipleUsersAreFound = true;
        String defaultClientWhenMultipleUsersAreFound = "0";
        boolean showLoginWhenNoUserForDefaultClientWasFound = false;
        String option = BsmProperties.get("bsm.saml.sso.sameUserMultipleClients");
        if (option == null) {
        	option = "";
        }
        // The property must have exactly three comma-separated parts; otherwise the defaults above
        // stay. Example: "X,2,L" means do not always show the login, prefer client 2, and show the
        // login when client 2 has no match. Only "L" counts as true.
        String[] options = option.split(",");
        if (options.length == 3) {
        	alwaysShowLoginWhenMultipleUsersAreFound = "L".equals(options[0].trim());
        	defaultClientWhenMultipleUsersAreFound = options[1].trim();
        	showLoginWhenNoUserForDefaultClientWasFound = "L".equals(options[2].trim());
        }
        
        SamlUser result = new SamlUser();
        result.type = SamlUserType.NONE_FOUND;
        if (activeUsers.isEmpty()) {
        	// Matches that are all inactive are reported as NONE_ACTIVE, so callers can tell them
        	// apart from no match at all.
        	if (inactiveMatching > 0) {
        		result.type = SamlUserType.NONE_ACTIVE;
        	}
        } else if (activeUsers.size() == 1) {
        	result.type = SamlUserType.ONE_APPLICABLE;
        	result.user = activeUsers.get(0);
        } else {
        	if (alwaysShowLoginWhenMultipleUsersAreFound) {
	        	result.type = SamlUserType.MULTIPLE;
	        } else {
	        	User user = null;
	        	if (!showLoginWhenNoUserForDefaultClientWasFound) {
	        		// Without the show-login option the first active user is preselected, and a
	        		// match in the default client replaces it. user can only stay null when the
	        		// show-login option is set.
	        		user = activeUsers.get(0);
	        	}
	        	
	        	for (User candidate : activeUsers) {
	        		if (defaultClientWhenMultipleUsersAreFound.equals(candidate.getClientId())) {
	        			user = candidate;
	        			break;
	        		}
	        	}
	        	
	        	if (user == null) {
	        		if (showLoginWhenNoUserForDefaultClientWasFound) {
	        			result.type = SamlUserType.MULTIPLE;
	        		} else {
	        			result.type = SamlUserType.ONE_APPLICABLE;
	        			result.user = activeUsers.get(0);
	        		}
	        	} else {
	        		result.type = SamlUserType.ONE_APPLICABLE;
	        		result.user = user;
	        	}
	        }
        	
        }
        
        return result;
    }


    public void updateDefaultRole(String clientId, String userName, RoleLink oldRoleLink, RoleLink newRoleLink, boolean force, HistoryData historyData) {
        User user = getUserByName(clientId, userName);
        if (user == null) {
            logger.error("No user found for name '" + userName + "'");
        } else {
            // With force, membership is updated even when the old and new links are equal. A
            // failed group update is logged and the default role is still set below.
            if (force || !ObjectUtils.equal(oldRoleLink, newRoleLink, true)) {
                // Role has changed. Remove entry from old role group:
                if (oldRoleLink != null) {
                    Group oldRole = getGroupById(clientId, oldRoleLink.getRoleId());
                    if (oldRole != null) {
                        if (oldRole.removeUser(user)) {
                            try {
                                update(oldRole);
                            } catch (DatastoreException ex) {
                                logger.error("Error while removing user '" + userName + "' from group + '" + oldRole.getDescription() + "'", ex);
                            }
                        }
                    }
                }
                Group newRole = null;
                // Add user to new role group:
                if (newRoleLink != null) { // should always be not null
                    newRole = getGroupById(clientId, newRoleLink.getRoleId());
                    if (newRole != null) {
                        if (newRole.addUser(user)) {
                            try {
                                update(newRole);
                           } catch (DatastoreException ex) {
                               logger.error("Error while adding user '" + userName + "' to group + '" + newRole.getDescription() + "'", ex);
                           }
                        }
                    }
                }
            }
            // Set new default role
            user.setDefaultRole(newRoleLink.getRoleId());
            try {
                update(user);
            } catch (DatastoreException ex) {
                logger.error("Error while setting default role '" + (newRoleLink == null ? "" : ("" + newRoleLink.getRoleId())) + "' in user '" + userName);
            }
        }
    }

    /**
     * Gets all groups that are role groups in a client.
     * 
     * @param clientId ID of client
     * @return List of role groups, maybe no object; never null
     */
    public List<Group> getRoleGroups(String clientId) {
        List<Group> result = new ArrayList<>();
        Iterator<Group> i = data.getGroups(clientId);
        while (i.hasNext()) {
            Group group = i.next();
            if (group.isRole()) {
                result.add(group);
            }
        }
        return result;
    }

	
    /**
     * Evaluates the credentials access rights of a certain document.
     * 
     * @param document document
     * @return evaluation result of the credentials
     */
    
    private AccessResult evaluateCredentials( Document document ){
        
        // Defaults to 0 when the document has no application or no credentials. The note is the
        // document's Credentials property.
        AccessResult result = new AccessResult().setAccess( (byte) 0 );
        Application application = document.getApplication();
        if( application != null ){
            FieldCredentials credentials = application.getFieldCredentials();
            if( credentials.hasCredentials( document ) ){
                result.setAccess( credentials.getAccess( document ) );
                result.setNote( document.getProperty( "Credentials" ).stringValue() );
            }
        }
        
        return result;
        
    }
    
    
	@Override
	public int getOrder() {

		return 5000;
		
	}


	/** Gets all users of a client */
	
	public Iterator<User> getUsers( String clientId ){

		return data.getUsers( clientId );
		
	}

	
	/** Gets all groups of a client */
	
	public Iterator<Group> getGroups( String clientId ){

		return data.getGroups( clientId );
		
	}

	
	/**
	 * Provides the nr of named users listed in the current License Key.
	 */
	
	public final int getAmountLicenses(){
		
		return namedUsers;
		
	}
	
	
	/**
	 * Provides the amount of licences defined for a certain feature.
	 * 
	 * @param featureName name of feature
	 * @return allowed licenses
	 */
	
	public final int getAmountLicenses( String featureName ){
		
		// Reads the map filled by setAmounts, whereas hasFeature and getFeatureAmount ask
		// LicenseManager. The two sources are independent.
		if( licensedFeatures.containsKey( featureName ) ){
			
			return licensedFeatures.get( featureName ).intValue();
			
		} else {
			
			return 0;
			
		}
		
	}

	
	/** Indicates whether the current license allows for a certain licensed feature */
	
    public final boolean hasFeature( String name ){
        return getFeatureAmount( name ) > 0;
    }
    
    
    /** Provides the amount of a certain licensed feature */

    public final int getFeatureAmount( String name ){
        return LicenseManager.getFeatureAmount( name );
    }


	/**
	 * Provides related data regarding all activated paid features of the license.
	 * @param application	application
	 * @return license overview text
	 */

	public String showLicenses( Application application ){
	    
		StringBuffer result = new StringBuffer();
    	int usedNames = getNumberOfUsedLicenses( application );

    	String licensed = application.getCaption( "System", "licensed" );
    	String used = application.getCaption( "System", "used" ); 
    	String free = application.getCaption( "System", "free" );
    	String unlimited = application.getCaption( "System", "unlimited" );

    	result.append( application.getCaption( "System", "Named users" ) );
    	result.append( " ( " );
    	result.append( licensed );
    	result.append( " / " );
    	result.append( used );
    	result.append( " / " );
    	result.append( free );
    	result.append( " ) " );
    	// 0 licensed is shown as unlimited. Free is licensed minus used and can be negative, for
    	// example 25 − 27 = −2.
    	result.append( namedUsers == 0 ? unlimited : "" + namedUsers );
    	result.append( " / " );
    	result.append( usedNames );
    	result.append( " / " );
    	result.append( namedUsers == 0 ? unlimited : "" + ( namedUsers - usedNames ) );
    	result.append( "\n" );
    	result.append( "\n" );
    	
    	ClientManager clientManager = application.getComponentOfType( ClientManager.class );
    	
    	int clients = clientManager.getLicenses();
    	int usedClients = 0;
    	// Only clients that allow login count as used.
    	for( Client client : clientManager.getClients() ){
    	    if( client.getAllowLogin() ){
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
    	result.append( clients == 0 ? unlimited : "" + clients );
    	result.append( " / " );
    	result.append( usedClients );
    	result.append( " / " );
    	result.append( clients == 0 ? unlimited : "" + ( clients - usedClients ) );
    	result.append( "\n" );
    	result.append( "\n" );

        result.append( application.getCaption( "System", "Special feature licenses" ) );
        result.append( "\n" );
        
        License license = LicenseManager.getLicense();
        Set<String> features = LicenseManager.getFeaturesFrom( license );
        if( features != null && features.size() > 0 ){
            for( String feature : features ){
                int amount = LicenseManager.getFeatureAmount( feature );
                result.append( feature ).append( ": " ).append( amount ).append( "\n" );
            }
            result.append( "\n" );
        }

        result.append( "\n" );
        
    	result.append( application.getCaption( "System", "Start of license" ) );
    	result.append( ": " );
    	result.append( licenseStart == null ? unlimited : licenseStart );
    	result.append( "\n" );
    	result.append( "\n" );

    	result.append( application.getCaption( "System", "End of license" ) );
    	result.append( ": " );
    	result.append( licenseEnd == null ? unlimited : licenseEnd );
    	
    	return result.toString();
    	
	}
	

	/** shows warning dialog if license expiration is near */
	
	public void showLicenseWarning( Application application ){
		
		// The LicenseWarning system property gives the warning window in days; the default -1
		// disables the warning. No warning appears without a known end date either.
		final int expirationWarning = Value.toInt( System.getProperty( "LicenseWarning", "-1" ) );
        final long expirationDays = licenseExpiration();
    	
    	if( expirationWarning > -1 && expirationDays > -1 ){
    	    
    		boolean warn = true;
    		final DateTime now =  new Value( new DateTime(), (byte) 4 ).dateTimeValue();

    		final Application callbackApplication = application;
    		
    		// last warning
    		try {
    		    DateTime lastLicenseWarning = new DateTime( System.getProperty( "LastLicenseWarning" ) );
    		    // The warning is shown again only while the stored last-warning date is earlier
    		    // than now. An unreadable date leaves warn true.
    		    warn = lastLicenseWarning.isNull() || lastLicenseWarning.compare( now ) < 0;
    		} catch( Exception e ){}

    		if( warn && expirationDays <= expirationWarning ){
    		    
    			// show warning
        		String days = expirationDays + " " + Loc.name( (int) expirationDays, "Day" ).toString( application );
        		String date = getLicenseEnd().getDateString();

        		final LocalizedString message = Loc.system( "License expires: $0 ($1)", days, date );
        		
    			Group group = getGroupByName( application.getClientId(), "Admin" );
    			
    			// Members of the group named "Admin", including those in subgroups, can suppress
    			// the warning through two confirmations (OK, then YES). Everyone else gets a plain
    			// message on every call.
    			if( group != null && hasUser( group, application.getUser(), true, null ) ){

                    message.append( "\n", Loc.system( "Do not show this message again" ).toString( application ) + "?" );
        			
        			BSM.answer( application, message, new AnswerListener(){
						@Override
						public void afterAnswer( BSM.Answer answer ){
						    
		                    if( answer == BSM.Answer.OK ){
		                        
		                        // ask again for confirmation
		                        final LocalizedString message = Loc.phrase( "Please confirm: $0", new Object[]{ Loc.system( "Do not show this message again" ).toString( callbackApplication ) } );
		                        message.append( "\n", Loc.system( "After license expiration login is no longer possible" ).toString( callbackApplication ) );
		                        
		                        BSM.answer( callbackApplication, message, new AnswerListener(){
									@Override
									public void afterAnswer( BSM.Answer answer ){
																
					                    if( answer == BSM.Answer.YES ){
					        	            
			    	                        // Stored both as a system property, which the check
			    	                        // above reads, and in the Config document. A failed
			    	                        // save is only logged, and the system property still
			    	                        // suppresses further warnings.
			    	                        System.setProperty( "LastLicenseWarning", now.getDateString() );
			    	                        
			    	                        // save last warning in config
			    	                        try {
			        	                        Document config = callbackApplication.load( new DocumentLink( "Config", "System", new Value( "Default" ) ) );
			        	                        config.setValue( "LastLicenseWarning", now );
			        	                        config.save( /* keepRevision */ true, /* correctModificationHistory */ false  );
			    	                        } catch( Exception ex ){
			    	                            callbackApplication.log( ex );
			    	                        }
					        	            
					                    }
					                    
									}
		                        }, BSM.Answer.YES, BSM.Answer.NO );

		                    }
		                    
						}
        			}, BSM.Answer.OK, BSM.Answer.CANCEL );
        			
    			} else {

                    message.append( "\n", Loc.system( "Please contact your administrator." ).toString( application ) );
                    application.showMessage( message );
    			    
    			}
    			
    		}
    		
    	}
		
	}
	

    public Set<String> getActiveLanguages(){
        return data.getActiveLanguages();
    }
    
    
    /**
     * Gets the access manager of the current server independent
     * of the current application.
     * 
     * @return access manager or <code>null</code>
     */
    
    public static AccessManager getInstance(){
    	// Needs a running server; in the application console Server.getServer() is null (see
    	// reloadData).
    	return Server.getServer().getComponentOfType( AccessManager.class );
    }

    
    /**
     * Gets the access manager of the application
     * 
     * @param application application
     * @return access manager or <code>null</code>
     */
    
    public static AccessManager getInstance( Application application ){
    	return application.getComponentOfType( AccessManager.class );
    }

    

	/** Indicates that the whole server has started. */
	
	public void start(){
		
		data.start();
		
	}

	
	/** Indicates the nr of users currently in memory. */
	
	public int getUsersInMemory(){
	    
		return data.getUserCount();
		
	}
	

	/** Indicates the nr of groups currently in memory. */
	
	public int getGropsInMemory(){
	    
		return data.getGroupCount();
		
	}
	
	
	/**
	 * Installs an access manager plugin.
	 * 
	 * @param plugin plugin to install
	 */
	
	public void installPlugin( AccessManagerPlugin plugin ){
		this.plugin = plugin;
	}
	
	
}
