package com.cyteto.v20.entity.base;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.EntityRealm;

import java.io.Serializable;
import java.util.Collection;

/**
 * Base of the configuration entities: an entity of a realm whose values are held by a
 * {@link NamedDataSupport}; nameField is the key of the entity's name.
 */
public abstract class AbstractEntityImpl implements Serializable {

	private static final long serialVersionUID = 1L;

	protected transient EntityRealm realm;

	protected String realmType;

	protected String nameField;

	protected NamedDataSupport data;


	protected AbstractEntityImpl( EntityRealm realm, String realmType, NamedDataSupport data, String nameField ) {
		this.realm = realm;
		this.realmType = realmType;
		this.data = data;
		this.nameField = nameField;
	}


	/**
	 * An entity of the master's realm whose values are those of the child where the child has a
	 * value, and the master's otherwise; values set go to the child.
	 */
	protected AbstractEntityImpl( AbstractEntityImpl master, AbstractEntityImpl child ) {
		this( master.realm, master.realmType, new MasterChildData( master.data, child.data ), master.nameField );
	}


	public NamedDataSupport getData() {
		return data;
	}


	public abstract String getId();


	public abstract void setId( String value );


	private static class MasterChildData implements NamedDataSupport, Serializable {

		private static final long serialVersionUID = 1L;

		private final NamedDataSupport master;

		private final NamedDataSupport child;


		MasterChildData( NamedDataSupport master, NamedDataSupport child ) {
			this.master = master;
			this.child = child;
		}


		private NamedDataSupport source( String key ) {
			return child.has( key ) && !child.getNull( key ) ? child : master;
		}


		@Override
		public boolean has( String key ) {
			return child.has( key ) || master.has( key );
		}


		@Override
		public boolean getNull( String key ) {
			return source( key ).getNull( key );
		}


		@Override
		public void setNull( String key ) {
			child.setNull( key );
		}


		@Override
		public String stringValue( String key ) {
			return source( key ).stringValue( key );
		}


		@Override
		public boolean booleanValue( String key ) {
			return source( key ).booleanValue( key );
		}


		@Override
		public int intValue( String key ) {
			return source( key ).intValue( key );
		}


		@Override
		public Object entityValue( String key ) throws DataNotFoundException {
			return source( key ).entityValue( key );
		}


		@Override
		public Collection<?> collectionValue( String key ) {
			return source( key ).collectionValue( key );
		}


		@Override
		public void setValue( String key, Object value ) {
			child.setValue( key, value );
		}

	}

}
