package com.cyteto.v20.document.data;

import com.cyteto.v20.document.DocumentData;
import com.cyteto.v20.document.Value;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Field entry that holds its own name, flags, value and properties, so fields can be added and
 * removed freely.
 */
public class FlexibleEntry implements DocumentEntry, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private boolean isKey;
	private boolean isPersistent;
	private Value value;
	/**
	 * Null until the first property is set.
	 */
	private Map<String,Value> properties;


	/**
	 * Creates an entry; the properties map is used as given and may be null.
	 */
	public FlexibleEntry( String name, boolean isKey, boolean isPersistent, Value value, Map<String,Value> properties ) {
		this.name = name;
		this.isKey = isKey;
		this.isPersistent = isPersistent;
		this.value = value;
		this.properties = properties;
	}


	/**
	 * Copies an entry according to a DocumentData.COPY_ mode. Values not copied become empty
	 * values of the same type. A value changed in oldEntry is kept, unless overwriteChangedValues
	 * is set.
	 */
	public FlexibleEntry( DocumentEntry newEntry, DocumentEntry oldEntry, byte copyMode, boolean overwriteChangedValues ) {
		this( newEntry.getName(), newEntry.isKey(), newEntry.isPersistent(), null,
				newEntry.properties() == null ? null : new HashMap<String,Value>( newEntry.properties() ) );

		Value newValue = newEntry.value();
		boolean copy;
		switch( copyMode ) {
			case DocumentData.COPY_ALL:
			case DocumentData.COPY_DEFAULT:
				copy = true;
				break;
			case DocumentData.COPY_ALL_PERSISTENT:
			case DocumentData.COPY_DEFAULT_PERSISTENT:
				copy = newEntry.isPersistent();
				break;
			case DocumentData.COPY_KEYS:
				copy = newEntry.isKey();
				break;
			default:
				copy = false;
		}

		if( oldEntry != null && !overwriteChangedValues && oldEntry.value() != null && oldEntry.value().hasChanged() )
			value = oldEntry.value();
		else if( copy )
			value = new Value( newValue );
		else
			value = new Value( newValue.getType() );
	}


	@Override
	public String getName() {
		return name;
	}

	@Override
	public Value value() {
		return value;
	}

	@Override
	public boolean isKey() {
		return isKey;
	}

	@Override
	public boolean isPersistent() {
		return isPersistent;
	}

	@Override
	public Value getProperty( String name ) {
		return properties == null ? null : properties.get( name );
	}

	@Override
	public void setProperty( String key, Value value ) {
		if( properties == null )
			properties = new HashMap<String,Value>();
		properties.put( key, value );
	}

	@Override
	public void removeProperty( String key ) {
		if( properties != null )
			properties.remove( key );
	}

	@Override
	public Map<String,Value> properties() {
		return properties;
	}

	@Override
	public boolean getAllowDuplicates() {
		return getBoolean( "AllowDuplicates" );
	}

	@Override
	public boolean getAllowCircles() {
		return getBoolean( "AllowCircles" );
	}

	@Override
	public boolean getPreferUrl() {
		return getBoolean( "PreferUrl" );
	}

	@Override
	public String getAllowedDocumentType() {
		Value allowed = getProperty( "AllowedDocumentType" );
		return allowed == null || allowed.isNull() ? null : allowed.stringValue();
	}

	@Override
	public boolean hasAllowedDocumentType() {
		return getAllowedDocumentType() != null;
	}

	/**
	 * The comma separated AllowedExtensions property; null without it.
	 */
	@Override
	public Set<String> getAllowedExtensions() {
		Value extensions = getProperty( "AllowedExtensions" );
		if( extensions == null || extensions.isNull() )
			return null;
		Set<String> result = new LinkedHashSet<String>();
		for( String extension : extensions.stringValue().split( "," ) ) {
			if( extension.trim().length() > 0 )
				result.add( extension.trim() );
		}
		return result;
	}

	private boolean getBoolean( String property ) {
		Value value = getProperty( property );
		return value != null && !value.isNull() && value.booleanValue();
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}

}
