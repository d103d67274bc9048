/*
 * Resolves condition names to Condition objects per client, caches them, and answers true/false
 * questions about a named condition for a document. get branches on the name's shape: comma lists
 * become AND compounds built by recursive get calls; names starting with pico:, creatable:,
 * bshclass: or acl: build a condition directly; any other name goes to the registered providers in
 * the order they were added. Results sit in three maps that reload empties together. reload runs
 * when a ConditionConfig document in a datastore matching "Conditions" is created, changed or
 * deleted, reported through the listener registered in the constructor.
 */
package com.cyteto.v20.condition;

import com.cyteto.v20.access.acl.util.AclUtils;
import com.cyteto.v20.access.constants.AccessLevel;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.common.constants.BinaryBooleanOperator;
import com.cyteto.v20.condition.base.ConditionAdapter;
import com.cyteto.v20.condition.base.SimpleContext;
import com.cyteto.v20.condition.condition.AclCondition;
import com.cyteto.v20.condition.condition.CompoundCondition;
import com.cyteto.v20.condition.condition.CreatableDocumentTypeCondition;
import com.cyteto.v20.condition.condition.ScriptedCondition;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.event.DatastoreListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.multiclient.ClientManagerConfig;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;
import com.cyteto.v20.util.tree.impl.PathString;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.picocontainer.Startable;

public class ConditionManager implements DatastoreListener,
		ServerComponent, Startable {

	/**
	 * Cache of every name resolved by get, keyed by the clientId and name the caller passed in.
	 */
	private StrictMap<ConditionKey, Condition> conditions;
	/**
	 * Asked in add order for names no prefix rule handles; the first non-null answer wins.
	 */
	private List<ConditionProvider> providers;
	/**
	 * Compound conditions keyed by the normalized, sorted name; a null value marks a list whose
	 * parts all failed to resolve, so it is not rebuilt on each call.
	 */
	private Map<ConditionKey, Condition> compounds;
	private Application application;
	/**
	 * Components looked up for pico: names, keyed by component name only and shared across
	 * clients; a failed lookup is stored as null.
	 */
	private Map<String, Condition> picoCache;

	public ConditionManager( Application application,
			DatastoreEventManager datastoreEventManager ) {

		this.conditions = new StrictHashMap<ConditionKey, Condition>();
		this.providers = new ArrayList<ConditionProvider>();
		this.compounds = new HashMap<ConditionKey, Condition>();
		this.application = application;
		this.picoCache = new HashMap<String, Condition>();
		// Registers for create, change and delete events so the caches can be dropped when
		// condition configuration documents change.
		datastoreEventManager.addListener( this );

	}

	/**
	 * Returns the condition for a name, or null when nothing resolves it. The cache check uses the
	 * caller's clientId, so a name resolved for one client is built again for another even when
	 * multi-client conditions are off.
	 */
	public Condition get( String clientId, String name ) {

		if( name == null ) {
			return null;
		}
		
		ConditionKey key = new ConditionKey( clientId, name );

		if( conditions.containsKey( key ) ) {
			return conditions.get( key );
		}

		Condition condition = null;

		// With multi-client conditions off, everything below builds under client "0", but the
		// result is still stored under the caller's original key at the end.
		if( !ClientManagerConfig.getInstance().getMultiClientConditions() ) {
			clientId = "0";
		}

		// A comma marks a list of names that must all hold; "b, a" and "a,b,a" both normalize to
		// "a,b" because the tokens go into a sorted set that drops duplicates.
		if( name.indexOf( "," ) != -1 ) {

			// name refers to compound condition
			SortedSet<String> tokens = getTokens( name );
			name = normalizeCompoundName( tokens );

			ConditionKey compoundKey = new ConditionKey( clientId, name );

			Condition compoundCondition = compounds.get( compoundKey );

			// The containsKey check lets a cached null be returned without calling createCompound
			// again.
			if( ( compoundCondition == null ) &&
					!compounds.containsKey( compoundKey ) ) {

				// not yet cached
				compoundCondition = createCompound( name, clientId, tokens );

				if( compoundCondition == null ) {

					compounds.put( compoundKey, null );

				} else {

					// Wrapping makes the cached entry report the client and the normalized
					// compound name, even when createCompound returned a single part as is.
					compounds.put( compoundKey, new ConditionAdapter(
							clientId, name, compoundCondition ) );

				}

			}

			condition = compoundCondition;

		} else if( name.startsWith( "pico:" ) ) {

			// The component name is the trimmed text after the prefix; lookup failures are cached
			// as null by getPico.
			condition = getPico( StringUtils.after( name, "pico:" ).trim() );

		} else if( name.startsWith( "creatable:" ) ) {

			String documentType = StringUtils.after( name, "creatable:" )
					.trim();
			condition = new CreatableDocumentTypeCondition( documentType );

		} else if( name.startsWith( "bshclass:" ) ) {

			String script = StringUtils.after( name, "bshclass:" ).trim();
			// The script file is resolved under scripts/ and built with no name, no description
			// and no negation.
			condition = new ScriptedCondition( null, new File(
					Fullname.fullname( "scripts/" + script ) ), null, false );

		} else if( name.startsWith( "acl:" ) ) {

			String acl = StringUtils.after( name, "acl:" ).trim();
			// Checks write access on the ACL path given with dot separators, without negation.
			condition = new AclCondition( acl, AclUtils
					.createKey( new PathString( acl, '.' ) ), AccessLevel.WRITE,
					false, null, false );

		} else {

			// let providers provide a condition
			Iterator<ConditionProvider> i = providers.iterator();

			while( i.hasNext() ) {
				ConditionProvider provider = i.next();
				condition = provider.get( clientId, name );
				if( condition != null ) {
					break;
				}
			}

		}

		// Stored even when no branch produced a condition, under the key built before the client
		// reset.
		conditions.put( key, condition );

		return condition;

	}

	private Condition getPico( String name ) {
		Condition condition;
		condition = picoCache.get( name );
		if( ( condition == null ) &&
				( !picoCache.containsKey( name ) ) ) {
			try {
				condition = (Condition) application.getComponentOfName(
						name );
			} catch( Exception ex ) {
				application.log( ex, "Cannot load condition '" + name
						+ "'" );
			}
			picoCache.put( name, condition );
		}
		return condition;
	}

	/**
	 * Resolves each token through get and keeps the non-null results: none gives null, one is
	 * returned as is, two or more become an AND compound in sorted-name order. Tokens contain no
	 * commas, so the recursive get calls never take the compound branch again.
	 */
	private Condition createCompound( String name, String clientId,
			SortedSet<String> tokens ) {

		if( !ClientManagerConfig.getInstance().getMultiClientConditions() ) {
			clientId = "0";
		}

		List<Condition> subs = new ArrayList<Condition>();

		Iterator<String> i = tokens.iterator();
		while( i.hasNext() ) {
			String subName = i.next();
			Condition sub = get( clientId, subName );
			if( sub != null ) {
				subs.add( sub );
			}
		}

		if( subs.size() == 0 ) {

			return null;

		} else if( subs.size() == 1 ) {

			return subs.get( 0 );

		} else {

			CompoundCondition compound = new CompoundCondition( name,
					BinaryBooleanOperator.AND, null, false );
			Iterator<Condition> j = subs.iterator();
			while( j.hasNext() ) {
				compound.add( j.next() );
			}
			return compound;

		}

	}

	/**
	 * Creates a name from a set of tokens (condition names) that does not depend
	 * on the ordering of the tokens.
	 */
	private String normalizeCompoundName( SortedSet<String> tokens ) {
		return CollectionUtils.toString( tokens, "," );
	}

	/**
	 * Splits on commas and whitespace; StringTokenizer skips empty pieces, so "a,,b" yields {a,
	 * b}.
	 */
	private SortedSet<String> getTokens( String name ) {
		SortedSet<String> tokens = new TreeSet<String>();
		CollectionUtils.addAll( tokens, new StringTokenizer( name, ", \t\n\r" ) );
		return tokens;
	}

	public void add( ConditionProvider conditionProvider ) {
		providers.add( conditionProvider );
	}

	/**
	 * Clears the cache. Called whenever a condition configuration document has
	 * changed.
	 */
	@Override
	public void reload() {
		conditions.clear();
		compounds.clear();
		picoCache.clear();
	}

	private class ConditionKey extends SimpleCompoundKey {

		private static final long serialVersionUID = 1L;

		public ConditionKey( String clientId, String name ) {
			super( clientId, name );
		}

	}

	@Override
	public void wasChanged( Document document ) {

		reloadIfNecessary( document );

	}

	@Override
	public void wasCreated( Document document ) {

		reloadIfNecessary( document );

	}

	@Override
	public void wasDeleted( Document document ) {

		reloadIfNecessary( document );

	}

	/**
	 * Only documents whose datastore name matches "Conditions" through StringUtils.equal and whose
	 * type is exactly "ConditionConfig" trigger a reload; all other document events are ignored.
	 */
	private void reloadIfNecessary( Document document ) {

		if( StringUtils.equal( document.getDatastoreName(), "Conditions",
				true, true, false )
				&&
				document.getType()
						.equals( "ConditionConfig" ) ) {

			reload();

		}

	}

	/**
	 * Called by PICO after loading as ServerComponent.
	 */
	@Override
	public void start() {}


	/**
	 * Called by PICO on server shutdown.
	 */
	@Override
	public void stop() {}


	public boolean isTrue( String conditionName, Document contextDocument ) {

		return isTrue( conditionName, contextDocument,
				contextDocument.getApplication() );

	}


	public boolean isFalse( String conditionName, Document contextDocument ) {

		return isFalse( conditionName, contextDocument,
				contextDocument.getApplication() );

	}


	public boolean isTrue( String conditionName, Document contextDocument,
			Application application ) {

		return isTrueOrFalse( conditionName, contextDocument, application,
				ConditionResult.Type.True );

	}


	public boolean isFalse( String conditionName, Document contextDocument,
			Application application ) {

		return isTrueOrFalse( conditionName, contextDocument, application,
				ConditionResult.Type.False );

	}


	/**
	 * Resolves the condition through the given application's condition manager and client id
	 * rather than through this instance, evaluates it for the document with messages set to Never,
	 * and reports whether the outcome equals the requested type. An unknown name or an Undecided
	 * outcome gives false from both isTrue and isFalse, so isFalse is not the opposite of isTrue.
	 */
	private boolean isTrueOrFalse( String conditionName,
			Document contextDocument, Application application,
			ConditionResult.Type trueOrFalse ) {

		boolean result = false;

		Condition condition = application.getConditionManager().get(
				application.getClientId(),
				conditionName );

		if( condition != null ) {

			ConditionContext context = new SimpleContext( application,
					contextDocument, null );

			EvaluationResult evalResult = condition.evaluate( context,
					ShowMessage.If.Never );

			if( evalResult.getResult() == trueOrFalse ) {
				result = true;
			}

		}
		return result;
	}


	public static ConditionManager getInstance( Application application ) {

		return application
				.getComponentOfType( ConditionManager.class );

	}


	/**
	 * Returns null when no server is running.
	 */
	public static ConditionManager getInstance() {

		Server server = Server.getServer();
		return server == null ? null
				: Server.getServer()
						.getComponentOfType( ConditionManager.class );

	}

}
