/*
 * Serves compound documents by reading and writing their base documents. Each operation first asks
 * the CompoundSpecFactory for the spec of the document type. Reads use findBaseDocuments, which
 * queries the base type for documents whose link field equals the compound key, and then build,
 * which assembles one compound from those bases and fills its calculated fields through calculate.
 * A query is split in two: beforeQuery swaps in a bare query on the base type, and afterQuery
 * groups the base results by link value, builds the compounds and filters them with the original
 * query. Writes go to the base documents: update copies fields to them, delete removes them, and
 * insert stores nothing.
 */
package com.cyteto.v20.datastore.views;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The legacy data view service: compound documents (such as a Process built from its Jobs) are
 * read from their base documents, and changes to them are written to the base documents. Which
 * types are compound is told by the CompoundSpecFactory. The service is used only while it is
 * globally active (system property bsm.legacyDataViewService, or set by the application).
 */
public class DataViewServiceImpl implements DataViewService, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * JVM-wide switch; datastores accept a data view service only while it is true.
	 */
	public static boolean activeGlobally =
		Value.toBoolean( System.getProperty( "bsm.legacyDataViewService", "false" ) );

	/**
	 * Transient, so default deserialization leaves it null, yet afterQuery, build and
	 * findBaseDocuments all call it.
	 */
	private transient Application application;

	/**
	 * Supplies every spec, and its datastore name also decides which datastore findBaseDocuments
	 * queries.
	 */
	private CompoundSpecFactory compoundSpecFactory;


	public DataViewServiceImpl( Application application, CompoundSpecFactory compoundSpecFactory ) {
		this.application = application;
		this.compoundSpecFactory = compoundSpecFactory;
	}


	public static boolean isGloballyActive() {
		return activeGlobally;
	}


	/**
	 * Without a data view service the view fields are stored like any other field, so a field
	 * counts as persistent when it is calculated by a data view.
	 */
	public static boolean isPersistentWithoutDataViewService( DocumentField field ) {
		// Any non-empty DataViewFunction counts, whatever its value, so this is true even for a
		// function name that calculate does not know.
		Value function = field.getProperty( "DataViewFunction" );
		return function != null && ! function.isNull();
	}


	@Override
	public CompoundSpecFactory.CompoundSpec getCompoundSpec( String documentType ) {
		// Each call builds a new spec from the template, which is why methods that need the spec
		// more than once keep it in a local variable.
		return compoundSpecFactory.getSpec( documentType );
	}


	@Override
	public boolean handles( Document document ) {
		// A null document is not handled.
		return document != null && getCompoundSpec( document.getType() ) != null;
	}


	@Override
	public boolean handles( DocumentLink documentLink ) {
		return documentLink != null && getCompoundSpec( documentLink.getDocumentType() ) != null;
	}


	@Override
	public boolean hasCalculatedFields( Document document ) {
		// Unlike handles, this dereferences the document, so null must not be passed.
		CompoundSpecFactory.CompoundSpec spec = getCompoundSpec( document.getType() );
		return spec != null && ! spec.getCalculatedFields().isEmpty();
	}


	@Override
	public boolean calculateViewFields( Document document ) {
		CompoundSpecFactory.CompoundSpec spec = getCompoundSpec( document.getType() );
		// Base documents are found by the compound key, so without a key field nothing can be
		// calculated and the fields are left as they are.
		if ( spec == null || spec.getCalculatedFields().isEmpty() || spec.getKeyField() == null ) {
			return false;
		}
		calculate( spec, document, findBaseDocuments( spec, document.getValue( spec.getKeyField() ) ) );
		return true;
	}


	@Override
	public void clearViewFields( Document document ) {
		CompoundSpecFactory.CompoundSpec spec = getCompoundSpec( document.getType() );
		if ( spec == null ) {
			return;
		}
		for ( String name : spec.getCalculatedFields().keySet() ) {
			if ( document.hasValue( name ) ) {
				// Replaces the value with an empty value of the same type; calculated fields the
				// document lacks are skipped.
				document.setValue( name, new Value( document.getValue( name ).getType() ) );
			}
		}
	}


	@Override
	public Query beforeQuery( Query query ) {
		CompoundSpecFactory.CompoundSpec spec = getCompoundSpec( query.getType() );
		if ( spec == null ) {
			return query;
		}
		// The conditions are on compound fields; they are evaluated in afterQuery.
		Query base = Query.create( query.getAccessControl(), spec.getBaseType() );
		// Carries the datastore and client access over so the base query runs against the same
		// store and clients; the conditions and sorting are not copied.
		base.setDatastore( query.getDatastore() );
		base.setClientAccess( query.getClientAccess() );
		return base;
	}


	@Override
	public CollectionDocument afterQuery( Query query, CollectionDocument result ) {
		CompoundSpecFactory.CompoundSpec spec = getCompoundSpec( query.getType() );
		if ( spec == null || result == null ) {
			return result;
		}
		// LinkedHashMap keeps the compounds in the order in which their first base document
		// appears in the result.
		Map<String, CollectionDocument> groups = new LinkedHashMap<String, CollectionDocument>();
		for ( Document base : result ) {
			// A base document without a link value belongs to no compound and is dropped.
			if ( ! base.hasValue( spec.getLinkField() ) || base.getValue( spec.getLinkField() ).isNull() ) {
				continue;
			}
			// Groups by the string form of the link value; build converts this string back to the
			// key field's type.
			String key = base.getValue( spec.getLinkField() ).stringValue();
			CollectionDocument group = groups.get( key );
			if ( group == null ) {
				group = new CollectionDocument( application );
				groups.put( key, group );
			}
			group.addDocument( base );
		}
		CollectionDocument compounds = new CollectionDocument( application );
		for ( Map.Entry<String, CollectionDocument> group : groups.entrySet() ) {
			Document compound = build( spec, new Value( group.getKey() ), group.getValue() );
			// Conditions of the original query are checked only here, on the built compound, so
			// they can also test calculated fields such as a Sum.
			if ( compound != null && query.evaluateDocument( compound ) ) {
				compounds.addDocument( compound );
			}
		}
		return compounds;
	}


	@Override
	public void load( Document document ) throws DataNotFoundException {
		// The spec is dereferenced, so the document's type must be handled; callers check handles
		// first.
		CompoundSpecFactory.CompoundSpec spec = getCompoundSpec( document.getType() );
		Value key = spec.getKeyField() == null ? null : document.getValue( spec.getKeyField() );
		// A missing key field or a key with no base documents gives a null compound, which is
		// reported as not found.
		Document compound = key == null ? null : build( spec, key, findBaseDocuments( spec, key ) );
		if ( compound == null ) {
			throw new DataNotFoundException( document );
		}
		document.cloneFrom( compound, true, false, false );
		// The compound is freshly built from stored bases, so the loaded document is marked as
		// saved.
		document.setChangeState( ChangeState.Saved );
	}


	@Override
	public LoadedDocument load( DocumentLink documentLink ) throws DataNotFoundException {
		CompoundSpecFactory.CompoundSpec spec = getCompoundSpec( documentLink.getDocumentType() );
		// Only the first key of the link is used as the compound key.
		Value key = documentLink.getKeyCount() == 0 ? null : new Value( documentLink.getKey( 0 ) );
		Document compound = key == null ? null : build( spec, key, findBaseDocuments( spec, key ) );
		if ( compound == null ) {
			throw new DataNotFoundException( documentLink );
		}
		return new LoadedDocument( compound );
	}


	/**
	 * A compound document exists through its base documents only; a new one has none yet, so
	 * nothing is stored.
	 */
	@Override
	public void insert( Document document ) throws DatastoreException {
		document.setChangeState( ChangeState.Saved );
	}


	/**
	 * Copies the changed fields that the base type has, except calculated fields and the key, to
	 * every base document. Without changed fields all such fields are copied.
	 */
	@Override
	public void update( Document document, Set<String> changedFields ) throws DatastoreException {
		CompoundSpecFactory.CompoundSpec spec = getCompoundSpec( document.getType() );
		// Without a key field nothing is written and the change state is left unchanged.
		if ( spec.getKeyField() == null ) {
			return;
		}
		for ( Document base : findBaseDocuments( spec, document.getValue( spec.getKeyField() ) ) ) {
			boolean changed = false;
			for ( int i = 0; i < document.size(); i++ ) {
				String name = document.getName( i );
				// The link field is never copied, so an update cannot move a base document to
				// another compound.
				if ( name.equals( spec.getKeyField() ) || spec.getCalculatedFields().containsKey( name )
					|| name.equals( spec.getLinkField() ) || ! base.hasValue( name )
					|| ( changedFields != null && ! changedFields.contains( name ) ) ) {
					continue;
				}
				// Only differing values are set, so a base document whose values all match is not
				// saved.
				if ( base.getValue( name ).compareTo( document.getValue( i ) ) != 0 ) {
					base.setValue( name, new Value( document.getValue( i ) ) );
					changed = true;
				}
			}
			if ( changed ) {
				save( base );
			}
		}
		document.setChangeState( ChangeState.Saved );
	}


	/**
	 * Deleting a compound document deletes its base documents.
	 */
	@Override
	public void delete( Document document ) throws DatastoreException {
		CompoundSpecFactory.CompoundSpec spec = getCompoundSpec( document.getType() );
		if ( spec.getKeyField() == null ) {
			return;
		}
		// The first failure stops the loop; base documents deleted before it stay deleted.
		for ( Document base : findBaseDocuments( spec, document.getValue( spec.getKeyField() ) ) ) {
			try {
				base.delete( null );
			}
			catch ( AccessException | ApplicationException ex ) {
				throw new DatastoreException( ex );
			}
		}
	}


	private void save( Document base ) throws DatastoreException {
		try {
			base.save( true );
		}
		catch ( ApplicationException ex ) {
			throw new DatastoreException( ex );
		}
	}


	private CollectionDocument findBaseDocuments( CompoundSpecFactory.CompoundSpec spec, Value key ) {
		Query query = Query.create( false, spec.getBaseType() );
		query.add( Query.exp( spec.getLinkField(), "=", key ) );
		// Without a factory datastore name the query keeps its default datastore.
		if ( compoundSpecFactory.getDatastoreName() != null ) {
			query.setDatastore( compoundSpecFactory.getDatastoreName() );
		}
		return application.perform( query );
	}


	/**
	 * The compound document of a key: null without base documents. Fields that are neither key nor
	 * calculated take the value of the first base document.
	 */
	private Document build( CompoundSpecFactory.CompoundSpec spec, Value key, CollectionDocument bases ) {
		// Returning null here makes both load methods throw DataNotFoundException.
		if ( bases == null || bases.getDocumentCount() == 0 || spec.getKeyField() == null ) {
			return null;
		}
		DocumentTemplate template = application.getTemplate( spec.getDocumentType() );
		if ( template == null ) {
			return null;
		}
		Document compound = new Document( template, application, null, false, true );
		compound.setNotifyOn( false );
		Value typedKey = new Value( key );
		// Converts the key to the key field's type, for example the string "42" from afterQuery
		// into a numeric key.
		typedKey.convertTo( compound.getValue( spec.getKeyField() ).getType() );
		compound.setValue( spec.getKeyField(), typedKey );
		// Plain fields come from whichever base document the query returned first.
		Document first = bases.getDocument( 0 );
		for ( int i = 0; i < compound.size(); i++ ) {
			String name = compound.getName( i );
			if ( ! name.equals( spec.getKeyField() ) && ! spec.getCalculatedFields().containsKey( name )
				&& first.hasValue( name ) ) {
				compound.setValue( name, new Value( first.getValue( name ) ) );
			}
		}
		calculate( spec, compound, bases );
		compound.setNotifyOn( true );
		compound.setChangeState( ChangeState.Saved );
		// Marks the built compound as saved and unchanged, so it looks like a freshly loaded
		// document.
		compound.setUnchanged();
		return compound;
	}


	/**
	 * Min, Max and Sum skip empty values; Count counts the base documents.
	 */
	private void calculate( CompoundSpecFactory.CompoundSpec spec, Document compound, CollectionDocument bases ) {
		for ( Map.Entry<String, String[]> field : spec.getCalculatedFields().entrySet() ) {
			// A calculated field that the compound's template lacks is skipped.
			if ( ! compound.hasValue( field.getKey() ) ) {
				continue;
			}
			String function = field.getValue()[0];
			String source = field.getValue()[1];
			byte type = compound.getValue( field.getKey() ).getType();
			Value result = null;
			// Count includes base documents whose source field is empty.
			if ( "Count".equalsIgnoreCase( function ) ) {
				result = new Value( (long) bases.getDocumentCount() );
			}
			else {
				double sum = 0;
				boolean any = false;
				for ( Document base : bases ) {
					if ( ! base.hasValue( source ) || base.getValue( source ).isNull() ) {
						continue;
					}
					Value value = base.getValue( source );
					if ( "Sum".equalsIgnoreCase( function ) ) {
						// Values are summed as doubles: 2.5 and 3 give 5.5, which convertTo then
						// turns into the field's type.
						sum += value.doubleValue();
						any = true;
					}
					else if ( result == null
						|| ( "Min".equalsIgnoreCase( function ) && value.compareTo( result ) < 0 )
						|| ( "Max".equalsIgnoreCase( function ) && value.compareTo( result ) > 0 ) ) {
						result = value;
					}
				}
				if ( any ) {
					result = new Value( sum );
				}
			}
			// With no non-empty source values the field becomes empty, so a Sum over only empty
			// values is empty rather than 0.
			if ( result == null ) {
				result = new Value( type );
			}
			else {
				// Converts a copy, because result can still be the base document's own Value
				// object.
				result = new Value( result );
				result.convertTo( type );
			}
			compound.setValue( field.getKey(), result );
		}
	}


}
