/*
 * Expands collection-valued cells of one document into several report rows. The caller stores each
 * column's value with setValue, reads every row with getValue, and calls next between rows. next
 * advances a shared row index until it passes the last index of the largest collection, then
 * clears the stored values so the next document can be set. Outside multi-row mode next does
 * nothing and values pass through unchanged.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class MultiRowIterator {

    private boolean multiRowMode;

    private boolean isNewDocument = true;

    private int collectionIndex = 0;

    /**
     * Largest last index among this document's collections; -1 after a reset, so a document
     * without collections yields one row.
     */
    private int maxCollectionIndex = 0;

    private Map<Integer, Value> values = new HashMap<Integer, Value>();

    private CollectionSort sort;

    private Comparator<Value> comparator;

    public MultiRowIterator( CollectionDisplay collectionDisplay,
    		CollectionSort sort, Comparator<Value> comparator ) {
        this.multiRowMode = collectionDisplay == CollectionDisplay.MultiRow;
        this.sort = sort;
        this.comparator = comparator;
    }

    public void next() {
        if ( multiRowMode ) {
            collectionIndex++;
            if ( collectionIndex > maxCollectionIndex ) {
                collectionIndex = 0;
                maxCollectionIndex = -1;
                isNewDocument = true;
                values.clear();
            }
            else {
                isNewDocument = false;
            }
        }
    }

    public boolean isNewDocument() {
        return isNewDocument;
    }

    /**
     * In multi-row mode, sorts a collection of more than one element when both sort and comparator
     * are set, and widens maxCollectionIndex; e.g. a 3-element list makes it 2, giving rows 0 to
     * 2. A null value is stored as well.
     */
    public void setValue( int index, Value value ) {
        if ( multiRowMode && value != null ) {
            // type 7: collection value
            if ( value.getType() == 7 ) {
                ValueList collection = value.collectionValue();
                if ( sort != null &&
                        comparator != null &&
                        collection.size() > 1 ) {

                	// Places null elements first; any sort other than Ascending swaps the
                	// arguments to reverse the comparator.
                	Comparator<Object> comparator2 = new Comparator<Object>() {

						@Override
						public int compare(Object o1, Object o2) {
							 if ( o1 == null && o2 == null ) {
		                            return 0;
		                        }
							 if ( o1 == null ) {
		                            return -1;
		                        }
							 if ( o2 == null ) {
		                            return 1;
		                        }
							 if ( sort == CollectionSort.Ascending ) {
		                            return comparator.compare((Value) o1,(Value) o2);
		                        }
							 else {
		                            return comparator.compare((Value) o2, (Value) o1);
		                        }
						}
					};

                    collection.sort( comparator2 );
                }
                if ( collection.size() - 1 > maxCollectionIndex ) {
                    maxCollectionIndex = collection.size() - 1;
                }
            }
        }
        values.put( index, value );
    }

    /**
     * A missing or null entry reads as an empty-string Value. In multi-row mode a collection
     * yields its element at the current row, or a byte-0 Value past its end, and a plain value
     * appears only on a document's first row.
     */
    public Value getValue( int index ) {
        Value value = values.get( index );
        if ( value == null ) {
            value = new Value("");
        }

        if ( multiRowMode ) {
            if ( value.getType() == 7 ) {
                ValueList collection = value.collectionValue();
                if ( collectionIndex < collection.size() ) {
                    value = collection.get( collectionIndex );
                }
                else {
                    value = new Value( (byte) 0 );
                }
            }
            else {
                if ( isNewDocument == false ) {
                    value = new Value( (byte) 0 );
                }
            }
        }

        return value;
    }

}
