package com.cyteto.v20.infomarket;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.SearchMode;
import com.cyteto.v20.infomarket.base.Factory;
import com.cyteto.v20.infomarket.base.MemoryModel;
import com.cyteto.v20.infomarket.base.VerySimpleMemoryModel;
import com.cyteto.v20.infomarket.persistence.InfoMarketPersister;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.TimeoutException;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.log4j.Logger;

/**
 * Client implementation of the InfoMarket. Represents central entry point to
 * the InfoMarket system. The client itself maintains the following things: <li>The
 * persister using which the nodes are persisted. <li>A link to the 
 * InfoMarketServer. <li>Caches like the top lists.
 */
public class InfoMarketClient implements ApplicationComponent {
	private static final Logger logger = Logger.getLogger("bsm");
	private InfoMarket infoMarketServer;
	private InfoMarketPersister persister; 
	/**
	 * We keep a cache of the top lists that is valid until the server
	 * marks a list as changed.
	 */
	private TopListCache topListCache = new TopListCache();
	private DirectoryService directoryService;
	private LastVisitTracker lastVisitTracker;
	/**
	 * Static, so every client shares this one model, and it is passed to every loadLinks call.
	 */
	private static MemoryModel memoryModel = new VerySimpleMemoryModel();
	private InfoMarketConfig config;
	
	/**
	 * Constructor.
	 * 
	 * @param config The InfoMarket configuration.
	 * @param persister The persister used by the client.
	 * @param infoMarketServer Server to use for operations that go beyond this.
	 * @param directoryService Service to retrieve user information.
	 * @param lastVisitTracker Tracks KeyWord visits per user.
	 */
	public InfoMarketClient(
			InfoMarketConfig config, InfoMarketPersister persister, InfoMarket infoMarketServer, 
			DirectoryService directoryService, LastVisitTracker lastVisitTracker) {
		
		this.config = config;
		this.persister = persister;
		this.infoMarketServer = infoMarketServer;
		this.directoryService = directoryService;
		this.lastVisitTracker = lastVisitTracker;
	}
	
	/**
	 * Retrieves the nodes referring to the specified node.
	 * 
	 * @param node The node to query for referer
	 * @param maxCount The maximum number of referers to retrieve
	 * @return Set of nodes referring to node
	 */
	public SortedSet<SoftLink> getReferers(Visitable node, int maxCount) {
		// A null source with node as target selects the links that point at node.
		return persister.loadLinks(null, node, maxCount, true, memoryModel);
	}
	
	/**
	 * Retrieves the nodes referred to from the specified node.
	 * 
	 * @param maxCount
	 *            The max number of nodes to retrieve. Serves as a convenience
	 *            parameter, rather than as a part of the memorymodel information.
	 * @return Set of nodes referred by node.
	 */
	public SortedSet<SoftLink> getReferred(Visitable keyword, int maxCount) {
		// The keyword as source with a null target selects the links leaving keyword.
		return persister.loadLinks(keyword, null, maxCount, true, memoryModel);
	}
	
	/**
	 * Retrieves the SoftLinks connected to keyword.
	 * @param keyword The keyword to get SoftLinks for.
	 * @param maxCount Max count to retrieve.
	 * @return Reference to all SoftLinks that are connected to 'keyword'.
	 */
	public SortedSet<SoftLink> getSoftLinks(Visitable keyword, int maxCount) {
		// Same call as getReferers and getReferred, with keyword as both source and target.
		return persister.loadLinks(keyword, keyword, maxCount, true, memoryModel);
	}

	/**
	 * Retrieves the KeyWord object identified by its title.
	 *  
	 * @param keyWord The title of the KeyWord. 
	 * @return The KeyWord that matches the title passed in.
	 */
	public Visitable load(String keyWord) {
		return persister.load(keyWord);
	}
	
	/**
	 * Retrieves The KeyWord object identified by its id.
	 */
	public Visitable loadById(String id) {
		return persister.loadById(id);
	}
	
	/**
	 * Inserts the node into the infomarket, either as a root of a session, or an
	 * ordinary node.
	 * 
	 * @param node
	 *            The node to insert into the infomarket.
	 * @return The node with the updated database-generated parameters.
	 * @throws DuplicateKeyException
	 *             if the unique constraint of the node's title+ownerId (root)
	 *             is violated.
	 * @throws TimeoutException
	 *             If the key word could not be locked in time.
	 */
	public InfoNode insert(InfoNode node) throws DuplicateKeyException, TimeoutException {
		// The lock is taken on the key word's title, and it is released using the node returned by
		// the persister. Visit tracking and invalidation run after the unlock.
		infoMarketServer.lockKeyWord(node.getKeyWord().getKeyWord());
		node = persister.insert(node);
		infoMarketServer.unlockKeyWord(node.getKeyWord().getKeyWord());
		infoMarketServer.trackVisit(node.getOwnerId(), node.getKeyWord(), new Date(), lastVisitTracker);
		// Marks every top list as changed, because a new node can change any ranking and every
		// cached list has to be reloaded.
		infoMarketServer.setAllTopListTimestamps();
		infoMarketServer.invalidateStatistics();
		return node;
	}
	
	/**
	 * Updates the passed node to the database.
	 * 
	 * @param node Has to be an existing node. Use {@link #insert} for new nodes.
	 * @param updateTime Set to true if the modification-time on node should be updated.
	 */
	public void update(InfoNode node, boolean updateTime) {
		persister.update(node, updateTime);
	}

	/**
	 * Deletes the passed node.
	 * 
	 * @param node The node to delete.
	 * @throws DataNotFoundException if an InfoNode with the same uid cannot be found.
	 * @throws ApplicationException For systemic case
	 * @throws AccessException if access controls are in effect and user is not allowed to delete this node.
	 */
	public void delete(InfoNode node) throws DataNotFoundException, ApplicationException, AccessException {
		persister.delete(node);
		// As with insert, a deletion can change any ranking, so all top lists are marked changed.
		infoMarketServer.setAllTopListTimestamps();
		infoMarketServer.invalidateStatistics();
	}

	/**
	 * Returns the InfoMarket's top list.
	 * 
	 * @param mode
	 *            The mode of the query. Determines what list to return
	 * @param categories A list of categories for filtering. May be null for all categories.
	 * @return A list of items which are
	 *         KeyWord (in MOST_VISITED etc. mode)
	 *         or InfoNode (in MOST_STARRED etc. mode)
	 *         objects.
	 */
	public List getTopList(TopListMode mode, List categories) {
		List topList = null;
		/*
		 * First check the cache if the list is still valid and return it.
		 */
		topList = topListCache.get(mode);
		/*
		 * If not: load the list and put it into the cache.
		 */
		if (topList == null) {
			// Loads the larger of the two configured sizes so that one cached list serves both the
			// menu and the view. For example, menu 5 and view 20 loads 20.
			int max = Math.max(config.getTopListSizeMenu(), config.getTopListSizeView());
			topList = persister.findTopList(mode, max, categories);
			topListCache.put(mode, topList);
		}
		return topList;
	}

	/**
	 * Retrieves the SoftLink object for the source and target node passed in.
	 * 
	 * @param source The source node of the link.
	 * @param target The target node of the link.
	 * @param useAccessControl if access control checking should be applied.
	 * @return The SoftLink with the attached InfoNodes.
	 * @throws DataNotFoundException if the link does not exist.
	 * @throws AccessException if access controls are in effect and user may not access the link.
	 */
	public SoftLink load(Visitable source, Visitable target, boolean useAccessControl) throws DataNotFoundException, AccessException {
		return persister.load(source, target, useAccessControl);
	}

	/** @return String representation of the contained {@link #persister}. */
	@Override
	public String toString() {
		return persister.toString();
	}

	/**
	 * Uids of nodes starred through this client, consulted only when one star per session is
	 * configured.
	 */
	private Set<String> starsInSession = new HashSet<String>();
	public InfoMarketConfig getConfig() {
		return config;
	}
	public void setConfig(InfoMarketConfig config) {
		this.config = config;
		
	}

	public KeyWord getRandomKeyWord() {
		return persister.getRandomKeyWord();
	}

	public void reload() {
	}

	public void clearTopListCache() {
		topListCache.clear();
	}

	public InfoMarket getServer() {
		return infoMarketServer;
	}

	public SortedSet<KeyWord> findByContent(String expression, SearchTarget searchTarget, SearchMode searchMode) {
		return persister.find(expression, searchTarget, searchMode);
	}

	/**
	 * Cache that keeps one list per TopListMode together with the time it was
	 * loaded. A cached list is valid as long as the server's timestamp for its
	 * mode is not newer than the time the list was loaded.
	 */
	class TopListCache {
		private Map<TopListMode, Long> timestamps = new HashMap<TopListMode, Long>();
		private Map<TopListMode, List> lists = new HashMap<TopListMode, List>();

		public List get(TopListMode mode) {
			Long timestamp = timestamps.get(mode);
			// A list stays valid while the server's timestamp for its mode is not newer than the
			// time it was loaded. A mode never cached returns null.
			if (timestamp != null && infoMarketServer.getTopListTimestamp(mode) <= timestamp)
				return lists.get(mode);
			else
				return null;
		}

		public void put(TopListMode mode, List topList) {
			// The mode is marked on the server first, and the local load time taken afterwards is
			// what later get calls compare against.
			infoMarketServer.setTopListTimestamp(mode);
			timestamps.put(mode, System.currentTimeMillis());
			lists.put(mode, topList);
		}
		
		public void clear() {
			timestamps = new HashMap<TopListMode, Long>();
			lists = new HashMap<TopListMode, List>();
		}
	}

	/**
	 * Renames a keyword. Will throw DuplicateKeyException if another keyword with
	 * the given name already exists. Throws a TimeoutException to indicate that
	 * the resource is locked. In that case, the client should probably simply 
	 * retry the operation.
	 * 
	 * @param keyWord The keyword to rename.
	 * @param newName The new name of the key word.
	 * @throws DuplicateKeyException if a key word with the new name already exists.
	 * @throws TimeoutException
	 *             If the new name could not be locked in time.
	 */
	public void rename(KeyWord keyWord, String newName) throws DuplicateKeyException, TimeoutException {
		// The lock is on the new name, not the old one, so the check for an existing key word and
		// the update are done while that name is locked.
		infoMarketServer.lockKeyWord(newName);
		boolean duplicateKey = false;
		try {
			if (load(newName) == null) {
				keyWord.setKeyWord(newName);
				persister.update(keyWord);
			} else {
				infoMarketServer.unlockKeyWord(newName);
				duplicateKey = true;
			}
		} catch(Exception ex) {
			logger.error("Error while renaming keyword '" + keyWord.getKeyWord() + "' -> '" + newName + "'");
		} finally {
			infoMarketServer.unlockKeyWord(newName);
		}
		// The exception is raised only after the finally block has run, so the lock is already
		// released.
		if (duplicateKey)
			throw new DuplicateKeyException(new LocalizedString("InfoMarket", "Key word exists"));
		
	}

	public void addStar(InfoNode node) throws TimeoutException, DuplicateKeyException {
		// A second star on the same node uid through this client is rejected before any lock is
		// taken.
		if (config.getOneStarPerSession()) {
			if (starsInSession.contains(node.getUid())) {
				throw new DuplicateKeyException(new LocalizedString("InfoMarket", "You cannot assign this star now"));
			} else {
				starsInSession.add(node.getUid());
			}
		}
		infoMarketServer.lockKeyWord(node.getKeyWord().getKeyWord());
		try {
			node.addStar();
			node.getKeyWord().addStar();
			// false keeps the modification time unchanged, so adding a star does not count as an
			// edit.
			update(node, false);
			// Only the MOST_STARS list is marked changed by a star.
			infoMarketServer.setTopListTimestamp(TopListMode.MOST_STARS);
		} catch (Exception ex) {
			logger.error("Error while adding star", ex);
		}
		infoMarketServer.unlockKeyWord(node.getKeyWord().getKeyWord());
	}
	
	public String getUserName(User user) {
		String userName;
		if (user != null) {
			Object userEntity = directoryService
				.remapUser(user);
			userName = directoryService
					.getProperty(user.getClientId(), userEntity,
						"DisplayName");
			// Falls back to the user's name when the directory has no DisplayName. A null user
			// gives "Unknown".
			if (userName == null)
				userName = user.getName();
		} else {
			userName = "Unknown";
		}
		return userName;
	
	}

	public static InfoMarketClient getInstance(Application application) {
		return application.getComponentOfType(InfoMarketClient.class);
	}

	/**
	 * Loads the info node from the database via the persister.
	 * @param id
	 *            The node's id
	 */
	public InfoNode loadInfoNode(String id) throws DataNotFoundException, AccessException {
		return persister.loadInfoNode(id);
	}
	
	public InfoNode createNode(String keyword, Application application, Factory factory) {
		Visitable visitable = load(keyword);
		InfoNode node = null;
		// load can return null or a Visitable that is not a KeyWord, and in that case the node is
		// created from the plain title.
		if (visitable instanceof KeyWord) {
			node = factory.createNode(application.getUser().getId(), (KeyWord)visitable, true);
		} else {
			node = factory.createNode(application.getUser().getId(), keyword, true);
		}
		node.setContent(application.getCaption("InfoMarket", "New entry"));
		return node;
	}

	/** Find InfoNodes, i.e. information entries. */
	public List<InfoNode> findInfoNodes(String category, Integer maxEntryCount, TopListMode sorting) {
		return persister.findInfoNodes(category, maxEntryCount, sorting);
	}

	/** Does nothing. */
	public void findInfoNodes(String category, int maxNum) {
	}

}
