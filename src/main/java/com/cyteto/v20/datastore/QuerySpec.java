/*
 * Turns a configured query reference, either a bare name or "type:value", into a QuerySpec and
 * back, and runs it or reports its document type. fromString and toString are inverses: text
 * without a colon becomes NAME, and the prefixes idql, namedidql, bshclass and groovy select the
 * other types. getResultType and perform share one dispatch: NAME and IDQL produce a Query, while
 * NAMEDIDQL and the two script types produce a DocumentFinder, with script paths going through
 * resolve. perform then hands the result to one of two performQuery overloads, which deliver
 * documents to the subscriber.
 */
package com.cyteto.v20.datastore;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.common.constants.ScriptingEngine;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.datastore.impl.ScriptBasedDocumentFinder;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentPublisher;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.parser.query.ParseException;

import java.io.File;
import java.util.Map;

/**
 * Specifies a query type and name. Used to specify a query in a configuration. Can be
 * serialized to String and parsed from String.
 * <ul>
 *     <li>query name: id</li>
 *     <li>IDQL string: idql:...</li>
 *     <li>IDQL alias: namedidql:id</li>
 *     <li>Java script file: bshclass:filename</li>
 *     <li>Groovy script file: groovy:filename</li>
 * </ul>
 * Script files are looked up as given first, then below the scripts directory.
 */
public class QuerySpec {

    /**
     * Every constant except NAME has a lowercase prefix of the same spelling that fromString
     * accepts and toString writes.
     */
    public enum QuerySpecType {
        NAME,
        IDQL,
        NAMEDIDQL,
        BSHCLASS,
        GROOVY
    }


    private final QuerySpecType type;
    private final String value;

    public QuerySpec( QuerySpecType type, String value ) {
        this.type = type;
        this.value = value;
    }


    /**
     * Splits at the first colon only, so "idql:a:b" keeps "a:b" as the value. The prefix is
     * matched case-insensitively, so "GROOVY:x" gives GROOVY. Any text containing a colon with an
     * unknown prefix throws IllegalArgumentException, so a NAME value cannot contain a colon.
     */
    public static QuerySpec fromString( String spec ) {
        if ( spec.contains( ":" ) ) {
            String[] parts = spec.split( ":", 2 );
            String type = parts[0].toLowerCase();
            String name = parts[1];

            if ( type.equals( "idql" ) ) return new QuerySpec( QuerySpecType.IDQL, name );
            if ( type.equals( "namedidql" ) ) return new QuerySpec( QuerySpecType.NAMEDIDQL, name );
            if ( type.equals( "bshclass" ) ) return new QuerySpec( QuerySpecType.BSHCLASS, name );
            if ( type.equals( "groovy" ) ) return new QuerySpec( QuerySpecType.GROOVY, name );
            throw new IllegalArgumentException( "Unknown query type: " + type );
        } else {
            return new QuerySpec( QuerySpecType.NAME, spec );
        }
    }


    public QuerySpecType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }


    @Override
    public String toString() {
        // NAME prints its value bare, and the other types print their prefix, e.g. GROOVY with
        // "a.groovy" gives "groovy:a.groovy". Parsing that string again yields an equal type and
        // value, with the prefix normalized to lowercase.
        return (type == QuerySpecType.NAME ? "" : type.name().toLowerCase() + ":") + value;
    }


    /**
     * Resolves the spec exactly as perform does but only asks for its types without running it.
     * Falls through to null if the type matches no branch.
     */
    public static String getResultType( QuerySpec querySpec, Application application ) throws ParseException {
        if ( querySpec.getType() == QuerySpec.QuerySpecType.NAME ) {
            Query query = application.getQueryManager().getQuery( application.getClientId(), querySpec.getValue() );
            return getType( query );
        } else if ( querySpec.getType() == QuerySpec.QuerySpecType.IDQL ) {
            Query query = QueryManager.parse( querySpec.getValue(), application, false );
            return getType( query );
        } else if ( querySpec.getType() == QuerySpec.QuerySpecType.NAMEDIDQL ) {
            DocumentFinder documentFinder = IdqlQueryManager.getInstance( application ).get( querySpec.getValue() );
            return getType( documentFinder );
        } else if ( querySpec.getType() == QuerySpec.QuerySpecType.BSHCLASS ) {
            File file = resolve( querySpec.getValue() );
            DocumentFinder documentFinder = new ScriptBasedDocumentFinder( file, ScriptingEngine.JAVA );
            return getType( documentFinder );
        } else if ( querySpec.getType() == QuerySpec.QuerySpecType.GROOVY ) {
            File file = resolve( querySpec.getValue() );
            DocumentFinder documentFinder = new ScriptBasedDocumentFinder( file, ScriptingEngine.GROOVY );
            return getType( documentFinder );
        }
        return null;
    }

    /**
     * With exactly one type, that type name is returned as is. For zero or several types, the
     * types are collected into a StringList constructed with "," and its string form is returned.
     */
    private static String getType( DocumentFinder documentFinder ) {
        if ( documentFinder.getTypeCount() == 1 ) return documentFinder.getDocumentType();
        else {
            StringList types = new StringList( "," );
            types.addAll( documentFinder.getTypes() );
            return types.toString();
        }
    }


    /**
     * Unlike getResultType, this executes the query. The client id is only needed for a NAME
     * lookup. If the type matches no branch, nothing happens and the subscriber is never called.
     */
    public static void perform( QuerySpec querySpec, Document context, DocumentSubscriber subscriber, Application application ) throws ParseException {

        String clientId = application.getClientId();

        QuerySpecType type = querySpec.getType();

        if ( type == QuerySpecType.NAME ) {
            Query query = application.getQueryManager().getQuery( clientId, querySpec.getValue() );
            // The static type Query selects the Query overload of performQuery, so named and IDQL
            // queries are published through QueryDocumentPublisher rather than run as a finder.
            performQuery( query, application, context, subscriber );
        } else if ( type == QuerySpecType.IDQL ) {
            Query query = QueryManager.parse( querySpec.getValue(), application, false );
            performQuery( query, application, context, subscriber );
        } else if ( type == QuerySpecType.NAMEDIDQL ) {
            DocumentFinder documentFinder = IdqlQueryManager.getInstance( application ).get( querySpec.getValue() );
            performQuery( documentFinder, application, context, subscriber );
        } else if ( type == QuerySpecType.BSHCLASS ) {
            File file = resolve( querySpec.getValue() );
            DocumentFinder documentFinder = new ScriptBasedDocumentFinder( file, ScriptingEngine.JAVA );
            performQuery( documentFinder, application, context, subscriber );
        } else if ( type == QuerySpecType.GROOVY ) {
            File file = resolve( querySpec.getValue() );
            DocumentFinder documentFinder = new ScriptBasedDocumentFinder( file, ScriptingEngine.GROOVY );
            performQuery( documentFinder, application, context, subscriber );
        }
    }


    /**
     * A path that exists relative to the working directory wins. Otherwise the name is placed
     * under "scripts/" and passed to Fullname.fullname without an existence check, e.g.
     * "report.bsh" becomes fullname("scripts/report.bsh"). A missing script therefore only fails
     * when ScriptBasedDocumentFinder uses the file.
     */
    private static File resolve( String fileName ) {
        File file = new File( fileName );
        if ( file.exists() ) return file;
        else return new File( Fullname.fullname( "scripts/" + fileName ) );
    }


    /**
     * Default parameters and context must be set before perform, because perform runs
     * synchronously and returns the whole CollectionDocument at once.
     */
    private static void performQuery( DocumentFinder documentFinder, Application application, Document context, DocumentSubscriber subscriber ) {
        Map<String, String> defaultInputs = application.createQueryDefaultInputs();
        documentFinder.replaceDefaultParameters( defaultInputs );
        documentFinder.setContext( context );
        CollectionDocument result = documentFinder.perform( application );
        // the publisher delivers the result to the subscriber on construction
        CollectionDocumentPublisher wrapper = new CollectionDocumentPublisher( subscriber, result );
    }


    /**
     * Context and application variables are set before start, so the query runs with them. The
     * publisher, not this method, drives delivery to the subscriber.
     */
    private static void performQuery( Query query, Application application, Document context, DocumentSubscriber subscriber ) {
        query.setContext( context );
        query.setApplicationVariables( application );
        QueryDocumentPublisher queryDocumentPublisher = new QueryDocumentPublisher( query, subscriber );
        queryDocumentPublisher.start( application );
    }

}
