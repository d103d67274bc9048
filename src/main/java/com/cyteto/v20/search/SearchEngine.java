/*
 * Turns a SearchRequest into a document finder, runs it through the application and wraps either
 * the resulting collection document or the failure in a SearchResult. A named IDQL query takes
 * precedence over everything else. Without one, the document types come from the request's
 * explicit type, its areas or all templates of the current datastore, and one finder per type is
 * combined into a MultipleQueries. A type whose template declares a search action delegates to
 * that action; any other type gets a query of LIKE conditions over its text-searchable fields,
 * based on the client's default query for that type when there is one. parsePatterns splits the
 * raw pattern text into the words and quoted phrases that createQuery combines per field.
 */
package com.cyteto.v20.search;

import com.cyteto.bsm.api.document.DocumentProperty;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.action.ActionCommand;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.area.Area;
import com.cyteto.v20.area.Areas;
import com.cyteto.v20.datastore.CurrentTemplates;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.MultipleQueries;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.datastore.impl.ActionDocumentFinder;
import com.cyteto.v20.datastore.util.QueryUtils;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.intro.base.StandardSearchAction;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.util.collections.StrictMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class SearchEngine {


    /**
     * Used for everything below: performing finders, looking up templates and the query manager,
     * and localizing the description.
     */
    private Application application;


    public SearchEngine( Application application ) {
        this.application = application;
    }


    /**
     * ApplicationException from building or running the finder is caught and returned as a
     * SearchResult holding a Problem, so callers inspect getProblem instead of catching;
     * RuntimeExceptions raised for named queries still propagate.
     */
    public SearchResult search( SearchRequest searchRequest ) {

        try {

            DocumentFinder documentFinder = createDocumentFinder( searchRequest );
            CollectionDocument collectionDocument = application.perform( documentFinder );

            // The localized description from describe is stored on the collection document before
            // the result columns of its "Entries" collection are configured.
            collectionDocument.set( "Description", searchRequest.describe().toString( application ) );

            StandardSearchAction.configureSearchResultColumns( application, collectionDocument, collectionDocument, "Entries" );
            return new SearchResult( collectionDocument );

        } catch ( ApplicationException ex ) {

            return new SearchResult( new Problem( ex, application ) );

        }

    }


    /**
     * Takes one of two paths: a named IDQL query is returned as is, while any other request yields
     * a MultipleQueries with one finder per document type, possibly none.
     */
    public DocumentFinder createDocumentFinder( SearchRequest searchRequest ) throws ApplicationException {

        String queryName = searchRequest.getQueryName();

        if ( J.notNull( queryName ) ) {

            try {
                // A missing named query or one that fails to parse raises a RuntimeException
                // rather than an ApplicationException, so search does not turn it into a Problem.
                DocumentFinder query = IdqlQueryManager.getInstance( application ).get( queryName );
                if ( query == null ) {
                    throw new RuntimeException( "Idql query named: '" + queryName );
                }
                return query;
            } catch ( ParseException ex ) {
                throw new RuntimeException( ex );
            }

        } else {

            // A request without a datastore searches the application's current datastore.
            String datastoreName = searchRequest.getDatastore();
            if ( datastoreName == null ) {
                datastoreName = application.getCurrentDatastoreName();
            }

            MultipleQueries multipleQueries = new MultipleQueries();

            // Get document types to be considered

            Collection<String> documentTypes = getDocumentTypes( searchRequest );

            // Create query for each doc type

            MatchMode matchMode = searchRequest.getMatchMode();
            // Parsed once and shared by all document types; a null pattern gives an empty list,
            // which makes createQuery add no text conditions.
            Collection<String> patterns = parsePatterns( searchRequest.getPattern() );

            // The defaults are looked up for the client and the current datastore, not the
            // request's datastore, and the map may be null, which the loop treats as no default
            // for every type.
            StrictMap<String, Query> defaultQueries = application
                    .getQueryManager()
                    .getDefaultQueriesFor( application.getClientId(), application.getCurrentDatastoreName() );

            for ( String documentType : documentTypes ) {

                Query defaultQuery = defaultQueries == null ? null : defaultQueries.get( documentType );

                if ( defaultQuery != null ) {

                    // Access control is switched on and marked documents hidden on a new Query
                    // built from the default, before it is handed to createQuery.
                    defaultQuery = new Query( defaultQuery );
                    defaultQuery.setAccessControl( true );
                    defaultQuery.setShowMarkedDocuments( false );

                }

                // When the type name has no template but a default query exists, the template of
                // the default query's own type is used; if neither resolves, an
                // ApplicationException reports the missing template, which search returns as a
                // Problem.
                DocumentTemplate template = Templates.getTemplate( application, datastoreName, documentType );

                if ( template == null && defaultQuery != null ) {
                    template = Templates.getTemplate( application, datastoreName, defaultQuery.getType() );
                    if ( template == null ) {
                        throw new ApplicationException( Phrase.notFound( Loc.name( "Template" ).append( defaultQuery.getType() ) ) );
                    }
                }

                if ( template == null ) {
                    throw new ApplicationException( Phrase.notFound( Loc.name( "Template" ).append( documentType ) ) );
                }

                // A template carrying a SearchAction property hands the whole request to that
                // action command instead of running a field query.
                Value searchAction = template.getProperty( DocumentProperty.SearchAction );

                if ( template != null && J.notNull( searchAction ) ) {

                    ActionCommand actionCommand = ActionCommand.parse( searchAction.stringValue() );
                    ActionDocumentFinder documentFinder = new ActionDocumentFinder( actionCommand, searchRequest, documentType, datastoreName, application.getClientAccess() );
                    multipleQueries.addQuery( documentFinder );

                } else {

                    // A null query means there are patterns but nothing to match them against, so
                    // this document type is left out of the search.
                    Query query = createQuery( template, matchMode, patterns, defaultQuery, application );

                    if ( query != null ) {
                        multipleQueries.addQuery( query );
                    }

                }

            }

            return multipleQueries;

        }

    }


    /**
     * Get all document types relevant for the given search query.
     */
    public Collection<String> getDocumentTypes( SearchRequest searchRequest ) throws ApplicationException {

        // A set, so types listed by several areas are searched only once; their order is not kept.
        Collection<String> documentTypes = new HashSet<>();

        // An explicit document type skips the area lookup, the fallback to all templates and the
        // availability filter.
        if ( J.notNull( searchRequest.getDocumentType() ) ) {

            documentTypes.add( searchRequest.getDocumentType() );

        } else {

            // Get document types for the given areas

            Areas areas = Areas.getInstance( application );

            for ( String areaName : J.iterable( searchRequest.getAreas() ) ) {
                Area area = areas.getArea( areaName );
                documentTypes.addAll( area.getDocumentTypes() );
            }

            // If still no document types defined, take all document types except deactivated time tracking

            if ( documentTypes.isEmpty() ) {

                // Fallback when no areas supplied any type: every template of the current
                // datastore, except the TimeTracking type of the "Default" datastore while time
                // tracking is deactivated.
                for ( DocumentTemplate template : Templates.getTemplates( application, application.getCurrentDatastoreName() ) ) {
                    if ( BSM.deactivateTimeTracking()
                            && J.equal( "TimeTracking", template.getType() )
                            && J.equal( "Default", template.getDatastore() )
                    ) {
                        // Deactivated
                        continue;
                    }
                    documentTypes.add( template.getType() );
                }

            }

            // Take only available doc types into search (if so instructed)

            if ( searchRequest.getAvailableDocumentTypesOnly() ) {

                // Applies only to types collected from areas or the fallback, never to an explicit
                // document type.
                Collection<String> filtered = new HashSet<>();

                CurrentTemplates available = application.getComponentOfType( CurrentTemplates.class );
                // The available templates are refreshed before any membership test, and each type
                // name is wrapped in a Value to be compared with them.
                available.checkForUpdate();

                for ( String documentType : documentTypes ) {
                    if ( available.contains( new Value( documentType ) ) ) {
                        filtered.add( documentType );
                    }
                }

                documentTypes = filtered;

            }

        }

        return documentTypes;

    }


    /**
     * Create a query (or return null if don't want to query this document type,
     * e.g. if pattern not empty and document type has no freetextsearch fields).
     *
     * @param patterns list of single words or quoted sentences
     */
    public static Query createQuery(
            DocumentTemplate template,
            MatchMode matchMode,
            Collection<String> patterns,
            Query defaultQuery,
            Application application
    ) {

        // Starts from a new Query built from the default query, which keeps the default's type and
        // conditions, or from an empty query typed by the template.
        Query query = null;

        if ( defaultQuery != null ) {
            query = new Query( defaultQuery );
        } else {
            query = new Query();
            query.setDocumentType( template.getType() );
        }

        query.setShowMarkedDocuments( false );

        // For each pattern create one (or zero) expressions for each freetextsearchable field

        if ( patterns.size() > 0 ) {

            // Builds an OR over fields of per-field pattern groups; for patterns ["foo", "bar"],
            // fields Name and Note and MatchMode.All the condition is (Name LIKE foo AND Name LIKE
            // bar) OR (Note LIKE foo AND Note LIKE bar), and any other match mode, null included,
            // joins each field's patterns with OR.
            Collection<QueryExpression> fieldExpressions = new ArrayList<>();

            for ( DocumentField field : template ) {

                if ( QueryUtils.textSearchable( field ) ) {

                    Collection<QueryExpression> patternExpressions = new ArrayList<>();

                    for ( String pattern : patterns ) {

                        String expression = pattern;

                        if ( application != null ) {
                            // Each pattern is delocalized per field only when an application is
                            // given; as a static method this may be called with null, and the raw
                            // pattern is then used.
                            expression = field.delocalizeValue( application, expression );
                        }

                        patternExpressions.add( Query.exp( field.getName(), "LIKE", new Value( expression ) ) );

                    }

                    if ( matchMode == MatchMode.All ) {

                        fieldExpressions.add( Query.and( patternExpressions ) );

                    } else {

                        fieldExpressions.add( Query.or( patternExpressions ) );

                    }

                }

            }

            if ( fieldExpressions.size() > 0 ) {

                query.add( Query.or( fieldExpressions ) );
                // Link-id searching is switched off only when a text condition was actually added.
                query.setSearchLinkId( false );

            }

        }

        // Is it really necessary to query this document type?

        if ( patterns.size() > 0 && query.size() == 0 ) {

            // Null is returned only when patterns exist and the query still has size zero; a
            // default query that brings its own conditions is returned even if no field was
            // text-searchable, and without patterns the query is always returned.
            return null;

        } else {

            return query;

        }

    }


    /**
     * Splits on whitespace outside double quotes; for example foo "bar baz" qux gives [foo, bar
     * baz, qux] and ab"cd" gives [ab, cd], repeated spaces add nothing, an unclosed quote keeps
     * the rest as one phrase, and a blank quoted phrase is added as an empty string after
     * trimming.
     */
    public static List<String> parsePatterns( String pattern ) {

        List<String> patterns = new ArrayList<>();

        // HACK parse words

        if ( pattern != null ) {

            StringBuffer currentWord = new StringBuffer();

            boolean inSentence = false;

            for ( int i = 0; i < pattern.length(); i++ ) {

                char c = pattern.charAt( i );

                if ( c == '\"' ) {

                    if ( inSentence ) {

                        inSentence = false;

                        // Add sentence

                        if ( currentWord.length() > 0 ) {
                            patterns.add( currentWord.toString().trim() );
                            currentWord = new StringBuffer();
                        }

                    } else {

                        inSentence = true;

                        // Add previous word

                        if ( currentWord.length() > 0 ) {
                            patterns.add( currentWord.toString().trim() );
                            currentWord = new StringBuffer();
                        }

                    }

                } else if ( Character.isWhitespace( c ) ) {

                    if ( !inSentence ) {

                        // Add word

                        if ( currentWord.length() > 0 ) {
                            patterns.add( currentWord.toString().trim() );
                            currentWord = new StringBuffer();
                        }

                    } else {

                        // It is ok, whitespaces must be part of a sentence

                        currentWord.append( c );

                    }

                } else {

                    // Any non whitespace characters go into the buffer

                    currentWord.append( c );

                }

            }

            // Finalize

            if ( currentWord.length() > 0 ) {
                patterns.add( currentWord.toString().trim() );
            }

        }

        return patterns;

    }


}
