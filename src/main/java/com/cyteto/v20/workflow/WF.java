/*
 * Static helpers for the workflow engine. They find open ballots and workflow classes through
 * application components, and build a user application from a client id and a user id so that
 * outside callers can read a workflow message or cast a vote. They also move workflow
 * configuration files into their own datastore and rewrite the links in them. Finally, they find
 * and optionally delete orphaned ballots, property-set values, workflow entries and steps. Each
 * orphan search runs two passes. The first pass uses a local QueryIterator to cache ids into a set
 * or map; the second pass checks every document against that cache and reports hits to a
 * DebugListener. These queries span all clients and early-load only the fields they read.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.condition.ConditionConfig;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreConfiguration;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.workflow.admin.DebugIterator;
import com.cyteto.v20.workflow.admin.DebugListener;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.ballot.persistence.BallotCache;
import com.cyteto.v20.workflow.standard.BallotsAndMail;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Some workflow help methods
 * 
 */
public class WF {


    /**
     * Load all open ballots for a specific workflow class
     *
     * @param application  current user application
     * @param workflowClass class of workflow to check
     * @return collection of ballots for the specific workflow class
     */
	public static Collection<Ballot> getOpenBallotsForWorkflow(Application application, WorkflowClass workflowClass) {
		// Filters the full open-ballot list instead of querying by workflow. A ballot is kept when
		// its workflow class has exactly the same runtime class as the given one, so instances of
		// a subclass do not match.
		Collection<Ballot> openBallots = new ArrayList<>();

		for (Ballot ballot : WF.getOpenBallots(application)) {
		    if (ballot!=null) {
		        WorkflowClass currentWorkflowClass = WF.getWorkflowClass(application, ballot);
		        // The two objects are compared by their getClass() only. Two different
		        // WorkflowClass instances of the same class therefore match, even if they were
		        // loaded for different workflow ids.
		        if (currentWorkflowClass.getClass().equals(workflowClass.getClass())) {
		            openBallots.add(ballot);
		        }
		    }
		}

		return openBallots;
	}


	/**
	 * Load all open ballots
	 *
	 * @param application  current user application
	 * @return collection of all open ballots
	 */
	public static Collection<Ballot> getOpenBallots(Application application) {
		// The BallotCache supplies the ids of open ballots, and each id is then resolved through
		// the BallotManager. The cost is one ballot load per open id.
		BallotCache ballotCache = application.getComponentOfType(BallotCache.class);
		BallotManager ballotManager = application.getComponentOfType(BallotManager.class);

		Datastore ballotDatastore = application.getDatastore("Ballots");
		Collection<Ballot> openBallots = new ArrayList<>();

		// The "Ballots" datastore is handed to the cache together with the manager, so the cache
		// can build or refresh its id list from it.
		for (String ballotId : ballotCache.getOpenBallots(ballotManager, ballotDatastore)) {
		    try {
                Ballot ballot = ballotManager.getBallot(ballotId);

                // Ids whose ballot no longer resolves are dropped silently. Ids that throw are
                // logged and skipped. Either way, the result can be shorter than the cached id
                // list.
                if (ballot!=null) openBallots.add(ballot);
            } catch (WorkflowException ex) {
		        // ballot cannot be retrieved
                BsmLogger.logger.fatal("Error loading ballot for id '" + ballotId + "'");
            }

		}

        return openBallots;
    }


	/**
	 * Get the workflow class for the specified ballot.
	 *
	 * @param application current user application
	 * @param ballot	  ballot to get workflow
	 * @return workflow class for specified ballot.
	 */
	public static WorkflowClass getWorkflowClass(Application application, Ballot ballot) {
		// Resolves through the ballot's workflow id, so this ends in the container lookup below
		// with the same null-on-failure result.
		return getWorkflowClass(application, ballot.getWorkflowId());
	}


    /**
     * Get the workflow class for the specified workflow id.
     *
     * @param application
     * @param workflowId
     */
    public static WorkflowClass getWorkflowClass(Application application, String workflowId) {
        WorkflowContainer workflowContainer = application.getComponentOfType(WorkflowContainer.class);
        return getWorkflowClass(workflowContainer, workflowId);
    }


    /**
     * Every lookup path ends here. Any exception from the container is logged and turned into
     * null, so callers get null for unknown ids and for load errors alike, and must check for it.
     */
    public static WorkflowClass getWorkflowClass(WorkflowContainer workflowContainer, String workflowId) {
        try {
            return workflowContainer.getWorkflowClassById(workflowId);
        } catch (Exception ex) {
            BsmLogger.logger.fatal("Error loading workflow '" + workflowId + "'", ex);
        }

        return null;
    }



	/**
	 * Parse a clientId and userId and return the appropriate user application
	 *
	 */
	public static UserApplication getApplication(String clientId, String userId) {

		// Builds a new UserApplication on each call. The userId text is converted with Value.toInt
		// before the lookup. Null is returned both when no user matches and when any step throws,
		// so a caller cannot tell these cases apart.
		try {

			AccessManager accessManager = Server.getServer().getAccessManager();
			User user = accessManager.getUserById(clientId, Value.toInt(userId));
			if (user==null) return null;

			UserApplication application = new UserApplication(user);
			return application;

		} catch (Exception ex) {
			// nothing we can do but to return something
		}

		return null;
	}


	/**
	 * Get workflow message for a user
	 *
	 */
	public static String getWorkflowMessage(String clientId, String userId, String ballotId) {
		// Starts as the empty string. The caller receives exactly this whenever anything below
		// throws, including the case where getApplication returned null.
		String message = "";

		try {

			UserApplication application = WF.getApplication(clientId, userId);
			BallotManager ballotManager = BallotManager.getInstance(application);
			Ballot ballot = ballotManager.getBallot(ballotId);

			if (ballot!=null) {
			    // The context is built from the ballot's workflow id. BallotsAndMail then renders
			    // the long message text from it, with its flag argument set to true.
			    ContextData context = new ContextData(application, ballot.getWorkflowId());

                message = BallotsAndMail.createLongMessage(context, true);

            } else {
			    // return something which indicates, that the workflow has ended in the meantime
			    message = application.getCaption("Workflow", "Workflow has ended in the meantime");
            }

		} catch (Exception ex) {
			// nothing we can do but to return something
		}

		return message;
	}


	/**
	 * Actual method to vote for a specific ballot via external url.
	 *
	 * @param clientId
	 * @param userId
	 * @param ballotId
	 * @param vote
     * @param comment
	 */
	public static void vote(String clientId, String userId, String ballotId, String vote, String comment) {
		// Repeats the user lookup of getApplication, but logs the reason for each early exit.
		// Every Throwable is caught and logged, so the caller never sees a failure and gets no
		// result to check.
		try {

			AccessManager accessManager = Server.getServer().getAccessManager();
			User user = accessManager.getUserById(clientId, Value.toInt(userId));
			if (user==null) {
				BsmLogger.logger.fatal("Error while voting via URL: User id '" + userId + "' is invalid.");
				return;
			}

			UserApplication application = new UserApplication(user);

			BallotManager ballotManager = BallotManager.getInstance(application);
			Ballot ballot = ballotManager.getBallot(ballotId);
			if (ballot==null) {
				BsmLogger.logger.fatal("Error while voting via URL: Ballot '" + ballotId + "' is invalid.");
				return;
			}

			// Finds out whether the user votes on behalf of a delegator. Every delegator active
			// today whose open ballots include this ballot id is recorded. The loop does not stop
			// at a hit, so if several match, the last one in iteration order wins.
			User delegator = null;
			DelegationManager delegationManager = DelegationManager.getInstance();
			// Delegations are resolved for today's date in the application's local time, not for
			// the ballot's dates.
			for (User currrentDelegator : delegationManager.getDelegators(application.getUser(), new PureDate(application.getLocalTime().today()))) {
				List<String> ballots = ballotManager.getOpenBallots(currrentDelegator);
				if (ballots.contains(ballotId)) {
					delegator = currrentDelegator;
				}
			}

		    ActionContext actionContext = application.getComponentOfType(ActionContext.class);
            WorkflowContainer workflowContainer = application.getComponentOfType(WorkflowContainer.class);
            WorkflowClass workflowClass = workflowContainer.getWorkflowClassById(ballot.getWorkflowId());

            // A missing or empty comment is replaced with a caption, so a vote cast through the
            // URL always carries some text.
            if (comment==null || comment.isEmpty()) {
                comment = application.getCaption("Workflow", "Voting via external URL");
            }
			// The vote text is parsed with Value.toBoolean. The delegator, when one was found, is
			// wrapped as a BsmWorkflowUser; otherwise null is passed and the vote counts for the
			// user alone.
			ballotManager.vote(comment, Value.toBoolean(vote), ballot.getId(),
                    actionContext, workflowClass.getWorkflowProperties(), null, ((delegator == null) ? null : new BsmWorkflowUser(delegator)));

		} catch (Throwable ex) {
			BsmLogger.logger.fatal("Error while voting via URL", ex);
		}
	}


	/**
	 * Return the workflow configuration for a specific workflow class.
	 *
	 * @param application
	 * @param workflowName
	 */
	public static WorkflowConfig getWorkflowConfig(Application application, String workflowName) {
	    // Null input returns null before any component is looked up.
	    if (application==null || workflowName==null) return null;

		WorkflowConfigRealm workflowConfigRealm = application.getComponentOfType(WorkflowConfigRealm.class);
		// The search is scoped by the application's client id, so the same workflow name can
		// resolve to different configurations for different clients.
		return (WorkflowConfig) workflowConfigRealm.find(application.getClientId(), WorkflowConfigRealmType.WORKFLOW_CONFIG, workflowName);
	}


	/**
	 * Document-type prefixes read by two later steps: the file filter in autoUpdate and its
	 * link-fixing query. Adding a type here widens both the set of files that are moved and the
	 * set of documents whose links are rewritten.
	 */
	private static List<String> migrateTypes = new ArrayList<>();

	static {
		migrateTypes.add("WorkflowConfig");
		migrateTypes.add("WorkflowGroup");

		migrateTypes.add("BallotConfig");

		migrateTypes.add("ProjectWorkflowConfig");
		migrateTypes.add("ProjectTransition");
	}


	// the following flag will make sure, that the auto update is only performed once
	private static boolean autoUpdatePerformed = false;


	/**
	 * Migrate workflow configurations from config folder to the workflow config datastore folder
	 * and update their document links.
	 *
	 */
	public static void autoUpdate(Application application) {
		// The flag is set before any work starts, so a failed or partial migration is not retried
		// while this class stays loaded. Across restarts, the target-folder check below keeps the
		// migration from running twice.
		if (autoUpdatePerformed) return;
		autoUpdatePerformed = true;

		Datastore datastore = application.getDatastore("WorkflowConfig");
		DatastoreConfiguration config = datastore.getConfig();
		// The target folder is the path configured for the "WorkflowConfig" datastore, resolved
		// through Fullname.
		File targetDir = new File(Fullname.fullname(config.getPath()));

		// Accepts plain files whose name starts with one of the listed types plus an underscore
		// and ends in ".xml", for example "WorkflowConfig_approval.xml". Directories and other
		// names are rejected.
		FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				for (int i = 0; i < migrateTypes.size(); i++) {
					if (pathname.isFile()) {
						if (pathname.getName().startsWith(migrateTypes.get(i) + "_") && pathname.getName().endsWith(".xml")) {
							return true;
						}
					}
				}

				return false;
			}
		};

		if (targetDir.exists()) {

			// If any matching file already sits in the target folder, the migration counts as
			// done. Everything after this point, including link rewriting, is skipped.
			if (targetDir.listFiles(fileFilter).length > 0) {
				// this update was performed before
				return;
			}

		}

		// we need to perform the update
		targetDir.mkdirs();

		// now move all WFB configs to target datastore folder
		// finally load all configs and save them via datastore

		File sourceDir = new File(Fullname.fullname("config"));
		// Source files are taken from the "config" folder resolved through Fullname, using the
		// same filter as the target check.
		File[] configFiles = sourceDir.listFiles(fileFilter);

		for (int i = 0; i < configFiles.length; i++) {
			try {

				// Each file is moved on its own. A failed move is logged and the loop goes on, so
				// a partial move is possible. Any later run then sees files in the target folder
				// and skips the migration.
				FileUtils.move(configFiles[i], new File(targetDir, configFiles[i].getName()));

			} catch (IOException ex) {
				BsmLogger.logger.fatal("Cannot migrate workflow configuration from '" + sourceDir.getAbsolutePath() + "' to '" + targetDir.getAbsolutePath() + "'", ex);
			}
		}

		// now update all document links to new datastore and save

		Query findAll = new Query();
		// One query covers every migrated type. Access control is switched off so that all such
		// documents are returned, whatever the current user may see.
		for (int i = 0; i < migrateTypes.size(); i++) {
			findAll.addType(migrateTypes.get(i));
		}
		findAll.setAccessControl(false);

		CollectionDocument all = datastore.query(findAll);

		Iterator<Document> i = all.iterator();
		while (i.hasNext()) {
			Document document = i.next();
			boolean needSave = false;

			// Walks every field by index, and the field's type decides how it is handled.
			for (int f=0; f<document.size(); f++) {
				byte type = document.getField(f).getType();
				// A single link field is replaced only when fix returned a new value. It is then
				// marked changed so the save below writes it.
				if (type == 8) {
					// we have a document link. Fix it.
					Value fixed = fix(document.getValue(f));
					if (fixed!=null) {
						document.setValue(f, fixed);
						document.getValue(f).setChanged();
						needSave = true;
					}
				} else if (type == 7) {
					// we may have a collection of document links. Fix it.
					ValueList list = document.collectionValue(f);
					// A new list is built that holds the fixed value where fix returned one and
					// the original value otherwise, so order and length are kept. The field is
					// swapped only if at least one element changed.
					ValueList fixedList = new ValueList();
					boolean wasFixed = false;

					for (int l=0; l<list.size(); l++) {
						Value value = list.get(l);
						Value fixed = fix(value);
						if (fixed!=null) {
							fixedList.add(fixed);
							wasFixed = true;
						} else {
							fixedList.add(value);
						}
					}

					if (wasFixed) {
						document.setValue(f, fixedList);
						document.getValue(f).setChanged();
						needSave = true;
					}

				}
			}

			// Only documents with at least one rewritten link are saved. A save error is logged
			// with the document's link, and the scan moves on to the next document.
			if (needSave) {
				try {
					document.save(true, false);
				} catch (Exception ex) {
					BsmLogger.logger.fatal("Error fixing links in '" + document.createDocumentLink() + "' Please fix manually.", ex);
				}
			}

		}

	}


	/**
	 * Try to fix a value containing a document link.
	 *
	 * @param value is a document link, which may need fixing
	 * @return fixed value or null if no fix was needed
	 */
	private static Value fix(Value value) {
		// Rewrites only non-null links of type 8 that point at the "Config" datastore, sending
		// them to "WorkflowConfig". Every other value yields null, which callers read as "leave
		// unchanged".
		if (!value.isNull()) {
			// type 8 is a document link
			if (value.getType()==8) {
				DocumentLink link = value.documentLinkValue();
				if (link.getDatastore().equals("Config")) {
					// fix this link
					link.setDatastore("WorkflowConfig");
					return new Value(link);
				}
			}
		}

		return null;
	}


	/**
	 * Find ballots without existing workflows
	 *
	 * @param application
	 */
	public static void findBallotsWithoutWorkflow(Application application, DebugListener debugListener, boolean delete) {
		// Caches every workflow id across all clients, then scans the Ballot documents of all
		// clients. Only the Id field is early-loaded.
		Datastore ballotDatastore = application.getDatastore("Ballots");

		Set<String> workflowIds = cacheAllWorkflowIds(application);

		Query query = Query.create(false, "Ballot");
		query.setClientAccess(AllClients.ALL_CLIENTS);
		SQLDatastore.earlyLoad(query, "Id");

		Set<SimpleCompoundKey> orphanBallots = new HashSet<>();

		// The counter numbers only the orphans found, and it is passed to DebugIterator with each
		// reported document.
		class IterateBallots implements QueryIterator {

			private Set<String> workflowIds;
			private Set<SimpleCompoundKey> orphanBallots;
			private DebugListener debugListener;
			private String[] debugFields;
			int counter = 0;

			public IterateBallots(Set<String> workflowIds, Set<SimpleCompoundKey> orphanBallots, DebugListener debugListener, String[] debugFields) {
				this.workflowIds = workflowIds;
				this.orphanBallots = orphanBallots;
				this.debugListener = debugListener;
				this.debugFields = debugFields;
			}


			@Override
			public boolean iterate(Document document, boolean useAccessControl) {
				String workflowId = document.stringValue("WorkflowId");

				// A ballot whose WorkflowId is not in the cached set is an orphan. Its client id
				// is stored with the ballot id because the delete step reloads each ballot under
				// its own client.
				if (!workflowIds.contains(workflowId)) {

					counter++;

					String clientId = document.getClientId();
					String ballotId = document.stringValue("Id");
					orphanBallots.add(new SimpleCompoundKey(clientId, ballotId));

					DebugIterator.iterateImpl(counter, document, debugListener, debugFields);
				}

				// Always returns true, so the scan covers every ballot.
				return true;
			}
		}

		IterateBallots iterateBallots = new IterateBallots(workflowIds, orphanBallots, debugListener, debugListener.getDebugFields());

		ballotDatastore.query(query, iterateBallots);

		// Deletion starts only after the whole scan has finished and works from the collected
		// keys. Each ballot is reloaded and removed with the "Shredder" argument. A failure is
		// logged and the loop goes on with the next key.
		if (delete) {
			for (SimpleCompoundKey key : orphanBallots) {
				String clientId = (String) key.get(0);
				String ballotId = (String) key.get(1);

				DocumentLink link = new DocumentLink("Ballots", "Ballot", new Value(ballotId));
				try {
					Document document2 = ballotDatastore.load(clientId, link).getDocument();
					ballotDatastore.delete(document2, "Shredder");

				} catch (Exception ex) {
					BsmLogger.log(ex);
				}
			}
		}
	}


	/**
	 * Find property set values without existing workflows
	 *
	 * @param application
	 */
	public static void findValuesWithoutWorkflow(Application application, DebugListener debugListener, boolean delete) {
		// Same two-pass check for SimpleValue documents in the "PropertySet" datastore.
		Datastore propertySetDatastore = application.getDatastore("PropertySet");

		Set<String> workflowIds = cacheAllWorkflowIds(application);

		Query query = Query.create(false, "SimpleValue");
		query.setClientAccess(AllClients.ALL_CLIENTS);
		SQLDatastore.earlyLoad(query, "Id");

		Set<DocumentLink> orphanValues = new HashSet<>();

		class IterateValues implements QueryIterator {

			private Set<String> workflowIds;
			private Set<DocumentLink> orphanValues;
			private DebugListener debugListener;
			private String[] debugFields;
			int counter = 0;

			public IterateValues(Set<String> workflowIds, Set<DocumentLink> orphanValues, DebugListener debugListener, String[] debugFields) {
				this.workflowIds = workflowIds;
				this.orphanValues = orphanValues;
				this.debugListener = debugListener;
				this.debugFields = debugFields;
			}


			@Override
			public boolean iterate(Document document, boolean useAccessControl) {
				String id = document.stringValue("Id");
				String workflowId = id;
				// Only values whose Id starts with "oswf_" are tied to a workflow, and the text
				// after the prefix is the workflow id. For example, "oswf_123" is checked as
				// "123"; ids without the prefix are never reported.
				if (workflowId.startsWith("oswf_")) {
                    workflowId = J.after(workflowId, "oswf_");
                    if (!workflowIds.contains(workflowId)) {

                        counter++;

                        orphanValues.add(new DocumentLink(document));

                        DebugIterator.iterateImpl(counter, document, debugListener, debugFields);
                    }
                }

				return true;
			}
		}

		IterateValues iterateBallots = new IterateValues(workflowIds, orphanValues, debugListener, debugListener.getDebugFields());

		propertySetDatastore.query(query, iterateBallots);

		if (delete) {
			// Each collected link is reloaded under client id "0" and deleted. Errors are logged
			// for each item, and the loop continues.
			for (DocumentLink link : orphanValues) {
				try {
					Document document2 = propertySetDatastore.load("0", link).getDocument();
					propertySetDatastore.delete(document2, "Shredder");

				} catch (Exception ex) {
					BsmLogger.log(ex);
				}
			}
		}
	}



	/**
	 * Load all workflow IDs of all clients
	 *
	 * @param application
	 */
	private static Set<String> cacheAllWorkflowIds(Application application) {

		// Ids from all clients are merged into one set, so an id that exists in any client counts
		// as an existing workflow.
		Set<String> workflowIds = new HashSet<>();

		Query query = Query.create(false, "WorkflowEntry");
		query.setClientAccess(AllClients.ALL_CLIENTS);
		SQLDatastore.earlyLoad(query, "Id");

		class CacheWorkflowIds implements QueryIterator {

			private Set<String> workflowIds;

			public CacheWorkflowIds(Set<String> workflowIds) {
				this.workflowIds = workflowIds;
			}


			@Override
			public boolean iterate(Document document, boolean useAccessControl) {
				workflowIds.add(document.stringValue("Id"));
				return true;
			}
		}

		CacheWorkflowIds cacheWorkflowIds = new CacheWorkflowIds(workflowIds);

		Datastore workflowDatastore = application.getDatastore("Workflow");

		workflowDatastore.query(query, cacheWorkflowIds);



		return workflowIds;
	}


	/**
	 * Finds workflow entries that no ballot refers to. The first pass maps each ballot's
	 * WorkflowId to its Id. When a workflow has several ballots, only the last id is kept, but
	 * only the presence of the key is tested later.
	 */
	public static void findWorkflowsWithoutBallot(Application application, DebugListener debugListener, boolean delete) {
        Datastore workflowDatastore = application.getDatastore("Workflow");
        Datastore ballotDatastore = application.getDatastore("Ballots");

        Query query = Query.create(false, "Ballot");
        query.setClientAccess(AllClients.ALL_CLIENTS);
        SQLDatastore.earlyLoad(query, "Id");
        SQLDatastore.earlyLoad(query, "WorkflowId");


        Map<String, String> ballotsByWorkflow = new HashMap<>();
        class IterateBallots implements QueryIterator {

            private Map<String, String> ballotsByWorkflow;

            public IterateBallots(Map<String, String> ballotsByWorkflow) {
                this.ballotsByWorkflow = ballotsByWorkflow;
            }


            @Override
            public boolean iterate(Document document, boolean useAccessControl) {
                String ballotId = document.stringValue("Id");
                String workflowId = document.stringValue("WorkflowId");
                ballotsByWorkflow.put(workflowId, ballotId);

                return true;
            }
        }
        IterateBallots iterateBallots = new IterateBallots(ballotsByWorkflow);
        ballotDatastore.query(query, iterateBallots);


        // now iterate all workflows
        query = Query.create(false, "WorkflowEntry");
        query.setClientAccess(AllClients.ALL_CLIENTS);
        SQLDatastore.earlyLoad(query, "Id");
        SQLDatastore.earlyLoad(query, "Name");
        SQLDatastore.earlyLoad(query, "State");
        addEarlyLoads(query, debugListener);

        class CacheWorkflowIds implements QueryIterator {

            private Map<String, String> ballotsByWorkflow;
            int counter = 0;
            private DebugListener debugListener;

            public CacheWorkflowIds(DebugListener debugListener, Map<String, String> ballotsByWorkflow) {
                this.debugListener = debugListener;
                this.ballotsByWorkflow = ballotsByWorkflow;
            }


            @Override
            public boolean iterate(Document document, boolean useAccessControl) {
                String workflowId = document.stringValue("Id");
                // Builds its own report row and passes it to listRow, instead of using
                // DebugIterator as the other scans do.
                if (!ballotsByWorkflow.containsKey(workflowId)) {
                    // seems to be an orphan
                    Map<String, String> row = new HashMap<>();

                    counter++;
                    row.put("Counter", "" + counter);
                    row.put("Id", workflowId);
                    row.put("Name", document.stringValue("Name"));
                    row.put("State", "" + document.intValue("State"));
                    // The Date column reads the workflow id as milliseconds since the epoch. For
                    // example, id "1000" gives a DateTime one second after the epoch.
                    // findWorkflowsOlderThan uses the same reading of ids.
                    row.put("Date", new DateTime(Value.toLong(workflowId)).toString());

                    debugListener.listRow(row);

                    // Deletion happens inside the iteration. A failure is written to the entry's
                    // application log, and the scan continues.
                    if (delete) {
                        try {
                            document.delete("Shredder");
                        } catch (Exception ex) {
                            document.getApplication().log("could not delete workflow: " + workflowId);
                        }
                    }
                }

                return true;
            }
        }

        CacheWorkflowIds cacheWorkflowIds = new CacheWorkflowIds(debugListener, ballotsByWorkflow);
        workflowDatastore.query(query, cacheWorkflowIds);
    }

	/**
	 * Add early loads to the specified query
	 *
	 * @param query
	 * @param debugListener
	 */
	private static void addEarlyLoads(Query query, DebugListener debugListener) {
		// Each debug field the listener asks for is added as an early load, so the reporting code
		// can read it from the iterated document.
		for (String field : debugListener.getDebugFields()) {
		    SQLDatastore.earlyLoad(query, field);
        }
	}



	/**
	 * Find workflows without steps.
	 *
	 * @param application
	 * @param delete
	 * @param limit if > 0, you can limit the total number of affected workflows. If &lt;= 0, then all will be affected
	 * @param debugListener
	 */
	public static void findWorkflowsWithoutSteps(Application application, boolean delete, int limit, DebugListener debugListener) {
		// The first pass collects the EntryId of every CurrentStep. The second pass reports each
		// WorkflowEntry whose Id is not among those ids.
		Datastore workflowDatastore = application.getDatastore("Workflow");

		Set<String> steps = new HashSet<>();

		Query query = Query.create(false, "CurrentStep");
		query.setClientAccess(AllClients.ALL_CLIENTS);
		SQLDatastore.earlyLoad(query, "EntryId");

		class LoadSteps implements QueryIterator {

			private Set<String> steps;

			public LoadSteps(Set<String> steps) {
				this.steps = steps;
			}


			@Override
			public boolean iterate(Document document, boolean useAccessControl) {
				String entryId = document.stringValue("EntryId");
				steps.add(entryId);

				return true;
			}
		}

		LoadSteps loadSteps = new LoadSteps(steps);

		workflowDatastore.query(query, loadSteps);

		query = Query.create(false, "WorkflowEntry");
		query.setClientAccess(AllClients.ALL_CLIENTS);
		SQLDatastore.earlyLoad(query, "Id");
		addEarlyLoads(query, debugListener);

		// This local class is named Iterator, so inside this method it shadows the imported
		// java.util.Iterator.
		class Iterator implements QueryIterator {

			private int limit;
			private int counter = 0;
			private Set<String> steps;
			private DebugListener debugListener;
			private String[] debugFields;

			public Iterator(int limit, Set<String> steps, DebugListener debugListener, String[] debugFields) {
				this.limit = limit;
				this.steps = steps;
				this.debugListener = debugListener;
				this.debugFields = debugFields;
			}


			@Override
			public boolean iterate(Document entry, boolean useAccessControl) {
				Application application = entry.getApplication();

				String id = entry.stringValue("Id");
				if (!steps.contains(id)) {
					counter++;

					// Deletion happens inside the iteration. A failure is written to the
					// application log, and the entry is still reported.
					if (delete) {
						try {
							entry.delete("Shredder");
						} catch (Exception ex) {
							application.log("could not delete workflow: " + id);
						}
					}

					DebugIterator.iterateImpl(counter, entry, debugListener, debugFields);
				}

				// A limit of zero or less never stops the scan. Otherwise the scan continues only
				// while the orphan counter is at most the limit.
				return ((limit <= 0) || (counter <= limit)); // return true to continue loading
			}

		}

		Iterator iterator = new Iterator(limit, steps, debugListener, debugListener.getDebugFields());
		application.getDatastore("Workflow").query(query, iterator);
	}


	/**
	 * Caches all workflow ids, then reports each CurrentStep whose EntryId is not among them,
	 * deleting it inside the iteration when asked.
	 */
	public static void findStepsWithoutWorkflows(Application application, boolean delete, int limit, DebugListener debugListener) {
		Datastore workflowDatastore = application.getDatastore("Workflow");

		Set<String> workflowIds = cacheAllWorkflowIds(application);

		Query query = Query.create(false, "CurrentStep");
		query.setClientAccess(AllClients.ALL_CLIENTS);
		SQLDatastore.earlyLoad(query, "EntryId");

		class LoadSteps implements QueryIterator {

			private Set<String> workflowIds;
			int counter = 0;
			private DebugListener debugListener;
			private String[] debugFields;


			public LoadSteps(Set<String> workflowIds, DebugListener debugListener, String[] debugFields) {
				this.workflowIds = workflowIds;
				this.debugListener = debugListener;
				this.debugFields = debugFields;
			}


			@Override
			public boolean iterate(Document document, boolean useAccessControl) {
				String entryId = document.stringValue("EntryId");

				if (!workflowIds.contains(entryId)) {
					counter++;

					if (delete) {
						try {
							document.delete("Shredder");
						} catch (Exception ex) {
							document.getApplication().log("could not delete step: " + entryId);
						}
					}

					DebugIterator.iterateImpl(counter, document, debugListener, debugFields);
				}

				return true;
			}
		}

		LoadSteps loadSteps = new LoadSteps(workflowIds, debugListener, debugListener.getDebugFields());

		workflowDatastore.query(query, loadSteps);
	}



	/**
	 * Find all workflows, which have an ID older than the specified date & time
	 *
	 * @param application
     * @param date
	 */
	public static List<String> findWorkflowsOlderThan(Application application, DateTime date) {
		Datastore workflowDatastore = application.getDatastore("Workflow");

        List<String> ids = new ArrayList<>();

		// Workflow ids are compared with the date as milliseconds. For example, a date one second
		// after the epoch gives 1000, so only entries with an Id below 1000 are returned.
		long time = date.getTimeMillis();

		Query query = Query.create(false, "WorkflowEntry");
		query.setClientAccess(AllClients.ALL_CLIENTS);
        // The comparison is part of the query, so only matching entries reach the iterator, which
        // collects their ids as text.
        query.add(Query.exp("Id", "<", new Value(time)));


		class WorkflowIdIterator implements QueryIterator {

			List<String> ids;

			public WorkflowIdIterator(List<String> ids) {
                this.ids = ids;
            }


			@Override
			public boolean iterate(Document document, boolean useAccessControl) {
				ids.add(document.stringValue("Id"));

				return true;
			}

		}


		workflowDatastore.query(query, new WorkflowIdIterator(ids));


		return ids;
	}


	/**
	 * Check if a transition state is allowed or not
	 *
	 * @param contextData data for processing
     * @param level transition level
	 * @return true, if transition is allowed or the check failed. Otherwise false
	 */
	public static boolean allowTransition(ContextData contextData, int level) {
	    // Only levels 2 and 3 have a condition in the workflow configuration. Any other level
	    // leaves the condition null and is allowed.
	    try {

	        // check if the workflow is related to a condition already.
            // this is loaded as 'ConditionConfig'
            WorkflowConfig workflowConfig = contextData.getWorkflowConfig();
            ConditionConfig conditionConfig = null;
            if (level==2) {
                conditionConfig = workflowConfig.getCondition2();
            } else if (level==3) {
                conditionConfig = workflowConfig.getCondition3();
            }
            if (conditionConfig==null) {
                // no condition, so transition is allowed
                return true;
            }

            // our transition is related to a condition
            // that means, we will load the condition
            // and see, if it is positive or not

            // first, we need to load the related document
            Document context = contextData.getWorkflowClass().loadRelatedDocument(contextData);
            // The condition is evaluated by name against the workflow's related document. The
            // transition is blocked only when isFalse reports true.
            if (!ConditionManager.getInstance().isFalse(conditionConfig.getName(), context)) {
                return true;
            }

            // if we end here, then the next transition state is not allowed
            return false;

        } catch (Exception ex) {
	        // Any exception, for example while loading the related document, is logged and treated
	        // as allowed, so a failing check never blocks a transition.
	        contextData.getApplication().log(ex);
	        return true;
        }
	}

}
