/*
 * Turns one ConditionConfig into a runtime Condition by picking a concrete condition class from
 * the config's type and passing it the config's parameters. Conditions that are referenced by name
 * are not built here but fetched from the ConditionManager given to the constructor. This covers
 * the negated target, compound members and the if and unless lists. StandardConditionProvider
 * registers itself with such a manager and calls back into this factory, so building one condition
 * can nest the building of others. Every condition built here then gets the same description,
 * multi-client flag and if/unless lists applied.
 */
package com.cyteto.v20.condition.config;

import static com.cyteto.v20.util.StringUtils.equal;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.util.AclUtils;
import com.cyteto.v20.access.constants.AccessLevel;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.common.constants.BinaryBooleanOperator;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionConfig;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.condition.ConditionType;
import com.cyteto.v20.condition.ConditionType.Type;
import com.cyteto.v20.condition.NamedCondition;
import com.cyteto.v20.condition.base.ConditionAdapter;
import com.cyteto.v20.condition.condition.AclCondition;
import com.cyteto.v20.condition.condition.CompoundCondition;
import com.cyteto.v20.condition.condition.FalseCondition;
import com.cyteto.v20.condition.condition.FeatureAvailableCondition;
import com.cyteto.v20.condition.condition.FieldValueCondition;
import com.cyteto.v20.condition.condition.FileExistsCondition;
import com.cyteto.v20.condition.condition.HasFieldsCondition;
import com.cyteto.v20.condition.condition.MandatoryFieldsCondition;
import com.cyteto.v20.condition.condition.NegateCondition;
import com.cyteto.v20.condition.condition.PassQueryCondition;
import com.cyteto.v20.condition.condition.QueryHasResultCondition;
import com.cyteto.v20.condition.condition.ScriptedCondition;
import com.cyteto.v20.condition.condition.SqlChangedValueCondition;
import com.cyteto.v20.condition.condition.SqlCondition;
import com.cyteto.v20.condition.condition.TrueCondition;
import com.cyteto.v20.condition.condition.UnsavedDocumentCondition;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.multiclient.ClientManagerConfig;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.tree.Path;
import com.cyteto.v20.util.tree.impl.PathString;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates conditions from the configuration stored in the realm.
 * 
 *
 */
public class ConditionFactory implements ServerComponent {

	/**
	 * This condition manager will be used to retrieve conditions from, if required
	 */
	private ConditionManager conditionManager;
	
	
	/**
	 * Constructor
	 * 
	 * @param conditionManager The condition manager to use to retrieve conditions from 
	 */
	public ConditionFactory(ConditionManager conditionManager) {
		this.conditionManager = conditionManager;
	}
	
	
	/**
	 * Creates a namedCondition from a configuration.
	 * 
	 * @param clientId the client id
	 * @param conditionConfig the configuration to create the condition from
	 * @return the condition
	 * @throws ApplicationException processing error
	 * @throws DataNotFoundException sub-condition not found
	 */
	public NamedCondition createNamedCondition(String clientId, ConditionConfig conditionConfig) throws ApplicationException, DataNotFoundException {
		// The adapter gets the caller's clientId, even though createCondition may switch its own
		// local copy to "0" when multi-client conditions are disabled.
		return new ConditionAdapter(clientId, conditionConfig.getName(), createCondition(clientId, conditionConfig));
	}
	
	
	/**
	 * Creates a condition from a configuration.
	 * 
	 * @param clientId the client id
	 * @param conditionConfig the configuration to create the condition from
	 * @return the condition
	 * @throws ApplicationException processing error
	 * @throws DataNotFoundException sub-condition not found
	 */
	public Condition createCondition(String clientId, ConditionConfig conditionConfig) throws ApplicationException, DataNotFoundException {

		// Stays null only if the type matches none of the branches below, and the check after the
		// chain turns that into an exception.
		Condition condition = null;
		
		// With multi-client conditions switched off, every lookup below uses client "0", including
		// sub-conditions and named queries. The reassignment only changes the local parameter.
		if( !ClientManagerConfig.getInstance().getMultiClientConditions() ) {
			clientId = "0";
		}
		
		Type type = conditionConfig.getType();
		String name = conditionConfig.getName();
		
		LocalizeableObject description = null;
		// Without a configured description the value stays null, and that null is also what
		// setDescription receives after the type branches.
		if( conditionConfig.getDescription() != null ) {
			description = new LocalizedString( "Condition", conditionConfig.getDescription() );
		}
		
		// The negate flag goes to each constructor below except the pico-resolved component, which
		// is created without name, description or negate.
		boolean negate = conditionConfig.getNegate();
		
		if( type == Type.True ) {
			condition = new TrueCondition( name, description, negate ); 
		} else if( type == Type.False ) {
			condition =  new FalseCondition( name, description, negate ); 
		} else if( type == Type.Negate ) {
			// If the referenced config is inactive, or the manager returns null for its name, the
			// result negates a plain TrueCondition instead.
			ConditionConfig negatedConditionConfig = conditionConfig.getNegatedCondition();
			if( negatedConditionConfig.getActive() ) {
				Condition negatedCondition = conditionManager.get( clientId, negatedConditionConfig.getName() );
				if( negatedCondition != null ) {
					condition = new NegateCondition( name, negatedCondition, description, negate );
				} else {
					condition = new NegateCondition( name, new TrueCondition(), description, negate );
				}
			} else {
				condition =  new NegateCondition( name, new TrueCondition(), description, negate );
			}
		} else if( type == Type.Compound ) {
			
			String compoundOperator = conditionConfig.getCompoundAnd();
			
			// The stored value may be a flag rather than an operator name, so "0" maps to OR's
			// name and "1" to AND's name. For example, "1" becomes AND's name and forName then
			// returns AND. Any other string goes to forName unchanged, and an unknown name keeps
			// the OR default.
			if( equal( compoundOperator, "0", true, true, false ) ) {
				compoundOperator = BinaryBooleanOperator.OR.getName();
			}
			if( equal( compoundOperator, "1", true, true, false ) ) {
				compoundOperator = BinaryBooleanOperator.AND.getName();
			}
			
			BinaryBooleanOperator operator = BinaryBooleanOperator.OR;
			try {
				operator = BinaryBooleanOperator.forName( compoundOperator );
			} catch( ClassNotFoundException ex ) {
				// Ignore
			}
			
			CompoundCondition result = new CompoundCondition( name, operator, description, negate );
			
			// Inactive members and names the manager cannot resolve are skipped without error, so
			// the compound may end up with no members at all.
			for( ConditionConfig subConfig : conditionConfig.getCompoundConditions() ) {
				if( subConfig.getActive() ) {
					Condition subCondition = conditionManager.get( clientId, subConfig.getName() );
					if( subCondition != null ) {
						result.add( subCondition );
					}
				}
			}
			condition = result;
		} else if( type == Type.FieldValue ) {
			Comparator.Type comparator = conditionConfig.getFieldComparator();
			condition = new FieldValueCondition( name, 
					conditionConfig.getFieldName(), comparator, new Value( conditionConfig.getFieldValue() ), 
					conditionConfig.getFieldCaseSensitive(), conditionConfig.getValueIsFieldName(), 
					description, negate );
		} else if( type == Type.MandatoryFields ) {
			condition = new MandatoryFieldsCondition( name, conditionConfig.getMandatoryFields(), 
					conditionConfig.getUncheckedIsEmpty(), 
					description, negate );
		} else if( type == Type.HasFields ) {
			condition = new HasFieldsCondition( name, conditionConfig.getHasFields(), 
					description, negate );
		} else if( type == Type.UnsavedDocument ) {
			condition = new UnsavedDocumentCondition( name, description, negate );
		} else if( type == Type.AccessControlEntry ) {
			// The ACL key is stored as a dotted string and split on '.' into path segments, for
			// example "a.b.c" into three segments, before AclUtils builds the key.
			Path path = new PathString( conditionConfig.getAclKey(), '.' );
			AccessControlKey aclKey = AclUtils.createKey( path );
			// WRITE is the fallback, kept whenever forName throws for the configured rights value;
			// the failure is only logged.
			AccessLevel rightsAtLeast = AccessLevel.WRITE;
			try {
				rightsAtLeast = AccessLevel.forName( conditionConfig.getRightsAtLeast() );
			} catch (Exception ex) {
				BsmLogger.logger.error( "Invalid access level in " + conditionConfig, ex );
			}
			condition = new AclCondition( name, aclKey, rightsAtLeast, conditionConfig.getCreateAclKey(), description, negate );
		} else if( type == Type.Query ) {
			Query query = null;
			// A named query takes precedence over IDQL text. If neither is set, creation fails
			// instead of producing a condition without a query.
			if( conditionConfig.getNamedQuery() != null ) {
				query = Server.getServer().getQueryManager().getQuery( clientId, conditionConfig.getNamedQuery() );
			} else if( conditionConfig.getIdql() != null ) {
				try {
					// IDQL parse errors are rethrown as ApplicationException, with the query text
					// filled into the message.
					query = QueryManager.parse( conditionConfig.getIdql(), Server.getServer(), false );
				} catch( ParseException ex ) {
					throw new ApplicationException( ex, new LocalizedString( "System", "Error parsing idql query: '$0'", conditionConfig.getIdql() ) );
				}
			} else {
				throw new ApplicationException( new LocalizedString( "System", "Named query or Idql must be defined" ) );
			}
			condition = new PassQueryCondition( name, query, description, negate );
		} else if( type == Type.QueryHasResult ) {
			// Uses the same query resolution as the Query branch; only the condition class built
			// from the query differs.
			Query query = null;
			if( conditionConfig.getNamedQuery() != null ) {
				query = Server.getServer().getQueryManager().getQuery( clientId, conditionConfig.getNamedQuery() );
			} else if( conditionConfig.getIdql() != null ) {
				try {
					query = QueryManager.parse( conditionConfig.getIdql(), Server.getServer(), false );
				} catch( ParseException ex ) {
					throw new ApplicationException( ex, new LocalizedString( "System", "Error parsing idql query: '$0'", conditionConfig.getIdql() ) );
				}
			} else {
				throw new ApplicationException( new LocalizedString( "System", "Named query or Idql must be defined" ) );
			}
			condition = new QueryHasResultCondition( name, query, description, negate );			
		} else if( type == Type.Sql ) {
			try {
				// All four checked failures from setting up the JDBC connection are wrapped into
				// an ApplicationException with the same message.
				condition = new SqlCondition( name, description, conditionConfig.getJdbcConnection(), conditionConfig.getSqlQuery(), negate );
			} catch( DataNotFoundException ex ) {
				throw new ApplicationException( ex, new LocalizedString( "System", "Problems loading jdbc connection" ) );
			} catch( ClassNotFoundException ex ) {
				throw new ApplicationException( ex, new LocalizedString( "System", "Problems loading jdbc connection" ) );
			} catch( EncryptionException ex ) {
				throw new ApplicationException( ex, new LocalizedString( "System", "Problems loading jdbc connection" ) );
			} catch( SQLException ex ) {
				throw new ApplicationException( ex, new LocalizedString( "System", "Problems loading jdbc connection" ) );
			}
		} else if( type == Type.FileExists ) {
			// Directory and file name are kept separate and passed to the condition as they are.
			File dir = new File( conditionConfig.getFileExistsDirectory() );
			String fileName = conditionConfig.getFileExistsName();
			condition = new FileExistsCondition( name, dir, fileName, description, negate );
		} else if( type == ConditionType.Type.SqlChangedValue ) {
			try {
				condition = new SqlChangedValueCondition( name, description, conditionConfig.getJdbcConnection(), conditionConfig.getSqlQuery(), negate );
			} catch( DataNotFoundException ex ) {
				throw new ApplicationException( ex, new LocalizedString( "System", "Problems loading jdbc connection" ) );
			} catch( ClassNotFoundException ex ) {
				throw new ApplicationException( ex, new LocalizedString( "System", "Problems loading jdbc connection" ) );
			} catch( EncryptionException ex ) {
				throw new ApplicationException( ex, new LocalizedString( "System", "Problems loading jdbc connection" ) );
			} catch( SQLException ex ) {
				throw new ApplicationException( ex, new LocalizedString( "System", "Problems loading jdbc connection" ) );
			}

		} else if( type == ConditionType.Type.FeatureAvailable ) {
			condition = new FeatureAvailableCondition( name, conditionConfig.getFeatureName(), description, negate );
		} else if( type == ConditionType.Type.Special ) {
			// The class setting carries a prefix. "pico:" looks up a server component by the rest
			// of the string and casts it to Condition. "bshclass:" names a script under scripts/.
			// Any other prefix throws.
			String className = conditionConfig.getSpecialConditionClass();
			if( className.startsWith( "pico:" ) ) {
				className = StringUtils.after( className, "pico:" );
				try {
					condition = (Condition) Server.getServer().getComponentOfName( className );
				} catch( ClassNotFoundException ex ) {
					throw new ApplicationException( "Unknown condition class: " + className );
				}
			} else if( className.startsWith( "bshclass:" ) ) {
				// The script name is trimmed, so "bshclass: check.bsh" resolves through Fullname
				// to "scripts/check.bsh".
				String script = StringUtils.after( className, "bshclass:" ).trim();
				condition = new ScriptedCondition( name, new File( Fullname.fullname( "scripts/" + script ) ), description, negate );
			} else {
				throw new ApplicationException( "Unknown condition class: " + className );
			}
		}
		
		if( condition == null ) {
			// Reached when the type matched no branch, so an unknown or unsupported type fails
			// loudly instead of returning null.
			throw new ApplicationException( "Unsupported condition type " + type );
		}
		
		// Constructors already receive the description, but this also sets it on the pico-resolved
		// component, which got none at creation.
		condition.setDescription( description );
		condition.setMultiClient( conditionConfig.getMultiClient() );
		
		List<Condition> ifConditions = new ArrayList<Condition>();
		for( ConditionConfig ifConfig : conditionConfig.getIfConditions() ) {
			// Only a direct self-reference by name is rejected here. The check runs before the
			// active test, so even an inactive entry naming this condition throws.
			if( ifConfig.getName().equals( conditionConfig.getName() ) ) {
				throw new ApplicationException( "Cannot use condition '" + conditionConfig.getName() + "' in own if-conditions" );
			}
			if( ifConfig.getActive() ) {
				// Resolved through the manager with the possibly reset clientId. Inactive entries
				// and names that resolve to null are left out of the list.
				Condition ifCondition = conditionManager.get( clientId, ifConfig.getName() );
				if( ifCondition != null ) {
					ifConditions.add( ifCondition );
				}
			}
		}
		condition.setIfConditions( ifConditions );

		List<Condition> unlessConditions = new ArrayList<Condition>();
		for( ConditionConfig unlessConfig : conditionConfig.getUnlessConditions() ) {
			// Same name check as for if-conditions, again made before the active flag is looked
			// at.
			if( unlessConfig.getName().equals( conditionConfig.getName() ) ) {
				throw new ApplicationException( "Cannot use condition '" + conditionConfig.getName() + "' in own unless-conditions" );
			}
			if( unlessConfig.getActive() ) {
				// Unless-conditions resolve like if-conditions, and unresolvable names are dropped
				// without error.
				Condition unlessCondition = conditionManager.get( clientId, unlessConfig.getName() );
				if( unlessCondition != null ) {
					unlessConditions.add( unlessCondition );
				}
			}
		}
		condition.setUnlessConditions( unlessConditions );
		
		return condition;
	}



	/**
	 * Nothing to reload, because the factory keeps no state of its own beyond the manager
	 * reference.
	 */
	@Override
	public void reload() {
		
	}
	
	
}
