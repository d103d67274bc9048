/*
 * Holds an ordered, growable list of Value objects that is created on the first add, plus a
 * selection flag for each position and a changed flag. Adding and removing elements goes through
 * add(Value), add(int, Value) or remove(int), which update the list, the selection flag at the
 * same index and the changed flag together. Each call picks how duplicates are handled by one of
 * three byte modes, and find detects duplicates using equals. Other helpers search, select and
 * extract entries, render them as text, detect link cycles between documents of one type, and
 * return read-only views or copies.
 */
package com.cyteto.v20.document;

import com.google.common.collect.Iterables;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SelectedValues;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.lang.Nullable;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Eine Collection, die Objekte des Typs Value enthält.
 */
public class ValueList implements Iterable<Value>, Nullable, QueryIterator, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Wird dieser Modus verwendet, so werden Duplikate
	 * nicht hinzugefügt.
	 */
	public static final byte DISCARD_DUPLICATE = 1;
	
	/**
	 * Wird dieser Modus verwendet, so ersetzt das Duplikat
	 * das bereits vorhandene Element.
	 */
	public static final byte OVERWRITE_DUPLICATE = 2;
	
	/**
	 * Wird dieser Modus verwendet, so werden Duplikate immer
	 * hinzugefügt.
	 */
	public static final byte ADD_DUPLICATE = 3;
	
  /**
   * Backing list. It stays null until the first add, and clear sets it back to null, so readers go
   * through getValues(false) or size() and treat null as empty.
   */
  protected List<Value> values1;
  /**
   * Starts true. Each mutation through add, remove or clear sets it, and only setUnchanged clears
   * it.
   */
  protected boolean changed = true;
  protected byte defaultType = -1;
  /**
   * Holds one selection flag per element position, updated at the same index as each insert and
   * removal.
   */
  protected SelectedValues selected = new SelectedValues();

  /**
   * Both of these constructors ignore their argument and start with an empty list.
   */
  public ValueList( Application application ) {
    this();
  }

  public ValueList( Document document ) {
    this();
  }

  /**
   * Each source element is converted by the adapter and added with add(Value), so an adapter that
   * returns null makes this throw NullPointerException.
   */
  public ValueList( Collection<?> source, ObjectToValueAdapter adapter ) {
    this();
    addAll(source, adapter);
  }

	public void addAll(Collection<?> source, ObjectToValueAdapter adapter) {
		Iterator<?> i = source.iterator();
		while (i.hasNext()) {
    	add(adapter.getValue(i.next()));
    }
	}

  public ValueList() {}

  /**
   * Erzeugt eine Liste aus der uebergebenen Liste.
   */
  public ValueList(Collection<Value> original) {
    this();
    addAll(original);
  }

  /**
   * Erzeugt ein korrektes Duplikat.
   */
  public ValueList(ValueList original) {
    // Adds copies from Value.create in the source's order, keeping duplicates, then takes over the
    // source's lifetime. The source's selection flags are not carried over, so every entry starts
    // unselected.
    add(original, true);
    setLifetime(original.getLifetime());
  }

  public ValueList(DocumentList documents) {
  	this();
    addAll(documents);
  }

	public void addAll(DocumentList documents) {
		for ( Document document : documents) {
    	add(document);
    }
	}

  /**
   * Appends, then marks the new last position as unselected. The flag call uses the size after the
   * append, so a list that grew from 2 to 3 clears index 2.
   */
  public void add(Value value) {
    if (value == null) throw new NullPointerException(
    		"Assertion failed: cannot add null to a collection.");
    changed = true;
    getValues(true).add(value);
  	selected.set(size(), size() - 1, false);
  }

  /**
   * Returns null when nothing has been added yet and create is false. Only the add paths pass
   * true.
   */
  private List<Value> getValues(boolean create) {
  	if (values1 == null && create) {
  		values1 = new ArrayList<Value>();
  	}
  	return values1;
  }

  /**
   * Example with [a, b] and another b: ADD_DUPLICATE gives [a, b, b]. OVERWRITE_DUPLICATE removes
   * index 1 and inserts the new b there, keeping its position. DISCARD_DUPLICATE leaves the list
   * unchanged. Any other mode value acts like DISCARD_DUPLICATE when an equal element exists, and
   * appends otherwise.
   */
  public void add(Value value, byte duplicateMode) {
    if (value == null) throw new NullPointerException(
    		"Assertion failed: cannot add null to a collection.");

    if ( duplicateMode == ADD_DUPLICATE ) {
    	// immer hinzufuegen
    	add (value);
    	changed = true;
    }
    else {
    	int index = find (value);
    	if ( index != -1 ) {
    		// Wert ist bereits enthalten
    		if (duplicateMode == OVERWRITE_DUPLICATE) {
        	// Removing and then reinserting at the same index also resets that position's
        	// selection flag to unselected.
        	remove ( index );
        	add ( index, value );
        	changed = true;
    		}
    	}
    	else {
    		add (value);
    		changed = true;
    	}
    }
  }
  
  /**
   * index may range from 0 to size(). The flag for the new position is inserted as unselected at
   * the same index.
   */
  public void add(int index, Value value) {
    if (value == null) throw new NullPointerException(
    		"Assertion failed: cannot add null to a collection.");
    changed = true;
    getValues(true).add(index, value);
  	selected.insert(size(), index, false);
  }

  /**
   * Fügt alle Elemente der uebergebenen Liste an diese Liste an.
   * Ist <I>duplicate</I> auf true gesetzt, werden die Elemente
   * vor dem Einfuegen dupliziert.
   * 
   * @param collection Liste mit Daten, die in diese Liste uebernommen werden sollen.
   * 
   * @param duplicate <I>true</I>, wenn Kopien der Elemente eingefuegt
   *        werden sollen.
   */
  public void add(ValueList collection, boolean duplicate) {
  	add (collection, duplicate, ADD_DUPLICATE);
  }
  
  public void addAll(Collection<Value> original) {
  	Iterator<Value> i = original.iterator();
  	while (i.hasNext()) {
  		add (i.next());
  	}
  }
  public void addDocuments(List<Document> documents) {
    for (Document document : documents) {
    	add(new Value(document));
    }
  }
  public void addAll(Collection<Value> original, byte duplicate) 
  {
  	Iterator<Value> i = original.iterator();
  	while (i.hasNext()) {
  		add (i.next(), duplicate);
  	}
  }
  public void addAll(ValueList original) {
  	Iterator<Value> i = original.iterator();
  	while (i.hasNext()) {
  		add (i.next());
  	}
  }
  public void addAll(ValueList original, byte duplicate) {
  	Iterator<Value> i = original.iterator();
  	while (i.hasNext()) {
  		add (i.next(), duplicate);
  	}
  }

  public void addAllIterable(Iterable<Value> original) {
  	Iterator<Value> i = original.iterator();
  	while (i.hasNext()) {
  		add (i.next());
  	}
  }
  public void addAllIterable(Iterable<Value> original, byte duplicate) {
  	Iterator<Value> i = original.iterator();
  	while (i.hasNext()) {
  		add (i.next(), duplicate);
  	}
  }

  /**
   * A null collection is ignored. With duplicate true each element is added as a copy from
   * Value.create; otherwise the same Value object is shared by both lists.
   */
  public void add(ValueList collection, boolean duplicate, byte duplicateMode) {
    if ( collection == null ) return;
    for ( int i = 0; i < collection.size(); i++ ) {
      if ( duplicate ) {
        add ( Value.create( collection.get(i) ), duplicateMode );
      }
      else {
        add ( collection.get(i), duplicateMode );
      }
    }
  }
  /**
   * Before the first add, any index throws ArrayIndexOutOfBoundsException; after that, indices
   * outside the range fail in the backing list.
   */
  public Value get(int index) {
		List<Value> values = getValues(false);
		if (values == null) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
  	return values.get(index);
  }
  /**
   * Ermittelt, an welchem Index der uebergebene Wert gespeichert ist.
   * @param value Der Wert, nach dem gesucht werden soll
   * @return der Index oder eine negative Zahl, wenn der Wert nicht
   * in der Liste enthalten ist.
   */
  public int getIndex( Value value ) {
		// Uses the same linear equals search as find and returns exactly -1 when the value is not
		// found.
		List<Value> values = getValues(false);
		if (values != null) {
			for ( int i = 0; i < values.size(); i ++ ) {
	      if ( get(i).equals(value) ) return i;
    	}
  	}
    return -1;
  }

  public int size() {
  	List<Value> values = getValues(false);
    return values == null ? 0 : values.size();
  }

  public void sort( Application application ) {
  	sort(new ValueComparator(application));
  }

  /**
   * Sorts a copy in the elements' natural order and replaces the backing list with a new one.
   * Selection flags stay with their positions and do not move with the reordered elements.
   */
  public void sort() {
  	if (values1 != null) {
  		Value[] sorted = values1.toArray(new Value[values1.size()]);
  		Arrays.sort(sorted);
  		values1 = new ArrayList<Value>(Arrays.asList(sorted));
  	}
  }
  
	/**
	 * Works like sort() but uses the given comparator; sort(Application) passes a ValueComparator.
	 */
	public void sort(Comparator<? super Value> comparator) {
  	if (values1 != null) {
  		Value[] sorted = values1.toArray(new Value[values1.size()]);
  		Arrays.sort(sorted, comparator);
  		values1 = new ArrayList<Value>(Arrays.asList(sorted));
  	}
  }

	/**
	 * The flag for the removed position is dropped too, using the size after the removal.
	 */
	public Value remove(int index) {
    changed = true;
		List<Value> values = getValues(false);
		if (values == null) {
  		throw new ArrayIndexOutOfBoundsException(index);
		}
		Value value = values.remove(index);
		selected.remove(size(), index);
		return value;
	}
	
  public boolean remove ( Document document ) {
    return remove( new Value ( document ) );
  }

  public boolean remove ( Value value ) {
    int index = find ( value );
    if ( index == -1 ) return false;
    remove ( index );
    return true;
  }

  /**
   * Drops the backing list so that size() becomes 0, and switches all selection flags off.
   */
  public void clear() {
    changed = true;
    values1 = null;
    selected.setAll(false);
  }

  /**
   * Linear scan using equals, so the cost grows with size().
   */
  public boolean contains (Value value) {
    for ( int i = 0; i < size(); i++ ) {
      if (get(i).equals(value)) return true;
    }
    return false;
  }

  /**
   * Matches through Value.compareTo, passing the byte 0 and the case flag, instead of using
   * equals.
   */
  public boolean contains (Value value, boolean caseSensitive) {
    for ( int i = 0; i < size(); i++ ) {
      if (get(i).compareTo((byte) 0, value, caseSensitive)) return true;
    }
    return false;
  }

  /**
   * Matches by identity, so an equal but distinct Value gives false.
   */
  public boolean containsObject (Value value) {
    for ( int i = 0; i < size(); i++ ) {
      if (get(i) == value) return true;
    }
    return false;
  }

  public int find (Value value) {
    return find ( value, 0 );
  }
  /**
   * Searches from start onward; a start at or beyond size() returns -1 at once.
   */
  public int find (Value value, int start) {
    for ( int i = start; i < size(); i++ ) {
      if (get(i).equals(value)) return i;
    }
    return -1;
  }

  public boolean hasChanged() {
    return changed;
  }
  public void setChanged() {
    changed = true;
  }
  public void setUnchanged() {
    this.changed = false;
  }

  /**
   * With all true, every element of other must be present; with false, one is enough. An empty
   * other gives true and false respectively.
   */
  public boolean contains(ValueList other, boolean all) {
    if ( all ) return containsAll(other);
    else       return containsAny(other);
  }
  /**
   * Ermittelt, ob mindestens eines der Elemente in der uebergebenen Liste
   * in dieser Liste vorhanden ist.
   */
  public boolean containsAny(ValueList other) {
    for (int i = 0; i < other.size(); i++) {
      if (contains(other.get(i))) return true;
    }
    return false;
  }
  
  public boolean containsAnyIterable(Iterable<Value> other) {
  	for (Value value : other) {
  		if (contains(value)) {
  			return true;
  		}
  	}
  	return false;
  }
  
  /**
   * Ermittelt, ob alle Elemente aus der uebergebenen Liste in dieser
   * Liste enthalten sind.
   */
  public boolean containsAll(ValueList other) {
    for (int i = 0; i < other.size(); i++) {
      if (!contains(other.get(i))) return false;
    }
    return true;
  }
  public boolean containsAllIterable(Iterable<Value> other) {
  	for (Value value : other) {
  		if (!contains(value)) {
  			return false;
  		}
  	}
  	return true;
  }

  public String toString() {
    return toString(false, 100);
  }

  public String toString(boolean encoded) {
    return toString(encoded, 0);
  }

  /**
   * Joins strings with a separator and creates its buffer lazily, so an empty join yields an empty
   * string. A null piece counts as empty, and each piece passes through StringUtils.encode when an
   * indicator is set.
   */
  private class ItemString {
  	public ItemString(String separator, String stringIndicator, boolean addStringIndicators) {
  		this.separator = separator;
  		this.stringIndicator = stringIndicator;
  		this.addStringIndicators = addStringIndicators;
  	}
  	public void add(String data) {
  		if (data == null) data = "";
  		if (stringIndicator != null) data = StringUtils.encode(data, stringIndicator, addStringIndicators);
  		if (this.data == null) {
  	  	this.data = new StringBuffer(data);
  	  	return;
  		}
  		this.data.append(separator);
  		this.data.append(data);
  	}
  	public String toString() { return data == null ? "" : data.toString(); }
  	protected StringBuffer data;
  	protected String separator;
  	protected String stringIndicator;
  	protected boolean addStringIndicators;
  }

  /**
   * With limit 100 and 120 elements, the output lists indices 0 to 99 followed by "... (20 more)";
   * a limit of 0 or less lists everything. When encoded is true, ItemString collects the entries,
   * encoding each with the quote indicator, and they are appended after the size prefix instead of
   * being concatenated one by one.
   */
  public String toString(boolean encoded, int limit) {
    String result = "Collection size=" + size() + ": ";
    String sep = "";
    ItemString data = new ItemString(", ", "\"", true);
    for (int i = 0; i < size(); i++) {
    	if (limit > 0 && i >= limit) {
    		result += sep + "... (" + (size() - limit) + " more)";
      	break;
    	}
    	String element = "" + i + " " + Value.typeName(get(i).getType()) + " \"" + get(i).toString() + "\""; 
      if (encoded) data.add(element); 
      else result += sep + element;
      sep = ", ";
    }
    return result + data.toString();
  }

  public String debug() {
    // Works like toString(false, 0) but marks each selected entry with X.
    StringBuffer result = new StringBuffer("Collection size=" + size() + ": ");
    String sep = "";
    for (int i = 0; i < size(); i++) {
      result.append(sep);
      result.append(i + " [" + (isSelected(i) ? 'X' : ' ') + "] " + Value.typeName(get(i).getType()) + " \"" + get(i).toString() + "\""); 
      sep = ", ";
    }
    return result.toString();
  }
  
  public boolean anySelected() {
  	for (int i = 0; i < size(); i++) {
  		if (isSelected(i)) return true;
  	}
  	return false;
  }
  
  public int getSelectedCount() {
  	int result = 0;
  	for (int i = 0; i < size(); i++) {
  		if (isSelected(i)) result++;
  	}
  	return result;
  }
  
  /**
   * Markiert den Eintrag index als selektiert.
   * @param index
   * @param select
   */
  public void select(int index, boolean select) {
  	selected.set(size(), index, select);
  }
  public boolean isSelected(int index) { return selected.get(index); }
  public void selectAll(boolean select) {
  	selected.setAll(select);
  }
  public void invertAll() {
  	selected.invert(size());
  }
  /**
   * Selects each entry of this list that other contains by equals. With all false, a match counts
   * only if its position in other is selected. Selections already made here are never cleared.
   */
  public void select(ValueList other, boolean all) {
  	for (int i = 0; i < this.size(); i++) {
  		int otherIndex = other.find(this.get(i));
  		if (otherIndex != -1) {
  			if (all || (!all && other.isSelected(otherIndex))) {
  				select(i, true);
  			}
  		}
  	}
  }
  
  public ValueList getSelected() { return getSelected(false); }
  /**
   * Entfernt alle selektierten Zeilen.
   */
  public void removeSelected() { getSelected(true); }
  /**
   * Gibt alle selektierten Elemente zurueck.
   * @param remove Falls true, dann werden die selektierten Elemente aus dieser Liste entfernt.
   * @return Liste aller selektierten Elemente.
   */
  public ValueList getSelected(boolean remove) {
    // The result holds copies from Value.create in list order, all of them unselected.
    ValueList result = new ValueList();
    for (int i = 0; i < size(); i++) {
      if (isSelected(i)) {
      	result.add(Value.create(get(i)));
      	if (remove) {
      		remove(i);
      		// remove shifts later elements down, so i steps back to check the element that moved
      		// into this slot. For [a*, b*, c], both a and b are removed and c stays.
      		i--;
      	}
      }
    }
    return result;
  }
  
  public boolean equals(Object other) {
  	if (other instanceof ValueList) return equals((ValueList)other);
  	return false;
  }
  
  /**
   * Compares element by element with equals, in order, so lists with the same elements in a
   * different order are not equal.
   */
  public boolean equals(ValueList other) {
    if (other == null) return false;

    if ( other.size() != size() ) return false;

    for ( int i = 0; i < size(); i++ ) {
      if ( ! get(i).equals( other.get(i) ) ) return false;
    }
    return true;
  }
  
	/**
	 * Ermittelt, ob der uebergebene Wert innerhalb der per String
	 * uebergebenen Feldnamen einen Zyklus erzeugt. 
	 */
	public boolean checkCircles(Document document, String field, Value value) {
		// Only non-null values with type code 8, which are read through documentLinkValue, are
		// checked. A link that points straight back to document counts as a cycle.
		if ((value == null) || value.isNull()) return false;
		if (value.getType() != 8) return false;
		// Anfangsfall: das uebergebene Document ist gleich dem Link
		if (new DocumentLink(document).equals(value.documentLinkValue()))
			return true;
		
		DocumentLink link = value.documentLinkValue();
		// Nur innerhalb eines Dokumenttyps auf Rekursion ueberpruefen.
		if (!link.getType().equals(document.getType()))
			return false;
		try {
			// The visited set starts with the document itself. Access control is turned off on the
			// link so that documents the caller could not read still take part. Datastore failures
			// are logged and, like access failures, reported as no cycle.
			Set<DocumentLink> checkedDocuments = new HashSet<DocumentLink>();
			checkedDocuments.add(new DocumentLink(document));
			link.setAccessControl(false);
			Document subDocument = document.getApplication().getDocument(link);
			
			return checkCirclesRecursive(subDocument, field, checkedDocuments);
		} catch (DatastoreException ex) {
			document.getApplication().log(ex);
			return false;
		} catch (AccessException e) {
			return false;
		}
	}
	
	/**
	 * Zyklentest rekursiv nach Feldern des uebergebenen Feldnamens.
	 * return true, wenn ein Zyklus erkannt wurde.
	 */
	private static boolean checkCirclesRecursive(Document document, String field, Set<DocumentLink> checkedDocuments) {
		// Each recursive step copies the visited set before adding the link, so the set holds only
		// the documents on the current path. A document reached twice through separate branches
		// therefore does not count as a cycle.
		ValueList collection = document.collectionValue(field);
		for (int i = 0; i < collection.size(); i++) {
			Value value = collection.get(i);
			if (value.isNull()) continue; // empty in list allowed
			if (value.getType() != 8) continue; // not a document link, ignore
			
			DocumentLink link = value.documentLinkValue();
			if (!link.getType().equals(document.getType()))
				continue;
			
			if (checkedDocuments.contains(link)) {
				// Zyklus gefunden
				return true;
			}
			link.setAccessControl(false);
			// When a link cannot be loaded it is skipped and the scan continues with the next
			// element; datastore errors are logged first.
			try {
				Document subDocument = document.getApplication().getDocument(link);
				
				Set<DocumentLink> newCheckedDocuments = new HashSet<DocumentLink>(checkedDocuments);
				newCheckedDocuments.add(link);
				boolean recursion = checkCirclesRecursive(subDocument, field, newCheckedDocuments);
				if (recursion) return true;
			} catch (AccessException e) {
				// ignore
			} catch (DatastoreException ex) {
				document.getApplication().log(ex);
			}
		}
		return false;
	}

  /**
   * Adds the same Value objects, not copies, so changes to an element are visible through both
   * collections.
   */
  public void copyInto(Collection<Value> target) {
  	for (int i = 0; i < size(); i++) {
  		target.add(get(i));
  	}
  }
  
  /**
   * Liefert ein Vector-Objekt, welches die gleichen Elemente wie diese
   * Liste enthaelt.
   *
   * @deprecated Use toList() instead
   */
  @Deprecated
  public Vector<Value> asVector() {
  	Vector<Value> vector = new Vector<Value>(size());
  	copyInto(vector);
    return vector;
  }
  
  public List<Value> toList() {
  	// Builds a new list, so later adds or removes here do not reach it.
  	List<Value> vector = new ArrayList<Value>(size());
  	copyInto(vector);
    return vector;
  }

	@Override
	public Iterator<Value> iterator() {
		// Before the first add, an empty iterator is returned. Otherwise the iterator comes from a
		// read-only view, and its remove throws UnsupportedOperationException.
		List<Value> values = getValues(false);
		if (values == null) {
			return Collections.<Value>emptyList().iterator();
		}
		return Collections.<Value>unmodifiableList(values).iterator();
	}
  
  /**
   * Entfernt die Referenzen auf geladene Dokumente aus den Links dieser
   * Collection, rekursiv auch in enthaltenen Collections.
   */
  public void unlink() {
  	// For each link that currently holds a loaded document, the document is set to null and the
  	// link is written back into its Value. Nested lists with type code 7 are handled recursively,
  	// skipping only a list that directly contains itself.
  	for ( int c = 0; c < size(); c++) {
      Value currentValue = get( c );
      if ( ! currentValue.isNull() ) {
        if ( currentValue.getType() == 8 ) {
          DocumentLink currentLink = currentValue.documentLinkValue();
          if ( currentLink != null && currentLink.checkDocument() != null ) {
            currentLink.setDocument( null );
            currentValue.setValue( currentLink );
          }
        }
        else if ( currentValue.getType() == 7 ) {
          ValueList subCollection = currentValue.collectionValue();
          if ( subCollection != null && subCollection != this ) {
            subCollection.unlink();
          }
        }
      }
    }    
  }
  
	public Enumeration<Value> values() {
		// Enumerates a snapshot copy, so later changes to this list do not affect it.
		return asVector().elements();
	}
	
	// abgerundete Zuweisungsmethoden
	public void add(String value) {
		add(new Value(value));
	}
	public void add(Boolean value) {
		add(new Value(value.booleanValue()));
	}
	public void add(Integer value) {
		add(new Value(value.intValue()));
	}
	public void add(Double value) {
		add(new Value(value.doubleValue()));
	}
	public void add(Date value) {
		add(new Value(value));
	}
	public void add(PureDate value) {
		add(new Value(value));
	}
	public void add(DateTime value) {
		add(new Value(value));
	}
	public void add(Time value) {
		add(new Value(value));
	}
	public void add(DocumentLink value) {
		add(new Value(value));
	}
	public boolean isNull() {
		// An empty list counts as null.
		return isEmpty();
	}
	public boolean isEmpty() {
		return size() == 0;
	}
  public void add(Document document) {
    add( new Value ( document ) );
  }
  
  /**
   * Defaults to Session; the copy constructor carries it over.
   */
  private Lifetime lifetime = Lifetime.Session;
	public Lifetime getLifetime() {
		return lifetime;
	}
	public void setLifetime(Lifetime lifetime) {
		this.lifetime = lifetime;
	}
	
	/**
	 * Iteriere ueber das Dokument; hier den Eintrag in die Liste
	 * schreiben.
	 */
	@Override
	public boolean iterate(Document document, boolean useAccessControl) {
		// Appends each document the query delivers as a Value and returns true every time.
		add(document);
		return true;
	}
	
	public List<String> toStrings() {
		List<String> strings = new ArrayList<String>();
		for (Value value: this) {
			strings.add(value.stringValue());
		}
		return strings;
	}

	public ValueList distinct() {
		return distinct(null);
	}
	public ValueList distinct(ValueList duplicates) {
		// Keeps the first occurrence of each value by equals and appends any later repeats to
		// duplicates when it is given. For example, [x, y, x] yields [x, y] and adds x to
		// duplicates.
		ValueList distinct = new ValueList();
		for (Value value: this) {
			if (distinct.contains(value)) {
				if (duplicates != null) {
					duplicates.add(value);
				}
				continue;
			}
			distinct.add(value);
		}
		return distinct;
	}

	/**
	 * @return The list of unboxed values
	 */
	public List<String> unbox() {
		List<String> unboxed = new ArrayList<String>();
		for (Value value: this) {
			Object object = value.unbox();
			// A null unboxed object stays null in the result instead of becoming a string.
			unboxed.add(object == null ? null : object.toString());
		}
		return unboxed;
	}

	public <T> Iterable<T> transform (final ValueTransformer<T> transformer) {
		// Returns a lazy view: the transformer runs during each iteration, over the list as it is
		// at that moment.
		return Iterables.transform (this, transformer);
	}

	public void reverse() {
		if (values1 != null) {
			// Reverses in place; selection flags stay at their positions.
			Collections.reverse(values1);
		}
	}

	public List<Value> getUnmodifiableList() {
		// The view wraps the current backing list. After clear or a sort replaces that list, a
		// view taken earlier no longer follows this ValueList.
		List<Value> result = Collections.emptyList();
		if (values1 != null) {
			result = Collections.unmodifiableList(values1);
		}
		return result;
	}
	
}
