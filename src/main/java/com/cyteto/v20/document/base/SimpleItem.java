/*
 * Stores a data item as a map from field names to Value objects, with a separate set recording
 * which names count as keys. Values enter through the constructors or set, and duplicate builds a
 * new item with the same type, description, client id, copied values and key flags. The search,
 * figure and display hooks answer with fixed results, and the linked accessors delegate to has and
 * get.
 */
package com.cyteto.v20.document.base;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.document.util.ItemUtils;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.flow.Tap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A simple data item.
 */
public class SimpleItem implements DataItem {
	
	
	
	/**
	 * Raw map from field name to Value; get casts entries back to Value.
	 */
	private Map values = new HashMap();
	private String description;
	private String type;
	/**
	 * Names flagged as keys; only the three-argument set adds or removes entries, so the plain set
	 * and removeField leave this set unchanged.
	 */
	private Set keys = new HashSet();
	private Tap tap;
	private String clientId;
	
	
	
	public SimpleItem( String type, String description ) {
		this.type = type;
		this.description = description;
	}
	
	
	
	public SimpleItem( String type, String description, Map<String, String> values ) {
		this(type, description);
		// Each string becomes a new Value, and none of these fields is marked as a key.
		Iterator i = values.entrySet().iterator();
		while ( i.hasNext() ) {
			Map.Entry entry = (Map.Entry) i.next();
			set((String) entry.getKey(), new Value((String)entry.getValue()));
		}
	}



	public DataItem duplicate(){
		SimpleItem result = new SimpleItem(type, description);
		result.setClientId(getClientId());
		Iterator i = values.entrySet().iterator();
		while ( i.hasNext() ) {
			Map.Entry entry = (Map.Entry) i.next();
			String fieldName = (String) entry.getKey();
			boolean isKey = isKey(fieldName);
			// Each value is copied through the Value copy constructor rather than shared, and its
			// key flag is carried over to the copy.
			result.set(fieldName, new Value((Value)entry.getValue()), isKey);
		}
		return result;
	}
		
	
	
	/**
	 * Checks if the given name exists in this item.
	 */
    public boolean has( String name ) {
	    return values.containsKey(name);
    }

    
    
	public Value get( String name ) {
		return (Value)values.get(name);
	}

	
	
	public void set( String name, Value value ) {
		values.put(name, value);
	}

	
	
	public void set( String name, Value value, boolean isKey ) {
		values.put(name, value);
		if ( isKey ) {
			keys.add(name);
		} else {
			keys.remove(name);
		}
	}
	

	
	public String getDescription(){
	    return description;
    }

	
	
    public Iterator getNames(){
	    return values.keySet().iterator();
    }
    
    
    
    public String getType(){
    	return type;
    }
    
    
    
    public boolean containsFreetext( String freetextString, boolean caseSensitive ) {
    	return DocumentUtils.containsFreetext(this, freetextString, caseSensitive);
    }
    
    
    
	public boolean isFreetextSearchable( String name ) {
	    return true;
    }


    
    public boolean searchDisplayedFieldsOnly(){
    	return false;
    }
    
    

    public boolean isInSearchResult( String name ){
	    return true;
    }
    
    

	public String getLocalizedValue( String fieldName ) {
		// Expects the field to exist, because get returns null for an unknown name and stringValue
		// is then called on that null.
		return get(fieldName).stringValue();
	}



	public Tap getTap() {
		return tap;
	}



	public void setTap( Tap tap ) {
		this.tap = tap;
	}
	
	
	
	public boolean isKey( String fieldName ){
		return keys.contains(fieldName);
	}
	
	
	
	public String debug(){
		return ItemUtils.debug(this);
	}
	
	
	
	public int size(){
		// Counts the names registered as keys, not every stored field.
		return keys.size();
	}
	
	
	
	/**
	 * Same as {@link #has(String)}.
	 */
	public boolean hasLinked( String fieldName ){
		return has( fieldName );
	}
	
	
	
	/**
	 * Same as {@link #get(String)}.
	 */
	public Value getLinked( String fieldName ){
		return get( fieldName );
	}
	


	public String getClientId(){
        return clientId;
    }
	
	
	
	public void setClientId( String clientId ){
	    this.clientId = clientId;
    }



	public void removeField( String fieldName ) {
		values.remove(fieldName);
    }



	/**
	 * Does nothing.
	 */
	public boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated ) {
		return true;
    }


	
	public boolean hasFigures() {
		return false;
	}



	public boolean recalculateFigure( String fieldName, FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated, boolean recalculateForReport ) {
		return true;
    }



	public String toString(){
		return toString(true);
	}



	public String toString( boolean withValues ){
		StringList s = new StringList(" ");
		s.add(getType());
		if ( getDescription() != null ) {
			s.add(getDescription());
		}
		if ( withValues ) {
			// Only the field names are listed, joined by commas, e.g. "Order first [id,total]";
			// their order follows the HashMap and is not fixed.
			s.add("[" + (new StringList(values.keySet(), ",")).toString() + "]");
		}
		return s.toString();
	}



}
