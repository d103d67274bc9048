package com.cyteto.v20.document;

import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.document.data.DocumentEntry;
import com.cyteto.v20.document.data.SimpleEntry;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.StringList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Document data whose fields are those of its template, held as one value per template field in
 * template order. Names, types, keys and field properties come from the template. An early-loaded
 * instance holds only the values of the template's early-load fields and keys; reading any other
 * value throws EarlyLoadException until expand() supplies the rest. Changes to the structure are
 * not possible here: Document switches to FlexibleDocumentData before it adds, removes or moves
 * fields.
 */
public class SimpleDocumentData extends DocumentData {

	private static final long serialVersionUID = 1L;

	private Value[] values;

	/**
	 * For early-loaded data, which fields were loaded early; null for data that was created fully
	 * loaded.
	 */
	private boolean[] earlyFields;

	private boolean fullyLoaded;

	/**
	 * Document properties set on this data; they take precedence over those of the template.
	 */
	private Map<String, Value> properties = new HashMap<String, Value>();

	/**
	 * Field properties set on this data, by field index; they take precedence over those of the
	 * template field.
	 */
	private Map<Integer, Map<String, Value>> fieldProperties = new HashMap<Integer, Map<String, Value>>();


	/**
	 * Creates one value per template field, a copy of the field's default value or else an empty
	 * value of the field's type. With early, only the early-load fields and keys count as loaded.
	 */
	public SimpleDocumentData( DocumentTemplate template, boolean early, String clientId ) {
		super( null, clientId );
		this.template = template;
		int size = template.size();
		values = new Value[size];
		if ( early ) {
			earlyFields = new boolean[size];
		}
		for ( int i = 0; i < size; i++ ) {
			DocumentField field = template.getField( i );
			Value defaultValue = field == null ? null : field.getDefaultValue();
			values[i] = defaultValue != null ? new Value( defaultValue ) : new Value( template.getType( i ) );
			values[i].setUnchanged();
			if ( early ) {
				earlyFields[i] = template.isKey( i ) || ( field != null && field.isEarlyLoad() );
			}
		}
		fullyLoaded = ! early;
	}


	private boolean isLoaded( int index ) {
		return fullyLoaded || earlyFields[index];
	}


	/**
	 * Throws BsmRuntimeException for a field the template does not have.
	 */
	private int find( String field ) {
		int index = getIndex( field );
		if ( index == -1 ) {
			String where = template == null ? field : template.getType() + "." + field;
			throw new BsmRuntimeException( Phrase.notFound( Loc.name( field ).append( " (" + where + ")" ) ) );
		}
		return index;
	}


	@Override
	public boolean isEarlyLoad() {
		return ! fullyLoaded;
	}


	/**
	 * True if the field was loaded early; stays so after expand().
	 */
	@Override
	public boolean isEarlyLoad( int index ) {
		return earlyFields != null && earlyFields[index];
	}


	@Override
	public int size() {
		return values.length;
	}


	@Override
	public CreateAccessRights getCreateAccessRights() {
		return template == null ? null : template.getCreateAccessRights();
	}


	@Override
	public GeneralAccessRights getGeneralAccessRights() {
		return template == null ? null : template.getGeneralAccessRights();
	}


	@Override
	public boolean getUseAccessRights() {
		return template != null && template.getUseAccessRights();
	}


	@Override
	public void add( String name, Value value, boolean isKey, boolean isPersistent ) {
		throw new NullPointerException( "Assertion failed: add is not implemented in SimpleDocumentData" );
	}


	@Override
	public void remove( int index ) {
		throw new NullPointerException( "Assertion failed: remove is not implemented in SimpleDocumentData" );
	}


	@Override
	public void move( String from, String to ) {
		throw new NullPointerException( "Assertion failed: move is not implemented in SimpleDocumentData" );
	}


	/**
	 * The copy is a FlexibleDocumentData. All values must be loaded.
	 */
	@Override
	public DocumentData duplicate( byte mode, DocumentData originalData, boolean overwriteChangedValues )
			throws EarlyLoadException {
		return new FlexibleDocumentData( this, mode, originalData, overwriteChangedValues );
	}


	/**
	 * Takes the values that were not loaded early from the fully loaded data of the same template.
	 * Afterwards this data counts as fully loaded.
	 */
	@Override
	public void expand( DocumentData loadedData ) {
		for ( int i = 0; i < values.length; i++ ) {
			if ( ! isLoaded( i ) ) {
				try {
					values[i] = loadedData.getI( i );
				} catch ( EarlyLoadException ex ) {
					throw new NullPointerException( "Assertion failed: expand needs fully loaded data" );
				}
			}
		}
		fullyLoaded = true;
	}


	@Override
	public Value getI( int index ) throws EarlyLoadException {
		if ( ! isLoaded( index ) ) {
			throw new EarlyLoadException( template == null ? null : template.getName( index ) );
		}
		return values[index];
	}


	/**
	 * Null for a field the template does not have.
	 */
	@Override
	public Value getS( String name ) throws EarlyLoadException {
		int index = getIndex( name );
		if ( index == -1 ) {
			return null;
		}
		return getI( index );
	}


	@Override
	public DocumentTemplate getTemplate() {
		return template;
	}


	@Override
	public void setTemplate( DocumentTemplate template ) {
		this.template = template;
	}


	@Override
	public void link( DocumentTemplate template ) {
		this.template = template;
	}


	@Override
	public void unlink() {
		template = null;
	}


	/**
	 * Throws EarlyLoadException when a value is not loaded.
	 */
	@Override
	public Iterator<DocumentEntry> getEntries() throws EarlyLoadException {
		List<DocumentEntry> entries = new ArrayList<DocumentEntry>( values.length );
		for ( int i = 0; i < values.length; i++ ) {
			entries.add( new SimpleEntry( this, i ) );
		}
		return entries.iterator();
	}


	@Override
	public DocumentEntry getEntry( String name ) throws EarlyLoadException {
		if ( ! has( name ) ) {
			return null;
		}
		return new SimpleEntry( this, name );
	}


	@Override
	public int getIndex( String name ) {
		return template.getIndex( name );
	}


	@Override
	public String getName( int index ) {
		return template.getName( index );
	}


	@Override
	public Iterator<String> getNames() {
		return template.getNames();
	}


	@Override
	public boolean has( int index ) {
		return index >= 0 && index < values.length;
	}


	@Override
	public boolean has( String name ) {
		return template.hasValue( name );
	}


	@Override
	public boolean isIKey( int index ) {
		return template.isKey( index );
	}


	@Override
	public boolean isSKey( String name ) {
		return template.isKey( find( name ) );
	}


	@Override
	public boolean isPersistent( int index ) {
		DocumentField field = template.getField( index );
		return field == null || field.isPersistent();
	}


	@Override
	public byte getIType( int index ) {
		return template.getType( index );
	}


	@Override
	public byte getSType( String name ) {
		return template.getType( find( name ) );
	}


	@Override
	public List<Integer> getKeyIndexes() {
		return template.getKeyIndexes();
	}


	@Override
	public FieldProperties getFieldProperties( int index ) {
		return template.getField( index ).getProperties();
	}


	@Override
	public Value getProperty( String name ) {
		Value result = properties.get( name );
		if ( result == null && template != null ) {
			result = template.getProperty( name );
		}
		return result;
	}


	@Override
	public void setProperty( String name, Value value ) {
		properties.put( name, value );
	}


	@Override
	public void removeProperty( String name ) {
		properties.remove( name );
	}


	/**
	 * The template's properties, overlaid by those set here.
	 */
	@Override
	public Map<String, Value> getProperties() {
		Map<String, Value> result = new HashMap<String, Value>();
		if ( template != null && template.getProperties() != null ) {
			result.putAll( template.getProperties() );
		}
		result.putAll( properties );
		return result;
	}


	@Override
	public void setProperties( Map<String, Value> properties ) {
		this.properties = properties;
	}


	@Override
	public Value getProperty( int index, String name ) {
		if ( index < 0 || index >= values.length ) {
			return null;
		}
		Map<String, Value> set = fieldProperties.get( index );
		Value result = set == null ? null : set.get( name );
		if ( result == null ) {
			DocumentField field = template.getField( index );
			if ( field != null ) {
				result = field.getProperty( name );
			}
		}
		return result;
	}


	@Override
	public Value getProperty( String name, String propertyName ) {
		return getProperty( find( name ), propertyName );
	}


	@Override
	public Map<String, Value> getIProperties( int index ) {
		Map<String, Value> result = new HashMap<String, Value>();
		DocumentField field = template.getField( index );
		if ( field != null && field.getPropertiesMap() != null ) {
			result.putAll( field.getPropertiesMap() );
		}
		Map<String, Value> set = fieldProperties.get( index );
		if ( set != null ) {
			result.putAll( set );
		}
		return result;
	}


	@Override
	public Map<String, Value> getSProperties( String name ) {
		return getIProperties( find( name ) );
	}


	@Override
	public void setIProperty( int index, String name, Value value ) {
		Map<String, Value> set = fieldProperties.get( index );
		if ( set == null ) {
			set = new HashMap<String, Value>();
			fieldProperties.put( index, set );
		}
		set.put( name, value );
	}


	@Override
	public void setSProperty( String name, String property, Value value ) {
		setIProperty( find( name ), property, value );
	}


	@Override
	public void removeProperty( int index, String name ) {
		Map<String, Value> set = fieldProperties.get( index );
		if ( set != null ) {
			set.remove( name );
		}
	}


	@Override
	public void removeProperty( String name, String property ) {
		removeProperty( find( name ), property );
	}


	/**
	 * Lists the fields with their values; fields not loaded yet are marked as such.
	 */
	public String debug() {
		StringList result = new StringList( "\n" );
		result.add( "SimpleDocumentData" );
		result.add( "  Template: " + ( template == null ? null : template.getType() ) );
		result.add( "  Loaded: " + ( fullyLoaded ? "fully" : "early" ) );
		result.add( "  Properties: " + properties );
		for ( int i = 0; i < values.length; i++ ) {
			String name = template == null ? String.valueOf( i ) : template.getName( i );
			result.add( "  " + name + ( template != null && isIKey( i ) ? " *" : "" ) + ": "
					+ ( isLoaded( i ) ? String.valueOf( values[i] ) : "(not loaded)" ) );
		}
		return result.toString();
	}


	@Override
	public String toString() {
		return debug();
	}

}
