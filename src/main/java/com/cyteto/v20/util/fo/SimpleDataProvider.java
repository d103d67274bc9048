/*
 * Supplies template data as a map of named values plus named tables, where each table is a list of
 * row maps, and serves as its own Velocity context. getRowData builds a child provider for one
 * row, and the child's lookups fall back through the chain of parents. Each child shares its
 * parent's hidden-id and role sets as the same objects, so hide or addRole on any level affects
 * all of them. A child's tables map starts empty, so table lookups are not inherited. isHidden
 * combines the hidden ids with the role check.
 */
package com.cyteto.v20.util.fo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.velocity.context.Context;

public class SimpleDataProvider implements DataProvider, Context {

	private final BsmTemplateTools bsm;
	
	public SimpleDataProvider( BsmTemplateTools bsm ) {
		this.bsm = bsm;
		addStandards();
	}
	
	/**
	 * Used only by getRowData. The sets are passed by reference, not copied. addStandards puts
	 * "bsm" into this provider's fresh map, but getRowData may replace that map with a row map.
	 */
	private SimpleDataProvider(
			BsmTemplateTools bsm,
			SimpleDataProvider parentData,
			Set<String> hiddenIds,
			Set<String> roles ) {
	
		this.bsm = bsm;
		this.hiddenIds = hiddenIds;
		this.roles = roles;
		this.parentData = parentData;
		addStandards();
	
	}

	private void addStandards() {
		data.put( "bsm", bsm );
	}

	private SimpleDataProvider parentData = null;
	
	private Map<String,Object> data = new HashMap<>();
	
	private Map<String,List<Map<String,Object>>> tables = new HashMap<>();
	
	private Map<String,String> tableNames = new HashMap<>();
	
	@Override
	public Context getVelocityContext() {
		return this;
	}
	
	@Override
	public int getTableRowCount( String tableName ) {
		
		// Normalizes the name before the lookup, for example "orders.row" to "orders".
		tableName = getTableName( tableName );
		
		List<Map<String,Object>> table = tables.get( tableName );
		if( table == null ) return 0;
		return table.size();
	}
	
	@Override
	public DataProvider getRowData( String tableName, int rowIndex ) {
		
		tableName = getTableName( tableName );
		
		List<Map<String,Object>> table = tables.get( tableName );
		// A missing table still gets a child, so templates can read parent values through it.
		if( table == null ) return new SimpleDataProvider( bsm, this, hiddenIds, roles );
		SimpleDataProvider dataProvider = new SimpleDataProvider( bsm, this, hiddenIds, roles );
		// An index at or past the end of the table leaves the child with only its own "bsm" entry.
		if( rowIndex < table.size() ) {
			// The child uses the row map itself, so put and remove on the child change that row
			// inside the table list.
			dataProvider.data = table.get( rowIndex );
		}
		return dataProvider;
		
	}
	
	
	@Override
	public Object put( String key, Object value ) {
		return data.put( key, value );
	}

	@Override
	public Object get( String key ) {
		Object value = data.get( key );
		// The containsKey test lets a key stored with a null value in this map shadow the parent's
		// value, instead of falling through to it.
		if( value == null && !data.containsKey( key ) && parentData != null ) {
			value = parentData.get( key );
		}
		return value;
	}

	public boolean containsKey( Object key ) {
		// A null key gives false. Other keys are matched by their toString text.
		return key != null && containsKey( key.toString() );
	}

	@Override
	public boolean containsKey( String key ) {
		boolean contains = data.containsKey( key );
		if( !contains && parentData != null ) contains = parentData.containsKey( key );
		return contains;
	}

	public String[] getKeys() {
		
		Set<String> keySet = data.keySet();
		// Keys are not deduplicated. A key held both here and in a parent appears once per level.
		// For example, "bsm" appears twice in a one-level child whose row map has it.
		String parentKeys[] = parentData != null ? parentData.getKeys() : new String[ 0 ];
		String keys[] = new String[ keySet.size() + parentKeys.length ];
		
		int index = 0;
		
		for( String key: keySet ) keys[ index++ ] = key;
		for( String parentKey: parentKeys ) keys[ index++ ] = parentKey;
		
		return keys;
		
	}

	/**
	 * Removes only from this level. A parent's entry with the same key stays visible through get.
	 */
	public Object remove( Object key ) {
		return data.remove( key );
	}

	public Object remove( String key ) {
		return data.remove( key );
	}

	public void addTableData( String tableName, List<Map<String, Object>> tableData ) {
		tables.put( tableName, tableData );
	}

	private Set<String> hiddenIds = new HashSet<>();

	public void hide( String id ) {
		hiddenIds.add( id );
	}

	@Override
	public boolean isHidden( StaticContentElement element ) {

		// An id passed to hide hides the element whatever its role.
		boolean hidden = hiddenIds.contains( element.id );
		
		if( !hidden && element.role != null ) {
			// An element with a role is hidden unless that role was added through addRole. An
			// element with a null role is hidden only by its id.
			hidden = roles.contains( element.role ) ? false : true;
		}
		
		return hidden;
		
	}

	@Override
	public boolean hasTableData(String id) {
		id = getTableName( id );
		return tables.containsKey( id );
	}

	/**
	 * Keeps the text before the last dot and caches the result per input, so "a.b.c" gives "a.b"
	 * and "orders" stays "orders". A null name gives null and is not cached.
	 */
	private String getTableName( String table ) {
		
		if( table == null ) return null;
		
		if( tableNames.containsKey( table ) ) return tableNames.get( table );
		
		String name = table;
		int index = table.lastIndexOf(".");
		if( index != -1 ) {
			name = name.substring( 0, index );
		}
		tableNames.put( table, name );
		return name;
		
	}

	private Set<String> roles = new HashSet<>(); 
			
	public void addRole(String role) {
		roles.add(role);
	}
	
}
