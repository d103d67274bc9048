package com.cyteto.v20.condition;

import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Typed accessors over one ConditionConfig record of the "Conditions" datastore. Which of the
 * values count depends on the type; the condition factory reads them.
 */
public class ConditionConfig
	extends AbstractEntityImpl {


	private static final long serialVersionUID = 1L;


	public ConditionConfig(
		EntityRealm realm,
		NamedDataSupport data ) {
		super( realm, ConditionConfigRealmType.CONDITION_CONFIG, data, "Name" );
	}


	public ConditionConfig(
		EntityRealm realm,
		Document document ) {
		super( realm, ConditionConfigRealmType.CONDITION_CONFIG,
			new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ),
			"Name" );
	}


	public String getName() {
		return data.stringValue( "Name" );
	}


	@Override
	public String getId() {
		return getName();
	}


	@Override
	public void setId( String value ) {
		data.setValue( "Name", value );
	}


	/**
	 * A record without the key "Active" counts as active.
	 */
	public boolean getActive() {
		if( data.has( "Active" ) ) {
			return data.booleanValue( "Active" );
		}
		return true;
	}


	/**
	 * Null when the stored name is no ConditionType.Type.
	 */
	public ConditionType.Type getType() {
		String type = data.stringValue( "Type" );
		for( ConditionType.Type value : ConditionType.Type.values() ) {
			if( value.name().equals( type ) ) {
				return value;
			}
		}
		return null;
	}


	/**
	 * Null when the stored name is no Comparator.Type.
	 */
	public Comparator.Type getFieldComparator() {
		String comparator = data.stringValue( "FieldComparator" );
		for( Comparator.Type value : Comparator.Type.values() ) {
			if( value.name().equals( comparator ) ) {
				return value;
			}
		}
		return null;
	}


	public String getDescription() {
		return data.stringValue( "Description" );
	}


	/**
	 * The operator of a compound: an operator name, or "1" for And and "0" for Or.
	 */
	public String getCompoundAnd() {
		return data.stringValue( "CompoundAnd" );
	}


	public String getFieldName() {
		return data.stringValue( "FieldName" );
	}


	public String getFieldValue() {
		return data.stringValue( "FieldValue" );
	}


	/**
	 * The ACL key as a dot-separated path.
	 */
	public String getAclKey() {
		return data.stringValue( "AclKey" );
	}


	/**
	 * The name of the access level an ACL condition asks for.
	 */
	public String getRightsAtLeast() {
		return data.stringValue( "RightsAtLeast" );
	}


	public String getNamedQuery() {
		return data.stringValue( "NamedQuery" );
	}


	public String getIdql() {
		return data.stringValue( "Idql" );
	}


	public String getSqlQuery() {
		return data.stringValue( "SqlQuery" );
	}


	public String getFileExistsDirectory() {
		return data.stringValue( "FileExistsDirectory" );
	}


	public String getFileExistsName() {
		return data.stringValue( "FileExistsName" );
	}


	public String getFeatureName() {
		return data.stringValue( "FeatureName" );
	}


	/**
	 * "pico:" plus a component name, or "bshclass:" plus a script below scripts/.
	 */
	public String getSpecialConditionClass() {
		return data.stringValue( "SpecialConditionClass" );
	}


	public boolean getNegate() {
		return data.booleanValue( "Negate" );
	}


	public boolean getMultiClient() {
		return data.booleanValue( "MultiClient" );
	}


	public boolean getFieldCaseSensitive() {
		return data.booleanValue( "FieldCaseSensitive" );
	}


	public boolean getValueIsFieldName() {
		return data.booleanValue( "ValueIsFieldName" );
	}


	public boolean getUncheckedIsEmpty() {
		return data.booleanValue( "UncheckedIsEmpty" );
	}


	public boolean getCreateAclKey() {
		return data.booleanValue( "CreateAclKey" );
	}


	/**
	 * Field names separated by commas or white space.
	 */
	public Set<String> getMandatoryFields() {
		return getNames( "MandatoryFields" );
	}


	/**
	 * Field names separated by commas or white space.
	 */
	public Set<String> getHasFields() {
		return getNames( "HasFields" );
	}


	private Set<String> getNames( String key ) {
		Set<String> names = new LinkedHashSet<String>();
		String text = data.stringValue( key );
		if( text != null ) {
			StringTokenizer tokenizer = new StringTokenizer( text, ", \t\n\r" );
			while( tokenizer.hasMoreTokens() ) {
				names.add( tokenizer.nextToken() );
			}
		}
		return names;
	}


	/**
	 * The name of the JDBC connection of an Sql or SqlChangedValue condition.
	 *
	 * @throws DataNotFoundException no connection is set
	 */
	public String getJdbcConnection() throws DataNotFoundException {
		String jdbcConnection = data.stringValue( "JdbcConnection" );
		if( jdbcConnection == null ) {
			throw new DataNotFoundException( new LocalizedString( "Condition",
				"No jdbc connection in condition '$0'", getName() ) );
		}
		return jdbcConnection;
	}


	public ConditionConfig getNegatedCondition() throws DataNotFoundException {
		return (ConditionConfig) data.entityValue( "NegatedCondition" );
	}


	@SuppressWarnings( "unchecked" )
	public Collection<ConditionConfig> getCompoundConditions() {
		return (Collection<ConditionConfig>) data.collectionValue( "CompoundConditions" );
	}


	@SuppressWarnings( "unchecked" )
	public Collection<ConditionConfig> getIfConditions() {
		return (Collection<ConditionConfig>) data.collectionValue( "IfConditions" );
	}


	@SuppressWarnings( "unchecked" )
	public Collection<ConditionConfig> getUnlessConditions() {
		return (Collection<ConditionConfig>) data.collectionValue( "UnlessConditions" );
	}

}
