package com.cyteto.v20.application.friendly;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * Query, which allows creating a simple query.
 */
public class SimpleFinder
    extends Finder {

    private final String clientId;
    private final String datastore;
    private final String documentType;
    /**
     * May be null when no expressions were added. Once created, the list is shared with every
     * finder derived from this one.
     */
    private final List<QueryExpression> expressions;

    /**
     * @param documentType document type
     */
    public SimpleFinder( String documentType ) {
        // No client, the "Default" datastore and no expressions.
        this( null, "Default", documentType, null );
    }

    /**
     * Query based on the given parameters.
     * 
     * @param clientId optional client id
     * @param datastore name of target datastore
     * @param documentType document type
     * @param expressions query expressions
     */
    public SimpleFinder(
        String clientId,
        String datastore,
        String documentType,
        List<QueryExpression> expressions ) {
        this.clientId = clientId;
        this.datastore = datastore;
        this.documentType = documentType;
        this.expressions = expressions;
    }

    /**
     * Clones this query and adds a client.
     * 
     * @param clientId client id
     * @return new query
     */
    public SimpleFinder client( String clientId ) {
        // The expression list is passed by reference, so the new finder shares it with this one.
        return new SimpleFinder(
            clientId,
            this.datastore,
            this.documentType,
            this.expressions );
    }

    /**
     * Clones this query and adds a datastore.
     * 
     * @param datastore datastore name
     * @return new query
     */
    public SimpleFinder datastore( String datastore ) {
        return new SimpleFinder(
            this.clientId,
            datastore,
            this.documentType,
            this.expressions );
    }

    /**
     * Adds a query expression to this query.
     * 
     * WARNING: this method modifies the object. If a cloned object is
     * returned.
     * 
     * @param field left side of expression
     * @param comparator comparator
     * @param value right side of expression
     * @return new query
     */
    public SimpleFinder exp( String field, Comparator.Type comparator, Value value ) {
        QueryExpression expression = Query.exp(
            field,
            comparator,
            value );
        return exp( expression );
    }

    /**
     * Adds a query expression to this query.
     * 
     * WARNING: this method modifies the object. If a cloned object is
     * returned.
     * 
     * @param field left side of expression
     * @param comparator comparator
     * @param value right side of expression
     * @return new query
     */
    public SimpleFinder exp( String field, Comparator.Type comparator, String value ) {
        QueryExpression expression = Query.exp(
            field,
            comparator,
            value );
        return exp( expression );
    }

    /**
     * Adds a query expression to this query.
     * 
     * WARNING: this method modifies the object. If a cloned object is
     * returned.
     * 
     * @param field left side of expression
     * @param comparator comparator
     * @param value right side of expression
     * @return new query
     */
    public SimpleFinder exp( String field, String comparator, Value value ) {
        // The comparator is given in short form and converted with Comparator.fromShort.
        QueryExpression expression = Query.exp(
            field,
            Comparator
                .fromShort( comparator ),
            value );
        return exp( expression );
    }

    /**
     * Adds a query expression to this query.
     * 
     * WARNING: this method modifies the object. If a cloned object is
     * returned.
     * 
     * @param field left side of expression
     * @param comparator comparator
     * @param value right side of expression
     * @return new query
     */
    public SimpleFinder exp(
        String field,
        String comparator,
        String value ) {
        QueryExpression expression = Query.exp(
            field,
            Comparator
                .fromShort( comparator ),
            value );
        return exp( expression );
    }

    /**
     * Adds a query expression to this query.
     * 
     * WARNING: this method modifies the object. If a cloned object is
     * returned.
     * 
     * @param value right side of expression
     * @return new query
     */
    public SimpleFinder exp( QueryExpression value ) {
        // When a list exists, it is appended to in place, so this finder and all finders sharing
        // the list see the new expression. Only when no list exists yet is a new one created, and
        // it belongs to the returned finder alone.
        List<QueryExpression> newExpressions = expressions;
        if ( newExpressions == null ) {
            newExpressions = new ArrayList<>();
        }
        newExpressions.add( value );
        return new SimpleFinder(
            this.clientId,
            this.datastore,
            this.documentType,
            newExpressions );
    }

    @Override
    public CollectionDocument execute( Application application ) {
        Query query = getQuery( application );
        return application.perform( query );
    }

    @Override
    void execute( Application application,
        QueryIterator queryIterator ) {
        Query query = getQuery( application );
        application.perform(
            query,
            queryIterator );
    }

    private Query getQuery( Application application ) {
        Query query = Query.create(
            true,
            documentType );
        // Without a client id, the query keeps its default client.
        if ( clientId != null ) {
            query.setClientId( clientId );
        }
        // Datastore and type are set explicitly on the query after creation.
        query.setDatastore( datastore );
        query.setDocumentType( documentType );
        // Expressions are added in insertion order. A null or empty list gives a query over all
        // documents of the type.
        if ( J.notEmpty( expressions ) ) {
            for ( QueryExpression expression : expressions ) {
                query.add( expression );
            }
        }
        return query;
    }

    @Override
    public DocumentTemplate getTemplate( Application application ) {
        // Uses the datastore field as given, so the template comes from the same datastore the
        // query targets.
        return application.getTemplate(
            datastore,
            documentType );
    }
}
