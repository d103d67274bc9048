/*
 * Keeps the documents shown in a grid in two parallel lists: the plain documents and a ValueList
 * meant for a table's Grid property. Depending on newLinks, the ValueList holds either the
 * documents themselves or NewDocumentLink wrappers. addRow and clear keep both lists in step. sort
 * reorders each list on its own using comparators with the same ordering rule.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** List of documents / document links displayed in
 *  a grid.
 *
 */

public class Rows implements Iterable<Document>
{

    private Gui5Ref     parent;
    private String      grid;
    /**
     * When true, each row in list is wrapped in a NewDocumentLink instead of holding the document
     * directly.
     */
    private boolean     newLinks;
    private ValueList   list;
    private List<Document>      documents;

    public Rows( Gui5Ref parent, String grid, boolean newLinks )
    {
        this.list = new ValueList();
        this.documents = new ArrayList<Document>();

        this.parent = parent;
        this.grid = grid;
        this.newLinks = newLinks;
    }

    /** Adds a row to the grid.
     *  @param document Document to display
     */

    public void addRow( Document document )
    {
        documents.add( document );

        if( newLinks )
            list.add( new NewDocumentLink( grid, list.size(), parent, document ) );
        else
            list.add( document );
    }

    /** Clears the grid. Use with care.
     */

    public void clear()
    {
        documents.clear();
        list.clear();
    }

    /** Value list which should be assigned to the "Grid"
     *  property of a table component.
     */

    public ValueList getList()
    {
        return list;
    }

    /** List of document containing the underlying data.
     */

    public List<Document> getDocuments()
    {
        return documents;
    }

    /** No. of rows
     */

    public int size()
    {
        return documents.size();
    }

    public Document getDocument( int index )
    {
        return documents.get(index);
    }

    public Iterator<Document> iterator()
    {
        return documents.iterator();
    }

    public String toString()
    {
        return list.toString();
    }

    /** Sorts by a field.
     */

    public void sort( String field )
    {
        sort( field, true );
    }

    /** Sorts by a field. Note that the "documents"
     *  list and "list" are sorted separately.
     */

    public void sort( String field, boolean asc )
    {
        // Both lists use the same ordering, so they stay aligned as long as each row's field
        // values compare the same way in both lists.
        Collections.sort( documents, new DocumentSort(field,asc) );
        list.sort( new ValueSort(field,asc) );
    }

    private class DocumentSort implements Comparator<Document>
    {

        private String field;
        private boolean asc;

        public DocumentSort( String field, boolean asc )
        {
            this.field = field;
            this.asc = asc;
        }

        public int compare( Document a, Document b )
        {
            // Documents lacking the field, and null documents, count as missing. Two missing rows
            // are equal. Ascending order puts missing rows first and descending order puts them
            // last, while present values compare through Value.compareTo.
            if( ( a==null || !a.hasValue(field) ) && ( b==null || !b.hasValue(field) ) )
                return 0;
            else
            if( a!=null && a.hasValue(field) )
                if( b!=null && b.hasValue(field) )
                {
                    return a.getValue(field).compareTo( b.getValue(field) ) * ( asc ? 1 : -1 );
                }
                else
                {
                    return asc ? 1 : -1 ;
                }
            else
                return asc ? -1 : 1;
        }

    }

    private class ValueSort implements Comparator<Value>
    {

        private String field;
        private boolean asc;

        public ValueSort( String field, boolean asc )
        {
            this.field = field;
            this.asc = asc;
        }

        @Override
        public int compare( Value av, Value bv )
        {
            // Each list entry is read as a document link and resolved with checkDocument. A null
            // result is treated like a missing field.
            Document a = av.documentLinkValue().checkDocument();
            Document b = bv.documentLinkValue().checkDocument();

            if( ( a==null || !a.hasValue(field) ) && ( b==null || !b.hasValue(field) ) )
                return 0;
            else
            if( a!=null && a.hasValue(field) )
                if( b!=null && b.hasValue(field) )
                {
                    return a.getValue(field).compareTo( b.getValue(field) ) * ( asc ? 1 : -1 );
                }
                else
                {
                    return asc ? 1 : -1 ;
                }
            else
                return asc ? -1 : 1;
        }

    }

}
