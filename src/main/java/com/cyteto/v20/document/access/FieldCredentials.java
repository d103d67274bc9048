/*
 * Computes byte access levels for document types, single fields and tabs, where 5 is returned
 * whenever nothing restricts access. Levels from ACL credentials named in template properties are
 * cached in one shared map. Individual rights (owner, relative, friend, others) and general rights
 * (by relation code) then refine the result. For a field of a document, getAccess first takes the
 * lower of the document's own access and the field's cached credential level. It then replaces
 * that level with the best matching field right, capped so it never exceeds the document level.
 * Tab access instead takes the higher of the template credential level and the tab's individual
 * rights.
 */
package com.cyteto.v20.document.access;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.acl.AccessControlEntry;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.io.Serializable;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 *
 * Field access control
 * 
 *
 */
public class FieldCredentials implements Access, ApplicationComponent, Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Supplies the access manager, the ACL, the current user and the localization used by the
	 * evaluation methods.
	 */
	private Application application;
	
	/**
	 * Holds ACL results keyed by kind, datastore, type and field index or tab name. Every read and
	 * write locks the map itself, and this class only adds entries.
	 */
	private Map<SimpleCompoundKey,Byte> cache = new HashMap<SimpleCompoundKey,Byte>();
	

	public FieldCredentials( Application application, AccessManager accessManager, AccessControlList acl ) {
		this( application );
	}
	
	public FieldCredentials( Application application ) {
		this.application = application;
	}
	
	
	/**
	 * Example: document access 4 and field credential 3 give accessDoc 3. Owner rights of 2 and
	 * general friend rights of 4 then give accessField 4, which the cap lowers back to 3.
	 */
	public byte getAccess( Document document, int field ) {
		
		byte accessDoc = (byte)Math.min( document.getAccess(), 
				evaluateCredentials( document, field ));
		
		// At 0 or 1 the field-level rights are not consulted, so they cannot change the result.
		if( accessDoc <= 1 )
			return accessDoc;
		
		
		// Check individual access rights of fields

		IndividualAccessRights fieldAccessRights = IndividualAccessRights.ofDocument( document, field );
		// Read from the document's field property rather than the template; a missing, null or
		// unparseable value yields null.
		GeneralAccessRights fieldGeneralAccessRights = getGeneralAccess( document.getProperty( field, "GeneralAccessRights" ));
		
		// With neither kind of field rights present, the document-level result stands unchanged.
		if( fieldAccessRights==null && fieldGeneralAccessRights==null )
			return accessDoc;


		AccessManager accessManager = application.getAccessManager();
		
		// -1 means no individual right matched; each matching relation raises the value with
		// Math.max.
		byte fieldAccess = -1;
		if( fieldAccessRights!=null ) {
			// parse document access rights
			try {
				// Field rights only take effect when the document itself carries access rights,
				// because the owner, relative and friend checks test the user against the
				// document's rights.
				IndividualAccessRights docAccessRights = document.getAccessRights();
				if( docAccessRights!=null ) {
					User user = document.getApplication().getUser();
					if( accessManager.isOwner( user, docAccessRights ) )
						fieldAccess = (byte)Math.max(
								fieldAccess, fieldAccessRights.getOwnerAccess() );
					if( accessManager.isRelative( user, docAccessRights ) )
						fieldAccess = (byte)Math.max(
								fieldAccess, fieldAccessRights.getRelativesAccess() );
					if( accessManager.isFriend( user, docAccessRights ) )
						fieldAccess = (byte)Math.max(
								fieldAccess, fieldAccessRights.getFriendsAccess() );
					// Others access is always included, so once document rights exist fieldAccess
					// is at least the others level.
					fieldAccess = (byte)Math.max(
							fieldAccess, fieldAccessRights.getOthersAccess() );
				}
			}
			catch( Exception ex ) {
				// On an exception the value reached so far is kept, and evaluation continues with
				// general rights.
				document.getApplication().log( ex, "Error parsing field access rights for document " + document.getDisplayName() + " in field " + document.getName( field ) );
			}
		}
			
			
		byte fieldGeneralAccess = -1;
		if( fieldGeneralAccessRights!=null ) {
			// parse document general access rights
			try {
				String type = document.getType();
				String datastore = document.getDatastoreName();
				// Any relation other than relative or friend leaves the general level at -1, so
				// only individual rights count.
				byte generalRelation = accessManager.getGeneralRelation(
						datastore, type, document.getApplication().getUser(), null );
				// 6: relative, 7: friend
				if( generalRelation == 6 ) {
					fieldGeneralAccess = fieldGeneralAccessRights.getRelativeAccess();
				}
				else if( generalRelation == 7 ) {
					fieldGeneralAccess = fieldGeneralAccessRights.getFriendAccess();
				}
				else {
					fieldGeneralAccess = -1;
				}
			}
			catch( Exception ex ) {
				document.getApplication().log( ex, "Error parsing field access rights for document " + document.getDisplayName() + " in field " + document.getName( field ) );
			}
		}
			
		if( fieldAccess==-1 && fieldGeneralAccess==-1 )
			return accessDoc;
		
		byte accessField = -1;
		
		if( fieldAccess!=-1 )
			accessField = fieldAccess;
			
		// General rights win only when strictly higher than the individual result, e.g. individual
		// 2 and general 4 give 4.
		if( fieldGeneralAccess!=-1 && fieldGeneralAccess>fieldAccess )
			accessField = fieldGeneralAccess;
		
			
		// Field rights can only narrow access: a field level of 4 under accessDoc 3 becomes 3.
		if( accessField>accessDoc )
			accessField = accessDoc;
			
			
		return accessField;
		
	}
		

	/**
	 * Without a template, full access 5 is returned.
	 */
	public byte getTabAccess( Document document, String tabName ) {
		DocumentTemplate template = document.getTemplate();
		if( template==null )
			return 5;
		return evaluateTabCredentials(document, tabName );
	}
	

	/**
	 * The template-only variant has no document rights to test, so fieldAccess stays -1. The
	 * result is either accessDoc or the general relation level capped at accessDoc.
	 */
	public byte getAccess( DocumentTemplate template, int field ) {
		
		// if not possible at document level, then also at field level
		byte accessDoc = evaluateCredentials( template, field );
		
		if( accessDoc <= 1 )
			return accessDoc;
		

		GeneralAccessRights fieldGeneralAccessRights = getGeneralAccess( template, field );

		if( fieldGeneralAccessRights==null )
			return accessDoc;
		
			
		byte fieldAccess = -1;
		byte fieldGeneralAccess = -1;
			
		if( fieldGeneralAccessRights!=null ) {
			// parse document general access rights
			try {
				String type = template.getType();
				String datastore = template.getDatastore();
				// The relation is computed for the application's current user, since no document
				// is available here.
				byte generalRelation = application.getAccessManager().getGeneralRelation(
						datastore, type, application.getUser(), null );
				// 6: relative, 7: friend
				if( generalRelation == 6 )
					fieldGeneralAccess = fieldGeneralAccessRights.getRelativeAccess();
				else if( generalRelation == 7 )
					fieldGeneralAccess = fieldGeneralAccessRights.getFriendAccess();
				else
					fieldGeneralAccess = -1;
			}
			catch( Exception ex ) {
				BsmLogger.logger.error( "Error parsing field access rights for document" + this + " in field " + template.getName( field ), ex );
			}
		}
			
		if( fieldAccess==-1 && fieldGeneralAccess==-1 )
			return accessDoc;
		
		byte accessField = -1;
		
		if( fieldAccess!=-1 )
			accessField = fieldAccess;
			
		if( fieldGeneralAccess!=-1 && fieldGeneralAccess>fieldAccess )
			accessField = fieldGeneralAccess;
		
		if( accessField>accessDoc )
			accessField = accessDoc;
			
		return accessField;
		
	}
	
	
	
	/**
	 * A document without a template gets full access 5 and touches no cache.
	 */
	private byte evaluateCredentials( Document document, int field ) {
		DocumentTemplate template = document.getTemplate();
		if( template==null )
			return 5;
		return evaluateCredentials( template, field );
	}
	
	
	/**
	 * Starts at 5 and lowers it to the ACL entry's access when the field exists and has a
	 * "Credentials" property. The result is cached even when it stays 5, so later calls for the
	 * same field skip the ACL.
	 */
	public byte evaluateCredentials( DocumentTemplate template, int field ) {
		
		// Cache handling
		
		SimpleCompoundKey cacheKey = createCacheKey( template, field );
		
		Byte cacheValue = null;
		synchronized( cache ) {
			cacheValue = cache.get( cacheKey );
		}
		if( cacheValue!=null )
			return cacheValue.byteValue();
		
		
		byte result = 5;
		
		
		// Access credentials
		
		DocumentField _field = template.getField( field );

		if( _field!=null ) {
			
			String documentTypeCaption = Loc.name( template.getType() ).toString( application );
			
			if( result>0 ) {
				// access credentials
				Value _credentials = _field.getProperty( "Credentials" );
				if( _credentials!=null ) {
					// $0 receives the field caption and $1 the document type caption, and the
					// description travels with the credential to the ACL lookup.
					LocalizedString description = new LocalizedString( "ACL", "Access to field $0 of document type $1", _field.getCaption(), documentTypeCaption );
					AccessControlEntry entry = application.getAcl().get( new Credential( _credentials.stringValue(), description ), true );
					if( entry != null ) {
						result = (byte)Math.min( result, entry.getAccess() );
					}
				}
			}
			
		}
		
		
		// Update cache
		synchronized( cache ) {
			// The lookup and the store are separate locked blocks, so concurrent callers may both
			// compute the value, and the last put wins.
			cache.put( cacheKey, result );
		}
		
		return result;
	}

	
	
	/**
	 * The "field", "tab" and "template" prefixes keep the three kinds of entries apart in the
	 * shared cache, even when the datastore and type match.
	 */
	private SimpleCompoundKey createCacheKey( DocumentTemplate template, int field ) {
		return new SimpleCompoundKey( "field", template.getDatastore(), template.getType(), field );
	}

	
	private SimpleCompoundKey createCacheKey( DocumentTemplate template, String tabName ) {
		return new SimpleCompoundKey( "tab", template.getDatastore(), template.getType(), tabName );
	}

	
	private SimpleCompoundKey createCacheKey( DocumentTemplate template ) {
		return new SimpleCompoundKey( "template", template.getDatastore(), template.getType() );
	}


	
	/**
	 * Structural access comes from the template property "Credentials_" plus the tab name; item
	 * access comes from the tab's individual rights. Example: a structural level of 2 and an item
	 * level of 4 return 4, and when neither level is present the method returns 5.
	 */
	private byte evaluateTabCredentials( Document document, String tabName ) {
		
		DocumentTemplate template = document.getTemplate();
		if( template==null )
			return 5;

		
		// 
		// Determine access level at structural level of tab (specified
		// in template)
		//
		
		Byte accessStruct = null;
		
		SimpleCompoundKey cacheKey = createCacheKey( template, tabName );
		
		Byte cacheValue = null;
		synchronized( cache ) {
			cacheValue = cache.get( cacheKey );
		}
		if( cacheValue!=null )
			accessStruct = cacheValue.byteValue();
		else {
			
			// For a tab named "Address" the property read is "Credentials_Address".
			Value _credentials = template.getProperty( "Credentials_" + tabName );
			
			if( _credentials!=null ) {
				
				String tabNameCaption = Loc.name( tabName ).toString( application );
				String documentTypeCaption = Loc.name( template.getType() ).toString( application );
				
				LocalizedString description = 
						new LocalizedString( "ACL", 
								"Access to tab $0 of document type $1", tabNameCaption, documentTypeCaption );
				AccessControlEntry entry = application.getAcl().get( new Credential( _credentials.stringValue(), description ), true );
				if( entry != null ) {
					accessStruct = entry.getAccess();
					synchronized( cache ) {
						// Only found entries are stored, so a tab without credentials repeats the
						// property lookup on every call.
						cache.put( cacheKey, accessStruct.byteValue() );
					}
				}
			}

		}
		
		
		// 
		// Determine access level at item level of tab (specified
		// in document)
		//
		
		Byte accessItem = null;
		
		// A structural level of 5 or more is returned without consulting item rights.
		if( accessStruct==null || accessStruct.byteValue() < 5 ) {

			IndividualAccessRights tabAccessRights = IndividualAccessRights.getTabAccessRights( template, tabName );
			
			if( tabAccessRights!=null ) {
			
				IndividualAccessRights docAccessRights = document.getAccessRights();
				if( docAccessRights!=null ) {

					// Starts at 0 rather than -1, so once document rights exist the item level
					// always counts as present.
					accessItem = (byte)0;
					
					AccessManager accessManager = application.getAccessManager();
					
					User user = application.getUser();
					
					if( accessManager.isOwner( user, docAccessRights ) )
						accessItem = (byte)Math.max(
								accessItem, tabAccessRights.getOwnerAccess() );
					if( accessManager.isRelative( user, docAccessRights ) )
						accessItem = (byte)Math.max(
								accessItem, tabAccessRights.getRelativesAccess() );
					if( accessManager.isFriend( user, docAccessRights ) )
						accessItem = (byte)Math.max(
								accessItem, tabAccessRights.getFriendsAccess() );
					
					accessItem = (byte)Math.max(
							accessItem, tabAccessRights.getOthersAccess() );
					
				}
			}
			
		}
		
		
		//
		// Take the higher of both access levels (if present)
		//
		
		if( accessStruct != null )
			return accessItem == null ? accessStruct.byteValue() : (byte)Math.max( accessStruct.byteValue(), accessItem.byteValue() );
		else
			return accessItem == null ? 5 : accessItem.byteValue();
	}
	
	
	/**
	 * Returns false without a template; otherwise reports only whether a "Credentials" property
	 * exists, not what the ACL grants.
	 */
	public boolean hasCredentials( Document document ) {
		DocumentTemplate template = document.getTemplate();
		if( template==null )
			return false;
		return hasCredentials( template );
	}

	
	public boolean hasCredentials( DocumentTemplate template ) {
		return template.getProperty( "Credentials" ) != null;
	}
	
	
	/**
	 * Without a template, full access 5 is returned.
	 */
	public byte getAccess( Document document ) {
		DocumentTemplate template = document.getTemplate();
		if( template==null )
			return 5;
		return getAccess( template );
	}
	
	
	/**
	 * Unlike the field level, the ACL entry's access replaces the default 5 outright instead of
	 * being combined with Math.min. The result, including the default, is cached under the
	 * template key.
	 */
	public byte getAccess( DocumentTemplate template ) {
		
		SimpleCompoundKey cacheKey = createCacheKey( template );
		
		Byte cacheValue = null;
		synchronized( cache ) {
			cacheValue = cache.get( cacheKey );
		}
		if( cacheValue!=null )
			return cacheValue.byteValue();
		

		byte result = 5;

		Value _credentials = template.getProperty( "Credentials" );
		if( _credentials!=null ) {
			String documentTypeCaption = Loc.name( template.getType() ).toString( application );
			LocalizedString description = 
					new LocalizedString( "ACL", "Access to document type $0", 
							documentTypeCaption );
			AccessControlEntry entry = application.getAcl().get( new Credential( _credentials.stringValue(), description ), true );
			if( entry != null ) {
				result = entry.getAccess();
			}
		}

		
		// Update cache
		synchronized( cache ) {
			cache.put( cacheKey, result );
		}
		
		return result;
		
	}
	
	

	//
	// application
	//

	public static FieldCredentials getInstance( Application application ) {
		// Returns the component of this class that is registered with the application.
		return application.getComponentOfType( FieldCredentials.class );
	}

	
	
	//
	// access rights
	//

	
	public IndividualAccessRights getAccessRights( DocumentTemplate template, int field ) {
		
		// Precondition: the field must exist in the template, since getField's result is
		// dereferenced directly.
		Value _rights = template.getField( field ).getProperty( "AccessRights" );
		return getAccessRights( _rights );
		
	}

	
	/**
	 * Yields null for an absent value, a null value or text that IndividualAccessRights cannot
	 * parse, because the ParseException is swallowed.
	 */
	private IndividualAccessRights getAccessRights( Value _rights ) {
		IndividualAccessRights rights = null;
		if( _rights != null && !_rights.isNull() ) {
			try {
				rights = new IndividualAccessRights( _rights.stringValue() );
			} catch( ParseException e ) {
			}
		}
		return rights;
	}

	

	/**
	 * Same precondition: the field must exist in the template.
	 */
	public GeneralAccessRights getGeneralAccess( DocumentTemplate template, int field ) {
		
		Value _generalAccess = template.getField( field ).getProperty( "GeneralAccessRights" );
		return getGeneralAccess( _generalAccess );
		
	}

	
	/**
	 * Returns null for an absent, null or unparseable value. It is public so getAccess can pass a
	 * document's own field property.
	 */
	public GeneralAccessRights getGeneralAccess( Value _generalAccess ) {
		GeneralAccessRights generalAccess = null;
		if( _generalAccess!=null && !_generalAccess.isNull() ) {
			try {
				generalAccess = new GeneralAccessRights( 
						_generalAccess.stringValue() );
			} catch( ParseException e ) {
			}
		}
		return generalAccess;
	}
	
	
}
