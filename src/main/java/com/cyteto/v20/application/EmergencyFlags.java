/*
 * Holds process-wide switches as public static fields that other code reads directly, and sets
 * them from JVM system properties. Every field initializer uses the same default as the fallback
 * passed to System.getProperty in reload, so a flag whose property is absent has the same value
 * before and after loading. Loading the class runs the static block, which creates one instance;
 * its constructor calls reload, so the fields reflect the system properties before any other class
 * can read them. Calling reload again picks up properties changed since.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.application.impl.AbstractReloadHook;
import com.cyteto.v20.document.Value;

public class EmergencyFlags extends AbstractReloadHook {

	/**
	 * Property keys differ from the field names; reload shows the key for each flag, here
	 * bsm.cache.reactivateDataViewServiceAfterReadFromCache.
	 */
	public static boolean reactivateDataViewServiceAfterReadFromCache = false;
	public static boolean showParentTreeStructure = true;
	public static boolean checkAccessRightsInHierarchySelectField = true;
	/**
	 * Read from bsm.flyer.app.
	 */
	public static boolean useFlyerApplication = true;
	public static boolean pasteDuplicatedDocuments = true;
	public static boolean reloadEditorGridRowDocumentBeforeSave = false;
	public static boolean notifyOnChangeEventsOnBackLink = true;
	/**
	 * Read from bsm.security.md5 and off unless that property turns it on.
	 */
	public static boolean useInsecureMD5Hash = false;
	public static boolean supportCookieHttpOnly = true;
	public static boolean supportCookieSecure = true;
	public static boolean checkForStopRequestInQueries = true;
	public static boolean flyerIgnoreHostAccessRights = false;
	public static boolean reloadViewOnDockShowRequest = true;
	/**
	 * Read from bsm.history.cleanup.filterQueriesByDocument.
	 */
	public static boolean filterHistoryCleanupQueries = true;
	public static boolean roundNegativeDoubleDown = true;
	public static boolean setAndRoundDoubleValue = true;
	public static boolean useSubFolderSelection = true;
	public static boolean showAdditionalInformationByDefault = false;
	public static boolean useSubFolderArchive = true;
	/**
	 * Read from bsm.sql.showMarkedDocuments.default; off unless that property turns it on.
	 */
	public static boolean queryDefaultShowMarkedDocuments = false;
	public static boolean presetFirstReportSelectionInCharts = false;
	public static boolean useFirstFolderOfMultipleWithSameName = true;
	
	public static boolean logDeletionInDeleteProtocol = true;
	
	public static boolean useSystemHealthEventLog = true;
	/**
	 * Read from bsm.systemhealth.appserverLog, separately from useSystemHealthEventLog, so both
	 * outputs can be on at once.
	 */
	public static boolean useSystemHealthIntoAppserverLog = false;
	
	public static boolean pinLeft = true;
	
	public static boolean useNonPersistentValuesInREST = true;

	/**
	 * Path read from bsm.login.nossouri; reload falls back to this same path when the property is
	 * absent or empty.
	 */
	public static String noSSOURI = "/projectile/start2";
	public static boolean redirectNoSSOURI2DefaultURI = false;

	public static boolean disableSubMenuEntryIfParentMenuEntryIsDisabled = true;

	public static boolean useValueBasedFormatTextAsNumber = true;
	
	public static boolean searchDocumentLinkIdAndCaption = true;
	
	public static boolean usePortals = true;
	
	public static boolean useNewEvaluationContextForEachQueryExpression = false;
	public static boolean replaceDocumentsInEvaluationContext = true;
	
	/**
	 * Read from bsm.figures.useCacheInDaemon.
	 */
	public static boolean useCacheInFiguresDaemon = true;
	
	public static boolean reloadMailListAfterAllActions = true;
	
	public static boolean preventTimedActionExecutionIfUserIsInactive = true;
	
	public static boolean exceptionInSqlQueries = true;
	
	public static boolean xmlXXEPrevention = true;
	
	static {
		
		// Runs after all the field initializers above, so reload overwrites their defaults with
		// any property values that are set.
		new EmergencyFlags ();
		
	}

	
	/**
	 * Each flag is parsed on its own with Value.toBoolean, so the order of the assignments does
	 * not matter. A flag whose property is absent returns to its initializer default.
	 */
	public void reload () {
		
		reactivateDataViewServiceAfterReadFromCache = 
			Value.toBoolean (System.getProperty ("bsm.cache.reactivateDataViewServiceAfterReadFromCache", "false"));
		
		showParentTreeStructure = 
			Value.toBoolean (System.getProperty ("bsm.treeView.showParentStructure", "true"));
		
		checkAccessRightsInHierarchySelectField = 
			Value.toBoolean (System.getProperty ("bsm.checkAccessRightsInHierarchySelectField", "true"));
		
		useFlyerApplication = 
			Value.toBoolean (System.getProperty ("bsm.flyer.app", "true"));
		
		pasteDuplicatedDocuments =
			Value.toBoolean (System.getProperty ("bsm.pasteDuplicatedDocuments", "true"));
		
		reloadEditorGridRowDocumentBeforeSave =
			Value.toBoolean (System.getProperty ("bsm.grid.reloadEditorGridRowDocumentBeforeSave", "false"));
		
		notifyOnChangeEventsOnBackLink =
			Value.toBoolean (System.getProperty ("bsm.backlink.notifyOnChangeEventsOnBackLink", "true"));
		
		useInsecureMD5Hash =
			Value.toBoolean (System.getProperty ("bsm.security.md5", "false"));
		
		supportCookieHttpOnly = 
			Value.toBoolean (System.getProperty ("bsm.cookie.supportHttpOnly", "true"));
		// Read separately from supportCookieHttpOnly, so the two cookie attributes can be switched
		// independently.
		supportCookieSecure = 
			Value.toBoolean (System.getProperty ("bsm.cookie.supportSecure", "true"));
		
		checkForStopRequestInQueries = 
			Value.toBoolean (System.getProperty ("bsm.datastore.checkForStopRequestInQueries", "true"));
		
		flyerIgnoreHostAccessRights =
			Value.toBoolean (System.getProperty ("bsm.flyer.ignoreHostAccessRights", "false"));

		reloadViewOnDockShowRequest =
			Value.toBoolean (System.getProperty ("bsm.gui5.reloadViewOnDockShowRequest", "true"));
		
		filterHistoryCleanupQueries =
			Value.toBoolean (System.getProperty ("bsm.history.cleanup.filterQueriesByDocument", "true"));
		
		roundNegativeDoubleDown =
			Value.toBoolean (System.getProperty ("bsm.roundNegativeDoubleDown", "true"));

		setAndRoundDoubleValue =
			Value.toBoolean (System.getProperty ("bsm.setAndRoundDoubleValue", "true"));

		useSubFolderSelection = 
			Value.toBoolean (System.getProperty ("bsm.flyer.useSubFolderSelection", "true"));
		
		showAdditionalInformationByDefault = 
			Value.toBoolean (System.getProperty ("bsm.view.showAdditionalInformationByDefault", "false"));
		
		useSubFolderArchive = 
			Value.toBoolean (System.getProperty ("bsm.archive.useSubFolderArchive", "true"));
		
		queryDefaultShowMarkedDocuments = 
			Value.toBoolean (System.getProperty ("bsm.sql.showMarkedDocuments.default", "false"));
		
		presetFirstReportSelectionInCharts = 
			Value.toBoolean (System.getProperty ("bsm.reportSelection.presetFirstReportSelectionInCharts", "false"));
		
		useFirstFolderOfMultipleWithSameName = 
			Value.toBoolean (System.getProperty ("bsm.flyer.folder.useFirstFolderOfMultipleWithSameName", "true"));
		
		logDeletionInDeleteProtocol = 
			Value.toBoolean (System.getProperty ("bsm.deleteProtocol.logDeletion", "true"));
		
		useSystemHealthEventLog =
			Value.toBoolean (System.getProperty ("bsm.systemhealth.eventLog", "true"));
		
		useSystemHealthIntoAppserverLog =
			Value.toBoolean (System.getProperty ("bsm.systemhealth.appserverLog", "false"));
		
		pinLeft =
			Value.toBoolean (System.getProperty ("bsm.gui5.pinLeft", "true"));
		
		useNonPersistentValuesInREST =
			Value.toBoolean (System.getProperty ("bsm.rest.useNonPersistentValues", "true"));
		
		noSSOURI =
			System.getProperty ("bsm.login.nossouri", "/projectile/start2");
		// The default covers a missing property, but a property set to an empty string would leave
		// an empty path, so that case is replaced too.
		if (noSSOURI == null || noSSOURI.isEmpty ())
			noSSOURI = "/projectile/start2";
		
		redirectNoSSOURI2DefaultURI =
			Value.toBoolean (System.getProperty ("bsm.login.nossouri.redirect", "false"));

		disableSubMenuEntryIfParentMenuEntryIsDisabled =
			Value.toBoolean (System.getProperty ("bsm.gui.menu.disableSubMenuEntryIfParentMenuEntryIsDisabled", "true"));
		
		useValueBasedFormatTextAsNumber =
			Value.toBoolean (System.getProperty ("bsm.report.useValueBasedFormatTextAsNumber", "true"));
		
		searchDocumentLinkIdAndCaption =
			Value.toBoolean (System.getProperty ("bsm.query.searchDocumentLinkIdAndCaption", "true"));
		
		usePortals =
			Value.toBoolean (System.getProperty ("bsm.gui5.usePortals", "true"));
		
		useNewEvaluationContextForEachQueryExpression = 
			Value.toBoolean (System.getProperty ("bsm.query.useNewEvaluationContextForEachQueryExpression", "false"));
		
		replaceDocumentsInEvaluationContext =
			Value.toBoolean (System.getProperty ("bsm.query.replaceDocumentsInEvaluationContext", "true"));
		
		useCacheInFiguresDaemon = 
			Value.toBoolean (System.getProperty ("bsm.figures.useCacheInDaemon", "true"));
		
		reloadMailListAfterAllActions = 
			Value.toBoolean (System.getProperty ("bsm.mail.reloadListAfterAllActions", "true"));
		
		preventTimedActionExecutionIfUserIsInactive = 
				Value.toBoolean (System.getProperty ("bsm.timedaction.preventExecutionIfUserIsInactive", "true"));
		
		exceptionInSqlQueries = 
				Value.toBoolean (System.getProperty ("bsm.sql.exceptionInQueries", "true"));

		xmlXXEPrevention = 
				Value.toBoolean (System.getProperty ("bsm.xml.xxePrevention", "true"));
		
	}
	
	
	/**
	 * Passes the class name to the superclass and reads all properties at once, so every new
	 * instance resynchronizes the static flags.
	 */
	public EmergencyFlags () {
		
		super (EmergencyFlags.class.getName (), true);
		reload ();
		
	}
	
	
}
