/*
 * Holds a document selection: document types, top-level expressions joined by AND, free-text
 * terms, sorting, display fields, special properties, and flags for access control, client scope,
 * distinct results and marked or deleted documents. A query is built in code through add, exp, and
 * and or, loaded from a query document by load, or parsed from an IDQL document by createFromIDQL,
 * which may wrap it in a FilterQuery, a ScriptBasedDocumentFinder or MultipleQueries. evaluate
 * tests one item in memory: type first, then client, then every expression, then free text. toIdql
 * turns the query back into IDQL text, localized either through an Application or through a
 * language code. setContext fills "$field" placeholders from an item and stores the lists in the
 * context-free fields, so a later call starts from those lists again. perform and findFirst pass
 * the query on to the application or to its datastore.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.impl.ScriptBasedDocumentFinder;
import com.cyteto.v20.datastore.impl.UserParameter;
import com.cyteto.v20.datastore.util.QueryUtils;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.impl.SimpleClientAccess;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.parser.query.QueryParser;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A maximum flexible query, that allows selection of documents from a datastore.
 * 
 * The following query expression creates a query, that selects all documents of
 * the type 'Order', where the customer first name is the same as the word
 * 'peter'. Note, that you have to unroll the document types reference from the
 * first name field by the dot operator.
 * 
 * <code>
 * Query query = new Query();
 * query.setType( "Order" );
 * query.add( exp( "Customer.FirstName", "=", new Value( "peter" ) ) );
 * </code>
 * 
 * Query can be used to adjust parameterized queries. Parameterized queries are
 * those queries that have parts containing special values like '?' or '$0'. 
 */
public class Query
	implements
		Querying, LocalizeableObject, Serializable, DocumentFinder, ReloadHook {

	private static final long	serialVersionUID	= 1L;
	
    /**
     * These flags are passed as the first argument to the combining QueryExpression constructors
     * that the and and or factories call.
     */
    public final static boolean AND                       = true;
    public final static boolean OR                        = false;

	/**
	 * Set from the document's Name field by load and parseIdqlDocument. The no-argument
	 * constructor starts it as an empty string.
	 */
	protected String name;
	/**
	 * Free-text terms checked by evaluate and appended by addFreetext. Null means the query has no
	 * free-text condition. Terms may hold "$field" placeholders that setContext replaces.
	 */
	protected List<String> freetext;
	/**
	 * Assigned by setContext: the first call stores the current freetext list here, and later
	 * calls copy it back into freetext before placeholders are replaced.
	 */
	protected List<String> freetextContextFree;
	protected boolean caseSensitive = false;
	/**
	 * Document types the query selects, in order. getType() returns index 0. Null, or a list
	 * holding only null or blank entries, makes typeMatch accept any type.
	 */
	protected List<String> documentTypes;
	/**
	 * setContext keeps the type list here, as it does for freetext, and copies it back into
	 * documentTypes on later calls.
	 */
	protected List<String> documentTypesContextFree;
	/**
	 * Top-level conditions. evaluate needs every one of them to hold, and toIdql joins them with "
	 * AND ".
	 */
	protected List<QueryExpression> expressions = new ArrayList<QueryExpression>();
	/**
	 * Null means no SORT clause and no sort keys. sort creates it lazily.
	 */
	protected Sorting sorting;
	/**
	 * Written only as the SHOW clause of toIdql(Application, boolean, boolean). The language-based
	 * toIdql leaves it out, and cloneFrom does not copy it.
	 */
	protected List<String> displayFields;
	/**
	 * Named options keyed by property name. A later value replaces an earlier one. load and
	 * parseIdqlDocument fill it, for example with MaxResultSize from LimitResult.
	 */
	protected Map<String,Value> specialProperties = new HashMap<String,Value>();
	/**
	 * Defaults to true. load resets it to true when the query document has no UseAccessControl
	 * value.
	 */
	protected boolean accessControl = true;
	/**
	 * False means a single matching term passes the free-text check; true means every term must
	 * match.
	 */
	protected boolean freetextAnd = false;
	/**
	 * Defaults to true. The setter cannot turn it off while the emergency flag
	 * searchDocumentLinkIdAndCaption is set.
	 */
	protected boolean searchLinkId = true;
    private String defaultQueryForDatastore;
    /**
     * Maps an alias to a template name. resolveAlias reads it, and cloneFrom does not copy it.
     */
    private Map<String,String> aliases = new HashMap<>();
    /**
     * Defaults to 0 and is not copied by cloneFrom.
     */
    private int fetchSize = 0;
    private boolean decodeStrings = true;


	public Query() {
		name = "";
	}

    
    public Query( String name ) {
        this.name = name;
    }

	/**
	 * Loads the query through load. If the IDQL fails to parse, or a BsmException occurs, the
	 * error is logged through the document's application and a NullPointerException naming the
	 * document is thrown. The constructor therefore declares no checked exception.
	 */
	public Query( Document queryDocument ) {
		try {
			load( queryDocument );
		}
		catch ( ParseException ex ) {
			queryDocument.getApplication().log( ex );
			throw new NullPointerException( "Assertion failed: An invalid idql query was given in query document '"
					+ queryDocument + "'" );
		}
		catch ( BsmException ex ) {
			queryDocument.getApplication().log( ex );
			throw new NullPointerException( "Assertion failed: An invalid idql query was given in query document '"
					+ queryDocument + "'" );
		}
	}

	/**
	 * Copies the given query through cloneFrom. The expressions, type lists and sorting become new
	 * objects, while the client access and the result modifier are shared.
	 */
	public Query( Query original ) {
		cloneFrom( original );
	}
	
	/**
	 * Starts as a copy of query1. It then appends query2's free-text terms, which addFreetext
	 * deduplicates, and query2's expressions. Those expressions are added as the same objects, not
	 * copies, unlike in add(Query). query2's types, sorting, flags and special properties are
	 * ignored.
	 */
	public Query( Query query1, Query query2 ) {
        this( query1 );

		// Other fields equal to first query
		if ( query2.getFreetext() != null ) {
			Iterator<String> i = query2.getFreetext();
			while ( i.hasNext() ) {
				addFreetext( i.next() );
			}
		}
		Iterator<QueryExpression> i = query2.getExpressions().iterator();
		while ( i.hasNext() ) {
			addQueryExpression( i.next() );
		}
	}
	
	/**
	 * Builds a query-by-example with one "=" expression for each field of the document that is not
	 * null, skipping values whose type code is 7. For example, an Order document with Status
	 * "open" and Total null gives a query of type Order with the single expression Status =
	 * "open".
	 */
	public static Query buildQueryFromDocument( Document document ) {		
		Query q = new Query();
		q.setType( document.getType() );
        for ( int i = 0; i < document.size(); i++ ) {
            Value v = document.getValue( i );
            // values of type 7 are not turned into conditions
            if ( !v.isNull() && v.getType() != 7 ) {
                q.add( exp( document.getName( i ), "=", v ) );
            }
        }
        return q;
	}

	/**
	 * Copies state from original into this object. Lists, expressions (through the QueryExpression
	 * copy constructor) and sorting get new instances. The special-property map is new, but its
	 * Value objects are shared, and clientAccess and queryResultModifier are shared by reference.
	 * Display fields, freetextAnd, searchLinkId, aliases, fetchSize, decodeStrings,
	 * includeErrorDocuments and defaultQueryForDatastore are not assigned here, so they keep this
	 * object's current values.
	 */
	protected void cloneFrom( Query original ) {
		name = original.getName();
		accessControl = original.getAccessControl();
        datastore = original.getDatastore();

		// getFreetext hands out only an Iterator, so the terms are pulled into a fresh list rather
		// than copied with a list constructor.
		if ( original.getFreetext() != null ) {
			freetext = new ArrayList<String>();
			CollectionUtils.add( freetext, original.getFreetext() );
		}
		if ( original.getFreetextContextFree() != null ) {
			freetextContextFree = new ArrayList<String>( original.getFreetextContextFree() );
		}
		
		caseSensitive = original.getCaseSensitive();

		if ( original.getDocumentTypes() != null ) {
			documentTypes = new ArrayList<String>( original.getDocumentTypes() );
		}
		if ( original.getDocumentTypesContextFree() != null ) {
			documentTypesContextFree = new ArrayList<String>( original.getDocumentTypesContextFree() );
		}
		// Replaces the expressions instead of merging with them. load depends on this after it
		// parses IDQL, so that the parsed query alone decides the conditions.
		expressions = new ArrayList<QueryExpression>();
		for ( int i = 0; i < original.getExpressions().size(); i++ ) {
			expressions.add( new QueryExpression( original.getExpressions().get( i ) ) );
		}
		if ( original.getSorting() != null ) {
			sorting = new Sorting( original.getSorting() );
		}
		if ( original.getSpecialProperties() != null ) {
			specialProperties = new HashMap<String,Value>();
			specialProperties.putAll( original.getSpecialProperties() );
		}
		distinct = original.getDistinct();
		clientAccess = original.getClientAccess();

		showMarkedDocuments = original.getShowMarkedDocuments();
		showDeletedDocuments = original.getShowDeletedDocuments();
		queryResultModifier = original.getQueryResultModifier();
	}

	/**
	 * Merges another query into this one. It appends free text, types, context-free lists and
	 * copies of the other query's expressions. Its special properties overwrite entries of the
	 * same name. Sorting, distinct, display fields and the flags of the other query are not
	 * merged. Adding a query to itself is refused, because the expression loop reads the size of
	 * the same list it appends to and would never end.
	 */
	public void add( Query query ) {
		if ( this == query ) {
			throw new BsmRuntimeException( Loc.error( "Loop in query creation. Cannot add query to itself: '$0'",
					this ) );
		}

		if ( query.getFreetext() != null ) {
			if ( freetext == null ) {
				freetext = new ArrayList<String>();
			}
			CollectionUtils.add( freetext, query.getFreetext() );
		}
		if ( query.getFreetextContextFree() != null ) {
			if ( freetextContextFree == null ) {
				freetextContextFree = new ArrayList<String>();
			}
			freetextContextFree.addAll( query.getFreetextContextFree() );
		}
		if ( query.getDocumentTypes() != null ) {
			if ( documentTypes == null ) {
				documentTypes = new ArrayList<String>();
			}
			// Appends without checking, so a type present in both queries appears twice. typeMatch
			// and toIdql (which writes "A + A") both accept that.
			documentTypes.addAll( query.getDocumentTypes() );
		}
		if ( query.getDocumentTypesContextFree() != null ) {
			if ( documentTypesContextFree == null ) {
				documentTypesContextFree = new ArrayList<String>();
			}
			documentTypesContextFree.addAll( query.getDocumentTypesContextFree() );
		}
		for ( int i = 0; i < query.getExpressions().size(); i++ ) {
			expressions.add( new QueryExpression( query.getExpressions().get( i ) ) );
		}
		if ( query.getSpecialProperties() != null ) {
			if ( specialProperties == null ) {
				specialProperties = new HashMap<String,Value>();
			}
			specialProperties.putAll( query.getSpecialProperties() );
		}
	}

	@Deprecated
    public void setFreetext( String freetextString ) {
		addFreetext( freetextString );
	}

	@Deprecated
	public void addFreetext( String freetextString ) {
		if ( freetextString == null || freetextString.trim().length() == 0 )
			return;
		if ( freetext == null ) {
			freetext = new ArrayList<String>();
		}
		if ( !freetext.contains( freetextString ) ) {
			freetext.add( freetextString );
		}
	}

	/**
	 * Returns null, not an empty iterator, when no term was ever added. The combining constructor
	 * and cloneFrom check for null before they iterate.
	 */
	public Iterator<String> getFreetext() {
		if ( freetext == null ) {
			return null;
		}
		return freetext.iterator();
	}

	public void setFreetextAnd( boolean freetextAnd ) {
		this.freetextAnd = freetextAnd;
	}

	public boolean getFreetextAnd() {
		return freetextAnd;
	}
	
	/**
	 * The emergency flag overrides the argument, so searchLinkId stays true while that flag is
	 * set.
	 */
	public void setSearchLinkId( boolean searchLinkId ) {
		if ( EmergencyFlags.searchDocumentLinkIdAndCaption ) {
			this.searchLinkId = true;
		}
		else {
			this.searchLinkId = searchLinkId;
		}
	}
	
	public boolean getSearchLinkId() {
		return searchLinkId;
	}

	/**
	 * Replaces the whole type list with a single entry. For example, types [A, B] followed by
	 * setDocumentType("C") leave [C]. load relies on this when Field_Category overrides Category.
	 */
	public void setDocumentType(String documentType) {
        documentTypes = new ArrayList<String>();
		addType( documentType );
	}
	

	/**
	 * Appends and accepts duplicates and null. typeMatch counts a null or blank entry as empty.
	 */
	public void addType( String documentType ) {
		if ( documentTypes == null ) {
			documentTypes = new ArrayList<String>();
		}
		documentTypes.add( documentType );
	}
	
    public void addQueryExpression( QueryExpression queryExpression ) {
        expressions.add( queryExpression );
    }

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Same as getType(): the first type, or null when no type list exists. If the list exists but
	 * is empty, List.get throws IndexOutOfBoundsException.
	 */
	@Override
	public String getDocumentType() {
		return getType( 0 );
	}

	@Override
	public String getType() {
		return getType( 0 );
	}

	/**
	 * Reads the type list by position. The index must be below getTypeCount(), which gives 0 when
	 * there is no list.
	 */
	public String getType( int index ) {
		if ( documentTypes == null ) {
			return null;
		}
		return documentTypes.get( index );
	}

	@Override
	public int getTypeCount() {
		if ( documentTypes == null ) {
			return 0;
		}
		return documentTypes.size();
	}

    public boolean getCaseSensitive() {
		return caseSensitive;
    }

    public void setCaseSensitive( boolean caseSensitive ) {
		this.caseSensitive = caseSensitive;
    }

	/**
	 * Counts only top-level expressions. Nested expressions built with and or or count as one.
	 */
	public int size() {
		return expressions.size();
	}

    public QueryExpression get( int index ) {
        return expressions.get( index );
    }

	/**
	 * Builds an evaluation context from the document's own application and client id, then runs
	 * the full evaluate check.
	 */
	public boolean evaluateDocument( Document document ) {
        return evaluate( document, new EvaluationContext( document.getApplication(), document.getClientId() ) );
    }
    
    /**
     * Checks run in order and stop at the first failure: document type, then client, then each
     * top-level expression with the callback below, then free text.
     */
    public boolean evaluate( DataItem item, EvaluationContext evaluationContext ) {
        if ( !typeMatch( item ) ) {
            return false;
        }
        if ( !clientMatch( item, evaluationContext ) ) {
			return false;
		}
 
        // QueryExpression.evaluate receives this callback, which resolves an expression whose
        // field carries a document-type prefix before its condition is matched.
        QueryExpressionEvaluator evaluator = new QueryExpressionEvaluator() {
            
            @Override
            public boolean evaluate( DataItem item, QueryExpression expression, EvaluationContext evaluationContext ) {
                // If the context knows linked documents of the expression's document type,
                // match them with the expression _without_ the type.
                // Otherwise follow the link from the item to the expression's document type.
                String firstPart = expression.getDocumentType();
                if ( firstPart != null && item instanceof Document ) {
                    // When the context supplies documents for that type, the condition is tested
                    // on each of them, with the type cleared so the bare field name applies. The
                    // first match returns true, and if none match the result is false, whatever
                    // the item holds.
                    Collection<Document> linkedDocuments = evaluationContext.getLinkedDocuments( firstPart );
                    if ( linkedDocuments != null ) {
                        QueryExpression modifiedExpression = new QueryExpression( expression );
                        modifiedExpression.setDocumentType( null );
                        for ( Document document: linkedDocuments ) {
                            if ( modifiedExpression.matchCondition( document, caseSensitive, evaluationContext ) != 0 ) {
                                return true;
                            }
                        }
                        return false;
                    }
                    else {
                        // Otherwise, when the item has a field named like the type, the link is
                        // followed and the condition is tested on the target. A thrown exception
                        // keeps the original item, and a null target fails the condition.
                        if ( item.has( firstPart ) ) {
                            try {
                                item = ( ( Document ) item ).followLink( firstPart, false, false, false );
                            }
                            catch ( Exception e ) {
                                // keep the original item
                            }
                            if ( item == null ) {
                                return false;
                            }
                        }
                    }
                }
                // matchCondition returns an int, and any nonzero value counts as a match.
                return expression.matchCondition( item, caseSensitive, evaluationContext ) != 0;
            }
            
        };
        
        for ( int i = 0; i < expressions.size(); i += 1 ) {
            QueryExpression expression = expressions.get( i );
            if ( !expression.evaluate( item, evaluator, evaluationContext ) ) {
                return false;
            }
        }        
        // In AND mode the check starts as passed and any missing term fails it. In OR mode it
        // starts as failed and any found term passes it. For example, with terms [a, b] on an item
        // containing only "a", AND mode gives false and OR mode gives true.
        boolean freetextPassed = freetextAnd;
        for ( int i = 0; freetext != null && i < freetext.size(); i += 1 ) {
            String freetextString = freetext.get( i );
            if ( freetextAnd ) {
                if ( !DocumentUtils.containsFreetext( item, freetextString, caseSensitive ) ) {
                    freetextPassed = false;
                    break;
                }
            }
            else {
                if ( DocumentUtils.containsFreetext( item, freetextString, caseSensitive ) ) {
                    freetextPassed = true;
                    break;
                }
            }
        }
        // Without terms the check passes in both modes. This override is needed because OR mode
        // starts as false.
        if ( freetext == null || freetext.size() == 0 ) {
            freetextPassed = true;
        }
        return freetextPassed;
	}


    public boolean typeMatch( DataItem item ) {
        return typeMatch( item.getType() );
    }

	/**
	 * Picks a client rule in order. A ClientAccess spanning all clients accepts everything.
	 * Without any ClientAccess, the item's client id must equal the context's client id by
	 * J.equal. Otherwise ClientAccess.hasAccessTo decides for the item's client.
	 */
	public boolean clientMatch(DataItem item, EvaluationContext evaluationContext) {
		if ( clientAccess != null && clientAccess.isAllClients() ) {
			return true;
		}
		String currentClientId = evaluationContext.getClientId();
		String itemClient = item.getClientId();
		if ( clientAccess == null ) {
			return J.equal( currentClientId, itemClient );
		}
		else {
			return clientAccess.hasAccessTo( itemClient );
		}
	}

	/**
	 * Accepts any type when the query has no types, or when every entry is null or blank, so such
	 * entries act as wildcards. Otherwise one entry must equal documentType by StringUtils.equal,
	 * which ignores case unless caseSensitive is set. For example, types ["Order", ""] checked
	 * against "Invoice" give no match and one empty entry out of two, so the result is false.
	 */
	public boolean typeMatch( String documentType ) {
		int typeCount = getTypeCount();
		if ( typeCount > 0 ) {
			boolean match = false;
			int emptyCount = 0;
			for ( int i = 0; i < typeCount; i += 1 ) {
				String currentType = getType( i );
				if ( StringUtils.equal( currentType, documentType, true, true, !caseSensitive ) ) {
					match = true;
					break;
				}
				if ( currentType == null || currentType.trim().length() == 0 ) {
					emptyCount += 1;
				}
			}
			// A match breaks the loop before the count reaches typeCount, so this case applies
			// only when no entry matched and all were empty.
			if ( emptyCount == typeCount ) {
				return true;
			}
			if ( !match ) {
				return false;
			}
			else {
				return true;
			}
		}
		else {
			return true;
		}
	}

	/**
	 * Works in one of two modes. If the document has an Idql value, that text is parsed and copied
	 * in, keeping only the document's Name. Otherwise the query is built from separate fields.
	 * Both modes then read SpecialProperties and DefaultQueryForDatastore.
	 */
	public void load( Document document ) throws ParseException, AccessException, DatastoreException {
		if ( document.hasValue( "Idql" ) && !document.getValue( "Idql" ).isNull() ) {
			Application application = document.getApplication();
			boolean international = false;
			if ( document.hasValue( "International" ) ) {
				international = document.booleanValue( "International" );
			}
			// Parses in localized mode unless the document's International flag is set, then
			// replaces this query's state with the parsed result.
			Query original = QueryManager.parse( document.stringValue( "Idql" ), application, !international  );
			cloneFrom( original );
			name = document.stringValue( "Name" );
		}
		else {
			if ( document.getValue( "Name" ) == null ) {
				// If the document has no Name value, the current date-time string becomes the
				// name.
				name = new DateTime().getDateTimeString();
			}
			else {
				name = document.getValue( "Name" ).stringValue();
			}
			// Both fields are appended as terms, because setFreetext adds rather than replaces.
			if ( document.hasValue( "Freetext" ) ) {
				setFreetext( document.getValue( "Freetext" ).stringValue() );
			}
			if ( document.hasValue( "Field_Freetext" ) ) {
				setFreetext( document.getValue( "Field_Freetext" ).stringValue() );
			}
			// Each field replaces the type list, so Field_Category wins when both are present.
			if ( document.hasValue( "Category" ) ) {
				setDocumentType( document.getValue( "Category" ).stringValue() );
			}
			if ( document.hasValue( "Field_Category" ) ) {
				setDocumentType( document.getValue( "Field_Category" ).stringValue() );
			}
            // Field_CaseSensitive is read second, so it wins over CaseSensitive when both exist.
            if ( document.getValue( "CaseSensitive" ) != null ) {
                this.caseSensitive = document.getValue( "CaseSensitive" ).booleanValue();
            }
            if ( document.getValue( "Field_CaseSensitive" ) != null ) {
                this.caseSensitive = document.getValue( "Field_CaseSensitive" ).booleanValue();
            }
			if ( document.getValue( "UseAccessControl" ) != null ) {
				accessControl = document.getValue( "UseAccessControl" ).booleanValue();
			}
			else {
				accessControl = true;
			}
            // Drops any previous expressions. Each entry of QueryExpressions is a document link
            // that the application resolves into an expression document.
            expressions = new ArrayList<QueryExpression>();
            ValueList collection = null;
            if ( document.getValue( "QueryExpressions" ) != null ) {
                collection = document.getValue( "QueryExpressions" ).collectionValue();
            }
            for ( int i = 0; collection != null && i < collection.size(); i += 1 ) {
                DocumentLink documentLink = collection.get( i ).documentLinkValue();
                Document expressionDocument = document.getApplication().getDocument( documentLink ); 
                QueryExpression expression = new QueryExpression( expressionDocument );
                addQueryExpression( expression );
            }
		}

		// Each line reads "name=value" and is split at the first '='. For example,
		// "MaxResultSize=100" gives MaxResultSize = "100", and "a=b=c" gives a = "b=c". A line
		// without '=' becomes a property with an empty string value.
		if ( document.getValue( "SpecialProperties" ) != null ) {
			ValueList specialProperties = document.collectionValue( "SpecialProperties" );
			for ( int i = 0; i < specialProperties.size(); i += 1 ) {
				String line = specialProperties.get( i ).stringValue();
				String property = line;
				String value = "";
				if ( line.indexOf( "=" ) != -1 ) {
					property = line.substring( 0, line.indexOf( "=" ) );
					value = line.substring( line.indexOf( "=" ) + 1 );
				}
				setSpecialProperty( property, new Value( value ) );				
			}
		}
		
		if ( document.hasValue( "DefaultQueryForDatastore" ) ) {
			setDefaultQueryForDatastore( document.stringValue( "DefaultQueryForDatastore" ) );
		}
	}

    /**
     * See {@link #getDefaultQueryForDatastore()}
     * @param defaultQueryForDatastore
     */
    public void setDefaultQueryForDatastore(String defaultQueryForDatastore) {
        this.defaultQueryForDatastore = defaultQueryForDatastore;
    }

    /**
     * Returns the name of the default query for a datastore, as loaded from the
     * query document's DefaultQueryForDatastore field.
     */
    public String getDefaultQueryForDatastore() {
        return defaultQueryForDatastore;
    }
    
	/**
	 * Stores the given Sorting by reference, so later changes made through sort or ascend also
	 * change the caller's object.
	 */
	public void setSorting( Sorting sorting ) {
		this.sorting = sorting;
	}

    public Sorting getSorting() {
        return sorting;
    }

	/**
	 * Returns the live list, or null when none was set.
	 */
	public List<String> getDisplayFields() {
		return displayFields;
	}

	public void setDisplayFields( List<String> displayFields ) {
		this.displayFields = displayFields;
	}

	/**
	 * Replaces any earlier value under the same name. parseIdqlDocument stores LazyQueryEvaluation
	 * this way whatever value the document holds.
	 */
	@Override
	public void setSpecialProperty( String name, Value property ) {
		specialProperties.put( name, property );
	}

	public Value getSpecialProperty( String name ) {
		return specialProperties.get( name );
	}

	/**
	 * The iterator runs over the live key set, so calling setSpecialProperty while iterating
	 * breaks the iteration.
	 */
	public Iterator<String> getSpecialPropertyNames() {
		return specialProperties.keySet().iterator();
	}

	@Override
	public void setAccessControl(boolean on) {
		accessControl = on;
	}
	
	public boolean getAccessControl() {
		return accessControl;
	}

	/**
	 * The first call stores the current freetext and type lists as the context-free lists, and
	 * later calls copy them back first. After that assignment both fields refer to the same list
	 * object, so the set calls below change the list both fields see. Each "$fieldName" in a term
	 * or type is then replaced with the item's field value. For example, Customer = "Smith" turns
	 * "$Customer orders" into "Smith orders".
	 */
	@Override
	public void setContext( DataItem item ) {
		if ( freetextContextFree != null ) {
			freetext = freetextContextFree;
		}
		else {
			freetextContextFree = freetext;
		}
		if ( documentTypesContextFree != null ) {
			documentTypes = documentTypesContextFree;
		}
		else {
			documentTypesContextFree = documentTypes;
		}

		// With a null item only the list assignment above happens, and the expressions still
		// receive null.
		if ( item != null )
		{
			Iterator<String> i = item.getNames();
			while ( i.hasNext() ) {
				String fieldName = i.next();
				String varname = "$"+fieldName;
				for ( int j = 0; freetext != null && j < freetext.size(); j++ ) {
	    			// A field whose value is null leaves its placeholder unchanged in the text.
	    			Value fieldValue = item.get( fieldName );
	    			if ( fieldValue != null ) {
	    				freetext.set( j, StringUtils.change( varname, fieldValue.stringValue(), freetext.get( j ) ) );
	    			}
				}
				for ( int j = 0; documentTypes != null && j < documentTypes.size(); j++ ) {
	    			Value fieldValue = item.get( fieldName );
	    			if ( fieldValue != null ) {
	    				documentTypes.set( j, StringUtils.change( varname, fieldValue.stringValue(), documentTypes.get( j ) ) );
	    			}
				}
			}
		}

		// Expressions substitute their own placeholders from the same item.
		for ( int i = 0; i < size(); i++ ) {
			get( i ).setContext( item );
		}
	}

	/**
	 * With no application the output is unlocalized IDQL.
	 */
	@Override
	public String toString() {
		return toString( (Application) null );
	}

	/**
	 * Only an Application translator produces localized captions. Any other translator, or null,
	 * gives plain IDQL.
	 */
	@Override
    public String toString( Translator translator ) {
        if ( translator != null && translator instanceof Application ) {
            return toIdql( (Application)translator );
        }
        else {
            return toIdql( (Application) null, false );
        }
    }

    /**
     * A non-null language gives IDQL localized through Captions, and null gives plain IDQL.
     */
    @Override
	public String toString( String language ) {
		if ( language != null ) {
			return toIdql( language );
		}
		else {
			return toIdql( (Application) null, false );
		}
	}

    /**
     * Same as setDocumentType: it replaces the whole type list with one type.
     */
    public void setType( String documentType ) {
        setDocumentType( documentType );
    }
    
    /**
     * Appends the condition field operator operand, with the operator string parsed by
     * Value.comparator.
     */
    public void add( String field, String operator, Value operand ) {
        add( exp( field, operator, operand ) );
    }
    
    /**
     * Appends a comparison between two fields instead of between a field and a constant.
     */
    public void add( String field1, String operator, String field2 ) {
        add( exp( field1, operator, field2 ) );
    }

    public void add( QueryExpression expression ) {
        addQueryExpression(expression);
    }

    /**
     * It is recommended to use
     *     exp(field, Comparator.Type, Value)
     * instead of this.
     */
    public static QueryExpression exp( String field, String operator, Value operand ) {
        return new QueryExpression( field, Value.comparator( operator ), operand );
    }
    
    /**
     * Field-to-field form. The QueryExpression constructor takes the comparator before the two
     * field names.
     */
    public static QueryExpression exp( String field1, String operator, String field2 ) {
        return new QueryExpression( Value.comparator( operator ), field1, field2 );
    }
    
    /**
     * Same condition, inverted when negate is true.
     */
    public static QueryExpression exp( String field, String operator, Value operand, boolean negate ) {
        return new QueryExpression( field, Value.comparator( operator ), operand, negate );
    }
    
    public static QueryExpression exp( String field1, String operator, String field2, boolean negate ) {
        return new QueryExpression( Value.comparator( operator ), field1, field2, negate );
    }

    public void ascend( String fieldName ) {
        sort( fieldName, true );
    }

    public void descend( String fieldName ) {
        sort( fieldName, false );
    }

    /**
     * Creates the Sorting lazily on the first key and adds the key to it. ascend and descend call
     * this with true and false.
     */
    public void sort( String fieldName, boolean ascending ) {
        if ( sorting == null ) {
            sorting = new Sorting();
        }
        sorting.sort( fieldName, ascending );
    }

    /**
     * The document types referenced by expression tokens of type 6,
     * other than the query's own document types.
     */
    protected Iterator<String> getSecondaryDocumentTypes() {
        // Only tokens of type 6 are looked at. For each query type, the token's first and second
        // document types are collected when they differ from that type. With no query types
        // nothing is collected. With types [A, B], a token referring to A is still added, because
        // it differs from B.
        HashSet<String> types = new HashSet<String>();
        for (int e = 0; e < expressions.size(); e++) {
            for (QueryExpressionToken token : get( e ).flatten( false, false ) ) {
                if ( token.type == 6 ) {
                    for ( int i = 0; i < getTypeCount(); i++ ) {
                        String documentType = getType( i );
                        String type = token.queryExpression.getDocumentType();
                        if ( type != null && ( documentType == null || ! type.equals( documentType ) ) ) {
                            types.add( type );
                        }
                        type = token.queryExpression.getDocumentType2();
                        if ( type != null && ( documentType == null || ! type.equals( documentType ) ) ) {
                            types.add( type );
                        }
                    }
                }
            }
        }
        return types.iterator();
    }
    
    /**
     * Joins the expressions with AND, and both must hold.
     */
    public static QueryExpression and( QueryExpression expression1, QueryExpression expression2 ) {
		return new QueryExpression( AND, expression1, expression2 );
    }
    
    /**
     * Always builds a new AND node, even for a one-element array, unlike the Collection overload.
     */
    public static QueryExpression and( QueryExpression[] expressions ) {
    	return new QueryExpression( AND, expressions );
    }
    

    public static QueryExpression and( QueryExpression expression1, QueryExpression expression2, boolean negate ) {
        return new QueryExpression( AND, expression1, expression2, negate );
    }
    
    public static QueryExpression and( QueryExpression expression1, QueryExpression expression2, QueryExpression expression3, boolean negate ) {
        return new QueryExpression( AND, expression1, expression2, expression3, negate );
    }
    
    public static QueryExpression and( QueryExpression expression1, QueryExpression expression2, QueryExpression expression3, QueryExpression expression4, boolean negate ) {
        return new QueryExpression( AND, expression1, expression2, expression3, expression4, negate );
    }
    
    public static QueryExpression and( QueryExpression expression1, QueryExpression expression2, QueryExpression expression3, QueryExpression expression4, QueryExpression expression5, boolean negate ) {
        return new QueryExpression( AND, expression1, expression2, expression3, expression4, expression5, negate );
    }
    
    public static QueryExpression and( QueryExpression expression1, QueryExpression expression2, QueryExpression expression3, QueryExpression expression4, QueryExpression expression5, QueryExpression expression6, boolean negate ) {
        return new QueryExpression( AND, expression1, expression2, expression3, expression4, expression5, expression6, negate );
    }
    
    public static QueryExpression and( QueryExpression expression1, QueryExpression expression2, QueryExpression expression3, QueryExpression expression4, QueryExpression expression5, QueryExpression expression6, QueryExpression expression7, boolean negate ) {
        return new QueryExpression( AND, expression1, expression2, expression3, expression4, expression5, expression6, expression7, negate );
    }
    
    public static QueryExpression and( QueryExpression[] expressions, boolean negate ) {
        return new QueryExpression( AND, expressions, negate );
    }
    
    /**
     * OR of two expressions that is not negated. The false passed at the end is the negate flag.
     */
    public static QueryExpression or( QueryExpression expression1, QueryExpression expression2 ) {
        return new QueryExpression( OR, expression1, expression2, false );
    }
    public static QueryExpression or( QueryExpression expression1, QueryExpression expression2, QueryExpression expression3 ) {
        return new QueryExpression( OR, expression1, expression2, expression3, false );
    }
    
    public static QueryExpression or( QueryExpression expression1, QueryExpression expression2, QueryExpression expression3, QueryExpression expression4 ) {
        return new QueryExpression( OR, expression1, expression2, expression3, expression4, false );
    }
    
    public static QueryExpression or( QueryExpression expression1, QueryExpression expression2, QueryExpression expression3, QueryExpression expression4, QueryExpression expression5 ) {
        return new QueryExpression( OR, expression1, expression2, expression3, expression4, expression5, false );
    }
    
    public static QueryExpression or( QueryExpression expression1, QueryExpression expression2, QueryExpression expression3, QueryExpression expression4, QueryExpression expression5, QueryExpression expression6 ) {
        return new QueryExpression( OR, expression1, expression2, expression3, expression4, expression5, expression6, false );
    }
    
    public static QueryExpression or( QueryExpression expression1, QueryExpression expression2, QueryExpression expression3, QueryExpression expression4, QueryExpression expression5, QueryExpression expression6, QueryExpression expression7 ) {
        return new QueryExpression( OR, expression1, expression2, expression3, expression4, expression5, expression6, expression7, false );
    }
    
    /**
     * A single-element array returns that expression itself, not a wrapper, so later changes to
     * the result change the caller's expression.
     */
    public static QueryExpression or( QueryExpression[] expressions ) {
    	if ( expressions.length == 1 )
    		return expressions[ 0 ];
    	
        return new QueryExpression( OR, expressions );
    }   
    
    /**
     * Collection form with the same single-element shortcut.
     */
    public static QueryExpression or(Collection<QueryExpression> expressions) {
    	if (expressions.size() == 1)
    		return expressions.iterator().next();
    	return new QueryExpression( OR, expressions );
	}
    
    /**
     * A single-element collection returns its only expression unchanged. Otherwise a new AND node
     * is built.
     */
    public static QueryExpression and(Collection<QueryExpression> expressions) {
    	if (expressions.size() == 1)
    		return expressions.iterator().next();
    	return new QueryExpression( AND, expressions );
	}

    public static QueryExpression or( QueryExpression expression1, QueryExpression expression2, boolean negate ) {
        return new QueryExpression( OR, expression1, expression2, negate );
    }
    
    public static QueryExpression or( QueryExpression[] expressions, boolean negate ) {
        return new QueryExpression( OR, expressions, negate );
    }
    
    /**
     * Returns a SingleQuery with access control switched on.
     */
    public static Query create(String documentType) {
    	return create( true, documentType );
    }
    
    public static SingleQuery create(boolean accessControl, String documentType) {
		SingleQuery query = new SingleQuery(documentType);
		query.setAccessControl(accessControl);
		return query;
	}

	public static SingleQuery create(String documentType, boolean accessControl) {
		return create(accessControl, documentType);
	}

	@Deprecated
	public boolean hasUserInputs( Map<String, String> defaults ) {
		return getUserInputs( defaults ).size() > 0;
	}
	
	@Override
	public boolean hasUserInputs2(Map<String, String> defaults) {
		return getUserInputs2(defaults).size() > 0;
	}

	/**
	 * Calls getUserInputs only for what QueryExpression.getUserInputs does with the defaults map,
	 * and discards the returned list.
	 */
	@Override
	public void replaceDefaultParameters( Map<String, String> defaults ) {
		getUserInputs( defaults );
	}

	@Deprecated
    public List<String> getUserInputs( Map<String,String> defaults ) {
        List<String> userInputs = new ArrayList<String>();
        for ( int i = 0; i < size(); i++ ) {
            userInputs.addAll( get( i ).getUserInputs( defaults ) );
        }
        return userInputs;
    }
	
	public List<String> getUserInputs2(Map<String, String> defaults) {
		List<String> userInputs = new ArrayList<String>();
		for (int i = 0; i < size(); i++) {
			userInputs.addAll(get(i).getUserInputs2(defaults));
		}
		return userInputs;
	}
	
	/**
	 * Merges the placeholders of every top-level expression into one fresh QueryPlaceHolders.
	 */
	public QueryPlaceHolders getPlaceHolders() {
		QueryPlaceHolders placeHolders = new QueryPlaceHolders();
		
		for (QueryExpression expression : expressions) {
			placeHolders.add(expression.getPlaceHolders());
		}
		
		return placeHolders;
    }

	/**
	 * Maps the positional inputs to names with QueryUtils.createMapFromParameters, then applies
	 * them without an application.
	 */
	@Override
	public void setUserInputs(List<String> userInputs) {
		setUserInputs(QueryUtils.createMapFromParameters(this, userInputs), null);
		
	}

	/**
	 * Each expression receives this query as well, so it can resolve fields against the query.
	 */
	@Override
	public void setUserInputs(Map<String, String> userInputs, Application application) {
		for (QueryExpression exp : this.getExpressions()) {
			exp.setUserInputs(userInputs, application, this);
		}
	}
  
	/**
	 * Plain IDQL without captions.
	 */
	public String toIdql() {
		return toIdql((Application) null, false);
	}
	
	/**
	 * Localized IDQL when application is not null; the full method turns localization off for a
	 * null application.
	 */
	public String toIdql(Application application) {
		return toIdql( application, true );
	}
	
	/**
	 * Localized with Captions for the given language, leaving out the SHOW clause.
	 */
	public String toIdql(String language) {
		return toIdql(language, true, false);
	}
	
	public String toIdql(Application application, boolean localized) {
		return toIdql( application, localized, false );
	}

	/**
	 * Produces "[datastore.]Type1 + Type2 :", then " DISTINCT" if set, then the expressions joined
	 * by " AND ", then " SORT key , key DESC" and " SHOW field , field". For example, type Order,
	 * no datastore and a descending sort on Customer.Name give "Order :", then the expressions,
	 * then " SORT Customer.Name DESC".
	 */
	public String toIdql(Application application, boolean localized, boolean forceBrackets) {
		// Localization needs an application for its captions and templates, so it is turned off
		// without one.
		if ( application == null ) {
			localized = false;
		}
		String sep = "";

		StringBuffer result = new StringBuffer();

		if ( documentTypes != null && documentTypes.size() > 0 ) {
		    // The datastore prefix is written only when there are types, and only when a datastore
		    // is set.
		    result.append( datastore == null ? "" : datastore + "." );
		}
		for ( int i = 0; documentTypes != null && i < documentTypes.size(); i++ ) {
			if ( localized ) {
				result.append( sep + replaceInLocalized( Loc.name( documentTypes.get( i ) ).toString( application ) ) );
			}
			else {
				result.append( sep + documentTypes.get( i ) );
			}
			sep = " + ";
		}

		result.append( " :" );
		if ( getDistinct() ) {
			result.append( " DISTINCT" );
		}
		
		sep = "";
		for ( int i = 0; i < expressions.size(); i++ ) {
			QueryExpression expression = expressions.get( i );
			result.append( sep
					+ expression.toIdql( this, application, localized, forceBrackets, expressions.size() == 1 ) );
			sep = " AND ";
		}
		sep = " SORT ";
		for ( int i = 0; sorting != null && i < sorting.size(); i++ ) {
			String fieldName = sorting.getFieldName( i );
			String documentType = null;
			// Splits at the first dot into a type and a field. "Customer.Name" gives Customer and
			// Name, and "A.B.C" gives A and B.C.
			if ( fieldName.indexOf( '.' ) != -1 ) {
				documentType = fieldName.substring( 0, fieldName.indexOf( '.' ) );
				fieldName = fieldName.substring( fieldName.indexOf( '.' ) + 1 );
			}

			if ( localized ) {
				// The field is localized before the type, because the template lookup needs the
				// unlocalized type name.
				fieldName = localizeFieldName( application, this, documentType, fieldName );
				documentType = localizeDocumentType( application, documentType );
			}

			result.append( sep );
			sep = " , ";

			if ( documentType != null ) {
				result.append( documentType + "." );
			}
			result.append( fieldName );
			// Ascending keys get no suffix; only descending keys get " DESC".
			if ( !sorting.isAscending( i ) ) {
				result.append( " DESC" );
			}
		}

		sep = " SHOW ";
		for ( String display : J.iterable( displayFields ) ) {
			String fieldName = display;
			String documentType = null;
			if ( fieldName.indexOf( '.' ) != -1 ) {
				documentType = fieldName.substring( 0, fieldName.indexOf( '.' ) );
				fieldName = fieldName.substring( fieldName.indexOf( '.' ) + 1 );
			}
			if ( localized ) {
				fieldName = localizeFieldName( application, this, documentType, fieldName );
				documentType = localizeDocumentType( application, documentType );
			}

			result.append( sep );
			sep = " , ";
			if ( documentType != null ) {
				result.append( documentType + "." );
			}
			result.append( fieldName );
		}

		return result.toString();
	}
	
	/**
	 * Mirrors the Application form but uses Captions and Server for localization, and writes no
	 * SHOW clause.
	 */
	public String toIdql(String language, boolean localized, boolean forceBrackets) {
		if ( language == null ) {
			localized = false;
		}
		String sep = "";

		StringBuffer result = new StringBuffer();

		if ( documentTypes != null && documentTypes.size() > 0 ) {
		    result.append( datastore == null ? "" : datastore + "." );
		}
		for ( int i = 0; documentTypes != null && i < documentTypes.size(); i++ ) {
			if ( localized ) {
				// The type caption is looked up in the "Document" caption group for the language,
				// then escaped.
				result.append( sep + replaceInLocalized( Captions.getInstance().get("Document", documentTypes.get( i ), language ) ) );
			}
			else {
				result.append( sep + documentTypes.get( i ) );
			}
			sep = " + ";
		}

		result.append( " :" );
		if ( getDistinct() ) {
			result.append( " DISTINCT" );
		}
		
		sep = "";
		for ( int i = 0; i < expressions.size(); i++ ) {
			QueryExpression expression = expressions.get( i );
			result.append( sep
					+ expression.toIdql( this, language, localized, forceBrackets, expressions.size() == 1 ) );
			sep = " AND ";
		}
		sep = " SORT ";
		for ( int i = 0; sorting != null && i < sorting.size(); i++ ) {
			String fieldName = sorting.getFieldName( i );
			String documentType = null;
			if ( fieldName.indexOf( '.' ) != -1 ) {
				documentType = fieldName.substring( 0, fieldName.indexOf( '.' ) );
				fieldName = fieldName.substring( fieldName.indexOf( '.' ) + 1 );
			}

			if ( localized ) {
				fieldName = localizeFieldName( language, this, documentType, fieldName );
				documentType = localizeDocumentType( language, documentType );
			}

			result.append( sep );
			sep = " , ";

			if ( documentType != null ) {
				result.append( documentType + "." );
			}
			result.append( fieldName );
			if ( !sorting.isAscending( i ) ) {
				result.append( " DESC" );
			}
		}

		return result.toString();
	}
	
	
	/**
	 * Returns null for a null type. Otherwise the localized name is escaped for IDQL.
	 */
	protected static String localizeDocumentType( Application application, String documentType ) {
		if ( documentType == null ) {
			return null;
		}
		return replaceInLocalized( Loc.name( documentType ).toString( application ) );
	}
	
	protected static String localizeDocumentType( String language, String documentType ) {
		if ( documentType == null ) {
			return null;
		}
		return replaceInLocalized( Captions.getInstance().get( "Document", documentType, language) );
	}

	/**
	 * The template comes from the explicit type, or from the query's only type when there is
	 * exactly one. With a template, the field's caption is used when the field exists. Otherwise,
	 * or without a template, the bare name is localized. The result is always escaped.
	 */
	protected static String localizeFieldName( Application application, Query query, String documentType, String fieldName ) {
		if ( fieldName == null ) {
			return null;
		}
        // A query without its own datastore uses the application's current datastore for the
        // template lookup.
        String datastore = query.getDatastore() == null ? application.getCurrentDatastore().getName() : query.getDatastore();  
		DocumentTemplate template = null;
		if ( documentType != null ) {
			template = application.getTemplate( datastore, documentType );
		}
		else if ( query.getTypeCount() == 1 ) {
			template = application.getTemplate( datastore, query.getType( 0 ) );
		}
		if ( template != null ) {
			DocumentField field = template.getField( fieldName );
			if ( field != null ) {
				return replaceInLocalized( field.getCaption().toString( application ) );
			}
			else {
				return replaceInLocalized( Loc.name( fieldName ).toString( application ) );
			}
		}
		else {
			return replaceInLocalized( Loc.name( fieldName ).toString( application ) );
		}
	}

	
	/**
	 * Same lookup order as the Application form, but it uses the Server singleton and Captions for
	 * the language.
	 */
	protected static String localizeFieldName( String language, Query query, String documentType, String fieldName ) {
		if ( fieldName == null ) {
			return null;
		}
        String datastore = query.getDatastore() == null ? Server.getServer().getCurrentDatastore().getName() : query.getDatastore();  
		DocumentTemplate template = null;
		if ( documentType != null ) {
			template = Server.getServer().getTemplate( datastore, documentType );
		}
		else if ( query.getTypeCount() == 1 ) {
			template = Server.getServer().getTemplate( datastore, query.getType( 0 ) );
		}
		if ( template != null ) {
			DocumentField field = template.getField( fieldName );
			if ( field != null ) {
				return replaceInLocalized( field.getCaption().toString( language ) );
			}
			else {
				return replaceInLocalized( Captions.getInstance().get( "Document", fieldName, language) );
			}
		}
		else {
			return replaceInLocalized( Captions.getInstance().get( "Document", fieldName, language) );
		}
	}
	
	/**
	 * Use only if an application object is available
	 */
	protected static String localizeValue( Application application, Query query, String documentType, String fieldName, String value ) {
		// Returns null when the field or the value is null. The value is formatted through the
		// field's template when a template and field are found, and returned unchanged otherwise.
		if ( fieldName == null || value == null ) {
			return null;
		}
        String datastore = query.getDatastore() == null ? application.getCurrentDatastore().getName() : query.getDatastore();  
		DocumentTemplate template = null;
		if ( documentType != null ) {
			template = application.getTemplate( datastore, documentType );
		}
		else if ( query.getTypeCount() == 1 ) {
			template = application.getTemplate( datastore, query.getType( 0 ) );
		}
		if ( template != null ) {
			DocumentField field = template.getField( fieldName );
			if ( field != null ) {
				return field.formatAndLocalize( application, new Value( value ) );
			}
		}
		
		return value;
	}

	/**
	 * Returns the given name, if no escaping is needed, or an escaped name.
	 */
    public static String escapedName( String name ) {
        // Quotes a name that starts with a digit or contains a quote, space, dot or parenthesis,
        // unless it is already wrapped in quotes, and doubles embedded quotes. For example, "Order
        // Date" becomes 'Order Date', O'Neil becomes 'O''Neil', "2nd" becomes '2nd', and "Name" is
        // unchanged. A null name throws NullPointerException.
        if ( ( !name.startsWith( "'" ) || ! name.endsWith( "'" ) ) && ( name.matches( "\\d+.*" ) || name.contains( "'" ) || name.contains( " " ) || name.contains( "." ) || name.contains( "(" ) || name.contains( ")" ) ) ) {
            name = name.replace( "'", "''" );
            name = "'" + name + "'";
        }
        return name;
    }
    
    public static String unescapedName( String name ) {
        // Reverses escapedName: 'O''Neil' becomes O'Neil, and unquoted names come back unchanged.
        if ( name.startsWith( "'" ) && name.endsWith( "'" ) ) {
            name = name.substring( 1, name.length() - 1 ).replace( "''", "'" );
        }
        return name;
    }

    /**
     * Localized captions may contain spaces or dots, so they are escaped to stay one IDQL token.
     */
    private static String replaceInLocalized( String name ) {
        return escapedName( name );
    }

	/**
	 * Combines current types, context-free types, the types used in expressions and the sort-key
	 * types. It returns a new set, so changing it does not change the query.
	 */
	public Set<String> getAllDocumentTypes() {
		Set<String> result = new HashSet<String>();
		if ( documentTypes != null ) {
			result.addAll( documentTypes );
		}
		if ( documentTypesContextFree != null ) {
			result.addAll( documentTypesContextFree );
		}
		for ( int i = 0; i < size(); i++ ) {
			result.addAll( get( i ).getAllDocumentTypes() );
		}
		if ( sorting != null ) {
			result.addAll( sorting.getAllDocumentTypes() );
		}
		
		return result;
	}

    /**
     * Gathers the user-input fields of every top-level expression, in expression order.
     */
    @Override
    public List<UserParameter> getUserParameters() {
        List<UserParameter> result = new ArrayList<UserParameter>();
        for ( int i = 0; i < size(); i++ ) {
            Iterator<UserParameter> iter = get( i ).getUserInputFields().iterator();
            while ( iter.hasNext() ) {
                result.add( iter.next() );
            }
        }
        return result;
    }
	
	/**
	 * Matches entries exactly with String.equals. The removal and insertion at the same index keep
	 * the position. Expressions and sorting get the same replacement.
	 */
	public void replaceDocumentType( String originalType, String newType ) {
		for ( int i = 0; documentTypes != null && i < documentTypes.size(); i++ ) {
			String documentType = documentTypes.get( i );
			if ( documentType.equals( originalType ) ) {
				documentTypes.remove( i );
				documentTypes.add( i, newType );
			}
		}
		for ( int i = 0; documentTypesContextFree != null && i < documentTypesContextFree.size(); i++ ) {
			String documentType = documentTypesContextFree.get( i );
			if ( documentType.equals( originalType ) ) {
				documentTypesContextFree.remove( i );
				documentTypesContextFree.add( i, newType );
			}
		}
		
		for ( QueryExpression expression : expressions ) {
			expression.replaceDocumentType( originalType, newType );
		}
		
		if ( sorting != null ) {
			sorting.replaceDocumentType( originalType, newType );
		}
	}

	public List<String> getFreetextContextFree() {
    	return freetextContextFree;
    }

	/**
	 * Returns the live list, so changes made through it change the query.
	 */
	public List<String> getDocumentTypes() {
    	return documentTypes;
    }

	public List<String> getDocumentTypesContextFree() {
    	return documentTypesContextFree;
    }

	/**
	 * Returns the live list; add and clearExpressions work on this same list.
	 */
	public List<QueryExpression> getExpressions() {
    	return expressions;
    }
	
	public void clearExpressions() {
		expressions.clear();
	}

	public Map<String, Value> getSpecialProperties() {
    	return specialProperties;
    }

    /**
     * Creates a document finding query object related to the given query document.
     * 
     * @param idqlDocument IDQL query document
     * @return A query object using IDQL as text format. But this Query is not type of IDQL Query, it can constructed by script file.
     * @throws ParseException
     */
	public static DocumentFinder createFromIDQL( Document idqlDocument ) throws ParseException {
	    return createFromIDQL( idqlDocument, null );
    }
	
	public static DocumentFinder createFromIDQL( Document idqlDocument, Boolean localized ) throws ParseException {
        // The Query field serves either as IDQL text or as a path that Fullname resolves. The text
        // is parsed before the file check, so it must parse even when it names an existing script
        // file.
        String idqlCode = idqlDocument.stringValue( "Query" );
        File scriptFile = new File( Fullname.fullname( idqlCode ) );
        
        Query query = parseIdqlDocument( idqlDocument, localized );
        if ( idqlCode != null && scriptFile.exists() ) {
        	DocumentFinder inputQuery = null;
        	// In the script case, a FilterQuery named in the document becomes the script finder's
        	// input, built recursively through createFromIDQL.
        	if ( idqlDocument.hasValue( "FilterQuery" ) ) {
        		String filterQueryName = idqlDocument.stringValue( "FilterQuery" );
        		if ( filterQueryName != null ) {
        			Application application = idqlDocument.getApplication();
        			Document idql = QueryManager.getIdqlQueryDocument( application, filterQueryName );
    				if ( idql != null ) {
    					inputQuery = createFromIDQL( idql );
    				}
        		}
        	}
        	DocumentFinder result = new ScriptBasedDocumentFinder( scriptFile, inputQuery );
        	// Results from a script are always combined with distinct set to true.
        	result = getMultipleQueries( result, idqlDocument, true );
            return result;
        } else {
            // An IDQL query is first wrapped with its filter query, if any, and then combined with
            // the named queries using the query's own distinct flag.
            DocumentFinder result = getFilterQuery( query, idqlDocument );
            result = getMultipleQueries( result, idqlDocument, query.getDistinct() );
            return result;
        }
    }

	public static Query parseIdqlDocument(Document idqlDocument) throws ParseException {
		return parseIdqlDocument(idqlDocument, null);
	}

    /**
     * Creates query object related to the given query document.
     * 
     * @param idqlDocument IDQL query document
     * @param localized if not null, overrides the document's International setting
     * @return a query object using IDQL as text format.
     * @throws ParseException
     */
	public static Query parseIdqlDocument(Document idqlDocument, Boolean localized) throws ParseException {
		Application application = idqlDocument.getApplication();
		String idqlCode = idqlDocument.stringValue( "Query" );
		QueryParser parser = new QueryParser(new StringReader(idqlCode + "\n"));
        // An explicit localized argument overrides the document. For example, localized TRUE sets
        // international to false and turns localized parsing on. With localized null and
        // International true, localized parsing is off.
        boolean international = idqlDocument.hasValue( "International" ) &&  idqlDocument.booleanValue( "International" );
        if (localized != null) {
            international = ! localized;
        }
        parser.setLocalizedMode( ! international );
        Query query = parser.one_line( application );
        query.setName( idqlDocument.stringValue( "Name" ) );
        // Copies the document's LazyQueryEvaluation value as it is, whatever that value is.
        query.setSpecialProperty( "LazyQueryEvaluation", idqlDocument.getValue( "LazyQueryEvaluation" ) );

        if (idqlDocument.hasValue("ShowMarkedDocuments")) {
        	query.setShowMarkedDocuments(idqlDocument.booleanValue("ShowMarkedDocuments"));
        }
        if (idqlDocument.hasValue("ShowDeletedDocuments")) {
        	query.setShowDeletedDocuments(idqlDocument.booleanValue("ShowDeletedDocuments"));
        }
        if (idqlDocument.hasValue("UseAccessControl")) {
        	query.setAccessControl(idqlDocument.booleanValue("UseAccessControl"));
        }
        
		// A non-empty ClientAccess mask is combined with the application's client id. An empty
		// mask leaves client access unset, so client matching stays exact.
		if (idqlDocument.hasValue("ClientAccess")) {
			String accessMask = idqlDocument.stringValue("ClientAccess");
			if (J.notEmpty(accessMask)) {
				query.setClientAccess(new SimpleClientAccess(application.getClientId(), accessMask));
			}
		}
        
        if ( idqlDocument.hasValue("LimitResult" ) ) {
        	Value limit = idqlDocument.getValue("LimitResult");
        	// Only a positive LimitResult becomes the MaxResultSize property; zero or a negative
        	// value leaves it unset.
        	if ( J.notNull(limit) && limit.intValue() > 0 ) {
        		query.setSpecialProperty("MaxResultSize", limit);
        	}
        }

        return query;
    }

    /**
     * Provides an extension to the given query that takes into consideration the <em>Filter-Query</em> option,
     * such that if present and a valid id is provided, the two queries are combined.
     * 
     * @param first The query based on the <em>Query</em> field of <em>idqlDocument</em>, not <code>null</code>.
     * @param idqlDocument The idql definition document, not <code>null</code>.
     * @return The initial query or the union queries of the original query and the <em>Filter-Query</em> query.
     * @throws ParseException If the construction of the combined query fails.
     */
    private static DocumentFinder getFilterQuery( Query first, Document idqlDocument ) throws ParseException {
        Application application = idqlDocument.getApplication();
        String filterParameter = null;
        String filterQueryName = null;
        DocumentFinder filterQuery = null;
        // Both FilterParameter and FilterQuery must be present. The named query is loaded and
        // built recursively. If it cannot be found, the plain query is returned unchanged.
        if ( idqlDocument.hasValue( "FilterParameter" ) && idqlDocument.hasValue( "FilterQuery" ) ) {
            filterParameter = idqlDocument.stringValue( "FilterParameter" );
            filterQueryName = idqlDocument.stringValue( "FilterQuery" );
        }
        if ( filterParameter != null && filterQueryName != null ) {
			Document idql = QueryManager.getIdqlQueryDocument( application, filterQueryName );
			if ( idql != null ) {
				filterQuery = createFromIDQL( idql );
			}
        }
        if ( filterParameter != null && filterQuery != null ) {
            FilterQuery query = new FilterQuery( first );
            query.setFilter( filterParameter, filterQuery );
            return query;
        } else {
            return first;
        }

    }

    /**
     * Provides an extension to the given query that takes into consideration the <em>Multiple-Queries</em> option,
     * such that the queries found by the listed names are combined with the given one.
     * 
     * @param first The query based on the <em>Query</em> field of <em>idqlDocument</em>, not <code>null</code>.
     * @param idqlDocument The idql definition document, not <code>null</code>.
     * @param distinct <code>true</code> if the result set should list each document only once.
     * @return The initial query or the union queries of the original query and the <em>Multiple-Queries</em> queries.
     * @throws ParseException If the construction of the combined query fails.
     */
    private static DocumentFinder getMultipleQueries( DocumentFinder first, Document idqlDocument, boolean distinct ) throws ParseException {
        MultipleQueries queries = new MultipleQueries();
        queries.setDistinct( distinct );
        queries.addQuery( first );
        Application application = idqlDocument.getApplication();
        ValueList multipleQueries = null;
        if ( idqlDocument.hasValue( "MultipleQueries" ) ) {
            multipleQueries = idqlDocument.collectionValue( "MultipleQueries" );
        }
        // Each listed name is resolved through QueryManager, and names without an IDQL document
        // are skipped.
        if ( multipleQueries != null && multipleQueries.size() > 0 ) {
            Iterator<Value> it = multipleQueries.iterator();
            while ( it.hasNext() ) {
                Value query = it.next();

				Document idql = QueryManager.getIdqlQueryDocument( application, query.stringValue() );
				if ( idql != null ) {
					queries.addQuery( createFromIDQL( idql ) );
				}
            }
        }
        // The wrapper is returned only when at least one extra query was added; otherwise the
        // original finder comes back.
        if ( queries.size() > 1 ) {
            return queries;
        } else {
            return first;
        }
    }
    
    /**
     * Null means the application's current datastore is used, as getDatastoreName and the
     * localization helpers show.
     */
    private String datastore;
    
    @Override
	public String getDatastore() {
        return datastore;
    }
    
    /**
     * Falls back in order: the query's own datastore, then the application's current datastore
     * name, then the name of the default datastore. It returns null without an application.
     */
    public String getDatastoreName( Application application ) {
        if ( application == null ) {
            return null;
        }
        String result = this.datastore;
        if ( result == null ) {
            result = application.getCurrentDatastoreName();
        }
        if ( result == null ) {
            Datastore datastore = application.getDefaultDatastore();
            if ( datastore != null ) {
                result = datastore.getName();
            }
        }
        return result;
    }
    
    public Datastore getDatastore( Application application ) {
        if ( application == null ) {
            return null;
        }
        String name = getDatastoreName( application );
        // An unknown name falls back to the application's default datastore.
        Datastore result = application.getDatastore( name );
        if ( result == null ) {
            result = application.getDefaultDatastore();
        }
        return result;
    }

    @Override
	public void setDatastore( String datastore ) {
        this.datastore = datastore;
    }
	
    @Override
	public void setName( String name ) {
    	this.name = name;
    }

	/**
	 * Null makes clientMatch require the item's client to equal the context's client.
	 */
	private ClientAccess clientAccess;

	@Override
	public ClientAccess getClientAccess() {
		return clientAccess;
	}

	@Override
	public void setClientAccess(ClientAccess clientAccess) {
		this.clientAccess = clientAccess;
	}
	

	/**
	 * Restricts matching to a single client through SimpleClientAccess.
	 */
	public void setClientId(String clientId) {
		setClientAccess(new SimpleClientAccess(clientId));
	}
	
	/**
	 * Exact, case-sensitive membership test. Unlike typeMatch, blank entries are not wildcards,
	 * and a query without types contains nothing.
	 */
	public boolean includesType(String documentType) {
		// documentType == null is legal for included types check
		if (documentTypes != null) {
			return documentTypes.contains(documentType);
		} else {
			return false;
		}
	}

    public static QueryExpression exp( String field, Comparator.Type operator, Value operand) {
        return new QueryExpression( field, operator, operand );
    }

    public static QueryExpression exp( String field1, Comparator.Type operator, String field2 ) {
        return new QueryExpression( operator, field1, field2 );
    }
    
    private boolean distinct = false;
    
	public boolean getDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	/**
	 * Checks only the expressions; "$field" placeholders in free text or types do not count here.
	 */
	public boolean isContextSensitive() {
		for (QueryExpression expression : getExpressions()) {
			if (expression.isContextSensitive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the live type list, or an immutable empty list when there is none.
	 */
	@Override
	public Collection<String> getTypes() {
		if (documentTypes == null) {
			return Collections.emptyList();
		} else {
			return documentTypes;
		}
	}

	/**
	 * Applies the application's default query inputs through replaceDefaultParameters.
	 */
	public void setApplicationVariables(Application application) {
		replaceDefaultParameters(application.createQueryDefaultInputs());
	}

	public static QueryExpression not(QueryExpression expression) {
		return negate(expression);
	}

	public static QueryExpression negate(QueryExpression expression) {
		return expression.negate();
	}
	
	public static QueryExpression isNot(Document document) {
		// Builds NOT(key1 = v1 AND key2 = v2 ...) from the document's key fields, which matches
		// any document that differs in at least one key. For example, keys Id = 5 and Region =
		// "EU" give not(Id = 5 AND Region = "EU").
		List<Integer> keyIndexes = document.getKeyIndexes();
		QueryExpression[] expressions = new QueryExpression[keyIndexes.size()];
		int i = 0;
		for (Integer index : keyIndexes) {
			expressions[i] = exp(document.getName(index.intValue()), "=", document.getValue(index.intValue()));
			i++;
		}
		return not(and(expressions));
	}

	/**
	 * Delegates execution to the application, which returns the result collection.
	 */
	@Override
	public CollectionDocument perform(Application application) {
		return application.perform(this);
	}
	
	public Document findFirst( Application application ) {
        // Returns null when no datastore can be found or when the datastore delivers no document.
        Datastore datastore = getDatastore( application );
        Document result = null;
        if ( datastore != null ) {
            FirstIterator iterator = new FirstIterator();
            datastore.query(this, iterator);
            result = iterator.first;
        }
        return result;
	}
	
	/**
	 * Stores the document it receives and answers false to the datastore's iteration.
	 */
	private final static class FirstIterator implements QueryIterator {
	    
	    private Document first;

        @Override
        public boolean iterate(Document document, boolean useAccessControl) {
            first = document;
            return false;
        }
	    
	}
	
	@Override
	public DocumentFinder cloneQuery() {
		// The copy constructor always builds a plain Query, so a subclass's own fields and type
		// are not carried over.
		return new Query( this );
	}
	
	/**
	 * Writes the types, a colon and DISTINCT if set, then one line per expression labelled with
	 * its 1-based index and indented by two spaces. getDocumentTypes must not be null here,
	 * because the loop iterates it directly.
	 */
	public String toTree() {
		StringBuffer tree = new StringBuffer();
		
		String sep = "";
		for ( String documentType: getDocumentTypes() ) {
			tree.append( sep );
			tree.append( documentType );
			sep = ", ";
		}
		tree.append( ":" );
		
		if ( getDistinct() ) {
			tree.append( " DISTINCT" );
		}

		int index = 1;
		for ( QueryExpression expression: expressions ) {
			tree.append( "\n" );
			tree.append( expression.toTree( "  ", index + ":" ) );
			index ++;
		}
		
		return tree.toString();
	}
	
	/**
	 * Has nothing to reload. getUniqueId returns null, and compareTo treats every hook as equal.
	 */
	@Override
	public void reload() {
		// Nothing to do
	}

	@Override
	public String getUniqueId() {
		return null;
	}

	@Override
	public int compareTo( ReloadHook o ) {
		return 0;
	}
	
	/**
	 * Defaults to true and is not copied by cloneFrom.
	 */
	private boolean includeErrorDocuments = true;

	public boolean getIncludeErrorDocuments() {
		return includeErrorDocuments;
	}

	public void setIncludeErrorDocuments( boolean includeErrorDocuments ) {
		this.includeErrorDocuments = includeErrorDocuments;
	}
	
	public static Document createErrorDocument( Application application, String message, String text ) {
		// The global Error template in the "Temp" group is created on first use from a prototype
		// document with Message and Text fields, and registered globally for later calls.
		DocumentTemplate template = Templates.getGlobalTemplate( "Temp" , "Error" );
		if ( template == null ) {
			Document document = new Document( application );
			document.setType( "Error" );
			document.setProperty( "Icon", "error" );
			document.addValue( "Message", new Value( (byte) 0 ) );
			document.setProperty( "Message", "Descriptive", true );
			document.setProperty( "Message", "TextColumns", 100 );
			document.setProperty( "Message", "Size", 1000 );
			document.addValue( "Text", new Value( (byte) 0 ) );
			document.setProperty( "Text", "TextColumns", 200 );
			document.setProperty( "Text", "Size", 10000 );

			template = new DocumentBasedTemplate( document, "Temp", false );
			Templates.addGlobalTemplate( "Temp" , template );
		}
		// If no datastore named Temp is registered, the TempDatastore component is requested from
		// the application before the error document is created in Temp.
		if (application.getDatastore("Temp") == null) {
			application.getComponentOfType(TempDatastore.class);
		}
		Document document = template.createNew( application, application.getDatastore("Temp"));
		document.setValue( "Message", message );
		document.setValue( "Text", text );
		// The new error document is marked Saved.
		document.setChangeState( ChangeState.Saved );
		return document;
	}

	/**
	 * Maps the alias to the template name; a second call with the same alias replaces the earlier
	 * mapping.
	 */
	public void addAlias(String templateName, String alias) {
		this.aliases.put(alias, templateName);
	}
	
	/**
	 * Returns the input unchanged when no alias is registered for it.
	 */
	public String resolveAlias(String documentType) {
		String resolved = aliases.get(documentType);
		return resolved != null ? resolved : documentType;
	}

    /**
     * Clears both lists, so a later setContext cannot copy terms back from the context-free list.
     */
    public void clearFreetext() {
        freetext = null;
        freetextContextFree = null;
    }

	@Override
	public LocalizeableObject capital() {
		return Loc.capital(this);
	}

	@Override
	public LocalizeableObject uncapital() {
		return Loc.uncapital(this);
	}
	
	/**
	 * The default comes from the emergency flag queryDefaultShowMarkedDocuments. parseIdqlDocument
	 * overrides it when the document has a ShowMarkedDocuments value.
	 */
	private boolean showMarkedDocuments = EmergencyFlags.queryDefaultShowMarkedDocuments;
	public boolean getShowMarkedDocuments() {
		return showMarkedDocuments;
	}
	public void setShowMarkedDocuments(boolean showMarkedDocuments) {
		this.showMarkedDocuments = showMarkedDocuments;
	}
	
	private boolean showDeletedDocuments = false;

    /**
     * Passed through to the datastore as set, and shared by reference between copies made by
     * cloneFrom.
     */
    private QueryResultModifier queryResultModifier;

	public boolean getShowDeletedDocuments() {
		return showDeletedDocuments;
	}
	public void setShowDeletedDocuments(boolean showDeletedDocuments) {
		this.showDeletedDocuments = showDeletedDocuments;
	}

	@Override
    public QueryResultModifier getQueryResultModifier() {
	    return queryResultModifier;
    }

	@Override
    public void setQueryResultModifier(QueryResultModifier queryResultModifier) {
	    this.queryResultModifier = queryResultModifier;
    }

	/**
	 * Returns the fetch size (default: 0).
	 */
	public int getFetchSize() {
		return fetchSize;
	}

	/**
	 * Sets the fetch size (default: 0).
	 */
	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}
	
	/**
	 * Defaults to true and is not copied by cloneFrom.
	 */
	public boolean getDecodeStrings() {
		return this.decodeStrings;
	}
	
	public void setDecodeStrings( boolean decodeStrings ) {
		this.decodeStrings = decodeStrings;
	}
}
