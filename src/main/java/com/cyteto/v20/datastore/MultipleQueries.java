/*
 * Combines several document finders into one. perform runs each sub-query in list order and merges
 * every result into a single CollectionDocument, using an add mode picked by the distinct flag.
 * User inputs, client access, context and special properties are passed on to every sub-query.
 * getType and getClientAccess answer from the first sub-query only, so the order of addQuery calls
 * matters.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.impl.UserParameter;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.multiclient.ClientAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MultipleQueries implements DocumentFinder {


    /**
     * Sub-queries in the order they were added; index 0 decides getType, getDocumentType and
     * getClientAccess.
     */
    private List<DocumentFinder> queries;
    private String name;
    private String datastore;
    /**
     * Read when perform chooses the add mode and copied by cloneQuery; false unless setDistinct is
     * called.
     */
    private boolean distinct;
    private boolean accessControl;

    public MultipleQueries () {
        queries = new ArrayList<> ();
        distinct = false;
    }


    public void addQuery (DocumentFinder query) {
        queries.add (query);
    }


    public void setDistinct ( boolean distinct) {
        this.distinct = distinct;
    }


    public int size () {
        return queries.size ();
    }


    @Override
    public CollectionDocument perform (Application application) {

        CollectionDocument collectionDocument = new CollectionDocument (application);

        // Distinct non-null document types in order of first appearance, used only to build the
        // Description text.
        List<String> documentTypes = new ArrayList<> ();

        for ( DocumentFinder query: queries ) {

            // add mode for CollectionDocument.add, chosen by the distinct flag
            byte mode = distinct ? (byte) 1 : (byte) 3;

            collectionDocument.add (query.perform (application), false, mode);

            String documentType = query.getDocumentType ();

            // Skips null types and repeats, so sub-queries of types A, B, A yield the list [A, B].
            if ( J.notNull( documentType ) && !documentTypes.contains (documentType)) {
                documentTypes.add (documentType);
            }

        }

        LocalizedString message = null;

        // The first name starts the message and each later name is appended after a comma and a
        // space, giving for example A, B.
        for ( String type: documentTypes ) {
            if ( message == null )
                message = Loc.name (type);
            else
                message.append (", ", Loc.name (type));
        }

        // If no sub-query reported a type, or there are no sub-queries, the result gets no
        // Description.
        if ( message != null )
            collectionDocument.set ("Description", Loc.system ("Query for").append (message).toString (application));

        return collectionDocument;
    }


    @Override
    public String getType () {
        // An empty list gives null; otherwise the first sub-query's type is returned, even if
        // later ones differ.
        return queries.size () > 0 ? queries.get (0).getType () : null;
    }


    @Override
    public String getDocumentType () {
        // Same as getType, not a union of the sub-queries' document types.
        return getType ();
    }


    @Override
    public void setName (String name) {
        this.name = name;
    }


    @Override
    public String getName () {
        return name;
    }


    @Override
    public String getDatastore () {
        return datastore;
    }


    @Override
    public void setDatastore (String datastore) {
        this.datastore = datastore;
    }


    @Override
    public void setAccessControl (boolean accessControl) {
        this.accessControl = accessControl;
    }


    @Override
    public Collection<String> getTypes () {
        // A set removes types shared by several sub-queries and does not keep their order.
        Collection<String> types = new HashSet<> ();
        for ( DocumentFinder query: queries ) {
            types.addAll (query.getTypes ());
        }
        return types;
    }


    @Override
    public int getTypeCount () {
        return getTypes ().size ();
    }


    @Override
    public DocumentFinder cloneQuery () {
        // The clone gets its own new list filled with each sub-query's cloneQuery result.
        MultipleQueries clone = new MultipleQueries ();
        clone.accessControl = accessControl;
        clone.name = name;
        clone.datastore = datastore;
        clone.distinct = distinct;
        for ( DocumentFinder query: queries ) {
            clone.addQuery (query.cloneQuery ());
        }
        return clone;
    }


    @Override
    public boolean hasUserInputs2 (Map<String, String> defaultInputs) {
        boolean hasUserInputs2 = false;
        // Every sub-query is asked, even after one returns true; the result is true if any of them
        // has user inputs.
        for ( DocumentFinder query: queries ) {
            if ( query.hasUserInputs2 (defaultInputs) ) {
                hasUserInputs2 = true;
            }
        }
        return hasUserInputs2;
    }


    @Override
    public List<UserParameter> getUserParameters () {
        List<UserParameter> userParameters = new ArrayList<> ();
        for ( DocumentFinder query: queries ) {
            userParameters.addAll (query.getUserParameters ());
        }
        return userParameters;
    }


    @Override
    public void setUserInputs (List<String> params) {
        for ( DocumentFinder query: queries ) {
            query.setUserInputs (params);
        }
    }


    @Override
    public void setUserInputs (Map<String, String> userInputs, Application application) {
        for ( DocumentFinder query: queries ) {
            query.setUserInputs (userInputs, application);
        }
    }


    @Override
    public void replaceDefaultParameters (Map<String, String> defaultInputs) {
        for ( DocumentFinder query: queries ) {
            query.replaceDefaultParameters (defaultInputs);
        }
    }


    @Override
    public void setClientAccess (ClientAccess clientAccess) {
        for ( DocumentFinder query: queries ) {
            query.setClientAccess (clientAccess);
        }
    }


    @Override
    public ClientAccess getClientAccess () {
        // Reads from the first sub-query only, though setClientAccess sets all of them; null when
        // the list is empty.
        return queries.size () > 0 ? queries.get (0).getClientAccess () : null;
    }


    @Override
    public void setSpecialProperty (String name, Value property) {
        for ( DocumentFinder query: queries ) {
            query.setSpecialProperty (name, property);
        }
    }


    @Override
    public QueryResultModifier getQueryResultModifier () {
        return null;
    }


    @Override
    public void setQueryResultModifier(QueryResultModifier queryResultModifier) {
    }

    @Override
    public void setContext (DataItem context) {
        for ( DocumentFinder query: queries ) {
            query.setContext (context);
        }
    }


    @Override
    public String toString () {
        // Two sub-queries printing X and Y give X, a line reading and, then Y; an empty list gives
        // an empty string.
        String result = "";
        int size = size ();
        for ( int i = 0; i < size; i++ ) {
            result += queries.get (i).toString ();
            if ( i < size - 1 )
                result += "\nand\n";
        }
        return result;
    }

}
