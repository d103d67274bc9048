/*
 * Presents a DataItem as a read-only template context. The key "item" returns the item itself and
 * any other key returns the item's value for that name. put and remove change nothing, and getKeys
 * lists the item's names plus "item".
 */
package com.cyteto.v20.flow.actor;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.templating.TemplateContext;
import com.cyteto.v20.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;

public class ItemTemplateContext implements TemplateContext {

	private final DataItem item;
	
	public ItemTemplateContext( DataItem item ) {
		this.item = item;
	}
	
	@Override
	public Object put( String key, Object value ) {
		// nothing to do here
		return value;
	}

	@Override
	public Object get( String key ) {
		
		// Checked before the item, so a field actually named "item" cannot be reached through get.
		if( key.equals( "item" ) ) {
			return item;
		}
		
		return item.get( key );
		
	}

	public boolean containsKey( Object key ) {
		
		if( key == null ) {
			return false;
		}
		
		// Any non-null key is matched by its toString form.
		return containsKey( key.toString() );
		
	}
	
	@Override
	public boolean containsKey( String key ) {
		
		if( key == null ) {
			return false;
		}
		
		return key.equals( "item" ) || item.has( key );
		
	}

	public String[] getKeys() {
		
		// The names are copied into a new list before "item" is added, so the item itself is not
		// changed.
		Collection<String> names = CollectionUtils.add( new ArrayList(), item.getNames() );
		names.add( "item" );
		
		return names.toArray( new String[ 0 ] );
		
	}

	public Object remove( Object key ) {
		// nothing to do here
		return null;
	}

	public Object remove( String key ) {
		// nothing to do here
		return null;
	}

}
