/*
 * Manages per-user portal configurations: "Portals" documents in the "UserPref" datastore whose
 * numbered fields Portal0, Portal1, ... each hold an action string, usually one that opens a
 * Portal or SinglePortal document or another view. The helpers find or create the current user's
 * configuration, add and clear entries, and delete a configuration together with the portals and
 * portlets it links through their Content or Content0, Content1, ... fields. Templates are
 * configurations with no owner: installTemplate copies one into the user's own configuration and
 * saveTemplate makes one, both by cloning portals and portlets with a new owner and access rights.
 * Every numbered-field loop runs while hasValue reports the next field. Tab titles are packed into
 * one PortalTitles string.
 */
package com.cyteto.v20.gui.portal2;

import com.cyteto.v20.J;
import com.cyteto.v20.access.Directories;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;

public class PortalUtils {
	
	/**
	 * Splits titles inside PortalTitles; a separator inside a title is written as backslash plus
	 * separator by setTitles and turned back by getTitles.
	 */
	public static final String TITLE_SEPARATOR = ";";

	/**
	 * Finds the configuration by the directory entry that remapUser returns for the current user,
	 * or, if there is none and the user is a superuser, by the IsSuperuser flag. If nothing is
	 * found and create is true, a new document is tied to the owner in the same way and saved. A
	 * user who is neither gets a new document with no owner.
	 */
	public static Document getUserPortalConfig(Application application, boolean create) {

		Document portals = null;

		User user = application.getUser();

		Document employee = Directories.getInstance(application).remapUser(
				user);

		CollectionDocument result = null;

		if (employee != null) {

			Query query = Query.create(false, "Portals");
			query.setDatastore("UserPref");
			query.add("Owner", "=", new Value(employee));
			SQLDatastore.loadAll(query);
			result = application.perform(query);
			
		} else if (user.isSuperuser()) {

			// portal configuration of the superuser
			Query query = Query.create(false, "Portals");
			query.setDatastore("UserPref");
			query.add("IsSuperuser", "=", new Value(true));
			SQLDatastore.loadAll(query);
			result = application.perform(query);
			
		}
		
		// Only the first match is used; any further configurations for the same owner are ignored.
		if (result != null && result.getDocumentCount() > 0) {
			
			portals = result.get(0);
			
		}
		
		if (portals == null && create) {

			portals = application.create("UserPref", "Portals");

			if (employee != null) {

				portals.setValue("Owner", new Value(employee));

			} else if (user.isSuperuser()) {

				portals.setValue("IsSuperuser", new Value(true));
				
			}

			try {

				portals.save(true, false);

			} catch (Exception ex) {

				// A failed save returns null rather than an unsaved document, so callers such as
				// installTemplate skip their work.
				portals = null;

			}

		}

		return portals;

	}

	/**
	 * Returns the first configuration whose Owner equals owner, or null; unlike
	 * getUserPortalConfig it never creates one and has no superuser fallback.
	 */
	public static Document getPortalConfig(Application application, Value owner) {

		Query query = Query.create(false, "Portals");
		query.setDatastore("UserPref");
		query.add("Owner", "=", owner);
		SQLDatastore.loadAll(query);
		CollectionDocument result = application.perform(query);

		Document portals = result.getDocumentCount() > 0 ? result.getDocument(0) : null;

		return portals;

	}

	/**
	 * Deletes each portal that a slot opens, then the configuration itself, but the configuration
	 * only if every portal deletion succeeded. A portal is deleted only when the configuration is
	 * a template or the portal has an owner, so ownerless portals shared through templates survive
	 * a user's configuration. Portals already gone are skipped; parse and other errors are logged
	 * and leave ok unchanged. force sends deletions to the "Shredder" archive instead of the
	 * default one.
	 */
	public static boolean deletePortalConfig(Document portals,
			Application application,
			boolean force) {
		boolean ok = true;
		String archive = force ? "Shredder" : ArchiveManagerContainer.DEFAULT;
		int i = 0;
		// The post-increment yields Portal0 first, then Portal1, and so on, stopping at the first
		// field hasValue rejects.
		for (String field = "Portal" + i++; portals.hasValue(field); field = "Portal"+ i++) {
			String command = portals.stringValue(field);
			if (command != null) {
				try {
					ActionString action = ActionString.parse(command);
					if (action.isOpenAction()) {
						String ref = action.getRef().toString();
						// Only links into the UserPref Portal and SinglePortal documents count as
						// portals; other open actions are left alone.
						if (ref.startsWith("^.|UserPref|Portal|1|") ||
								ref.startsWith("^.|UserPref|SinglePortal|1|")) {
							DocumentLink portalLink = DocumentLink.parse(ref);
							try {
								Document portal = application.load(portalLink);
								if (portals.booleanValue("IsTemplate") || ! portal.isNull("Owner")) {
									if (!deletePortal(portal, application, force)) {
										ok = false;
									}
								}
							} catch (DataNotFoundException e) {
								// ignore
							}
						}
					}
				} catch (Exception ex) {
					application.log(ex);
				}
			}
		}

		if (ok) {
			try {
				ok = portals.delete(true, force, archive);
			} catch (Exception ex) {
				ok = false;
				application.log(ex);
			}
		}

		return ok;
	}

	/**
	 * Deletes the portal's portlets, from a single Content field or else from Content0, Content1,
	 * ..., and then the portal, but the portal only if every portlet deletion succeeded.
	 */
	private static boolean deletePortal (Document portal,
			Application application,
			boolean force) {
		boolean result = true;

		String field = "Content";
		String archive = force ? "Shredder" : ArchiveManagerContainer.DEFAULT;

		if (portal.hasValue("Content")) {
			result = deleteContent(portal, "Content", application, archive, force);
		} else {

			int i = 0;
			while (portal.hasValue(field+i)) {

				// Short-circuit: after the first failure, the later deleteContent calls are
				// skipped, so the remaining portlets stay along with the portal.
				result = result && deleteContent(portal, field+i, application, archive, force);
				i = i+1;
			}

		}
		if (result) {
			try {
				result = portal.delete(true, force, archive);
			} catch (Exception ex) {
				result = false;
				application.log(ex);
			}
		}
		return result;
	}

	/**
	 * A null link counts as success, and so does a portlet that is already gone (only logged); any
	 * other failure returns false.
	 */
	private static boolean deleteContent (Document portal,
			String field,
			Application application,
			String archive,
			boolean force) {
		boolean result = true;
		DocumentLink portletLink = portal.documentLinkValue(field);
		if (portletLink != null) {
			try {
				Document portlet = application.load(portletLink);
				result = portlet.delete(true, force, archive);
			} catch (DataNotFoundException ex) {
				application.log(ex);
			} catch (Exception ex) {
				result = false;
				application.log(ex);
			}
		}
		return result;
	}

	/**
	 * Writes the action into the first existing Portal field whose value is null; no new field is
	 * created, so when every slot is taken nothing is stored, yet the save still runs. Save errors
	 * are logged, not thrown.
	 */
	public static void addPortal(Document portals, ActionString action, boolean save) {
		if (portals != null) {
			int i = 0;
			for (String field = "Portal" + i++; portals.hasValue(field); field = "Portal"+ i++) {
				if (portals.getValue(field).isNull()) {
					portals.setValue(field, action.toString());
					break;
				}
			}
			if (save) {
				try {
					portals.save(false);
				} catch (Exception ex) {
					portals.getApplication().log(ex);
				}
			}
		}
	}

	/**
	 * Every slot whose string equals the action is overwritten with a zero byte value, not just
	 * the first; the walk goes on over all fields.
	 */
	public static void removePortal(Document portals, ActionString action, boolean save) {
		if (portals != null) {
			int i = 0;
			String field = "Portal" + i++;
			String command = action.toString();
			while (portals.hasValue(field)) {
				if (command.equals(portals.stringValue(field))) {
					portals.setValue(field, new Value((byte)0));
				}
				field = "Portal"+ i++;
			}
			if (save) {
				try {
					portals.save(false);
				} catch (Exception ex) {
					portals.getApplication().log(ex);
				}
			}
		}
	}

	/**
	 * Looks up the configuration of the portal's owner and, for each slot that opens this portal,
	 * deletes it without force and clears the slot. Returns true only if some deletion succeeded
	 * and the configuration then saved.
	 */
	public static boolean deletePortalAndUpdatePortalConfig(Document portal) {
		boolean result = false;
		Document portals = PortalUtils.getPortalConfig(portal.getApplication(), portal.getValue("Owner"));
		int i = 0;
		String field = "Portal" + i++;
		// Matching is exact string equality with the open action built from a link to this portal.
		String command = ActionString.open(new DocumentLink(portal)).toString();
		while (portals.hasValue(field)) {
			if (command.equals(portals.stringValue(field))) {
				if (PortalUtils.deletePortal(portal, portal.getApplication(), false)) {
					result = true;
					portals.setValue(field, new Value((byte)0));
				}
			}
			field = "Portal"+ i++;
		}
		if (result) {

			try {
				portals.save(true, false);
			} catch (Exception ex) {
				result = false;
				portals.getApplication().log(ex);
			}

		}
		return result;
	}

	/**
	 * Returns the first template whose Title equals name, or null.
	 */
	public static Document getTemplate(String name, Application application) {

		Query query = Query.create(false, "Portals");
		query.setDatastore("UserPref");
		query.add("IsTemplate", "=", new Value(true));
		query.add("Title", "=", new Value(name));
		SQLDatastore.loadAll(query);
		CollectionDocument result = application.perform(query);

		if (result.getDocumentCount() > 0) {

			return result.getDocument(0);

		}

		return null;

	}

	/**
	 * Clears the user's configuration and fills it from the named template. The first pass clears
	 * every slot and force-deletes the owned portals they opened; the second copies each template
	 * slot, duplicating portals with the user's directory entry as owner. Nothing happens if the
	 * template or the user's configuration cannot be had.
	 */
	public static void installTemplate(String name, Application application) {

		Document template = getTemplate(name, application);

		Document personal = getUserPortalConfig(application, true);
		if (template != null && personal != null) {
			{
				// Remove old temporary portlets
				int i = 0;
				String field = "Portal" + i++;
				while (personal.hasValue(field)) {
					String command = personal.stringValue(field);
					if (command != null) {
						try {
							ActionString action = ActionString.parse(command);
							if (action.isOpenAction()) {
								String ref = action.getRef().toString();
								boolean isPortal = ref.startsWith("^.|UserPref|Portal|1|");
								isPortal = isPortal || ref.startsWith("^.|UserPref|SinglePortal|1|");
								if (isPortal) {
									DocumentLink portalLink = DocumentLink.parse(ref);
									// A null result from loadSilent is skipped, not treated as an
									// error.
									Document portal = application.loadSilent(portalLink);
									// Only owned portals are shredded, so ownerless template
									// portals linked from the user's configuration stay intact.
									if (portal != null && ! portal.isNull("Owner")) {
										deletePortal(portal, application, true);
									}
								}
							}
						} catch (Exception ex) {
							application.log(ex);
						}
					}
					// Every slot is cleared whatever it held, so slots the template does not
					// refill stay cleared.
					personal.setValue(field, new Value((byte)0));
					field = "Portal" + i++;
				}
			}

			int i = 0;
			String field = "Portal" + i++;

			DirectoryService directories = Directories.getInstance(application);
			User user = application.getUser();
			Document employee = directories.remapUser(user);
			DocumentLink owner = employee.createDocumentLink();

			// Views that the settings report as having a user context get a new instance bound to
			// the owner; other open actions are copied as they are. Non-open actions and failed
			// copies leave the slot cleared.
			while (template.hasValue(field)) {

				String command = template.stringValue(field);
				if (command != null) {

					PortalSettings settings = application.getComponentOfType(PortalSettings.class);

					try {
						ActionString action = ActionString.parse(command);

						if (action.isOpenAction()) {
							String ref = action.getRef().toString();
							boolean isPortal = ref.startsWith("^.|UserPref|Portal|1|");
							isPortal = isPortal || ref.startsWith("^.|UserPref|SinglePortal|1|");
							if (isPortal) {
								DocumentLink link = DocumentLink.parse(ref);
								Document portal = duplicatePortal(link, new Value(owner), application);
								if (portal != null) {
									ActionString actionString = ActionString.open(portal.createDocumentLink());
									personal.setValue(field, actionString.toString());
								}
							} else if (settings.hasUserContext(action.getRef())) {
								Gui5Ref gui5Ref = action.getRef().newInstance(owner);
								ActionString actionString = ActionString.open(gui5Ref);
								personal.setValue(field, actionString.toString());
							} else {
								personal.set(field, action.toString());
							}
						}

					} catch (Exception ex) {
						application.log(ex) ; 
					}

				}

				field = "Portal" + i++;
			}

			// Titles are copied only if both documents have a PortalTitles field.
			if (personal.has("PortalTitles") && template.has("PortalTitles")) {
				personal.set("PortalTitles", template.get("PortalTitles"));
			}

			personal.saveCaught(true, false);                        
		}

	}

	/**
	 * Picks the user's template, else the default group's; either counts only if its name is
	 * non-empty and initialize is true or that user or group forces it. Example: initialize false,
	 * user not forcing, group forcing template X gives X if a template titled X exists, else null.
	 */
	public static String getDefaultTemplate (Application application, boolean initialize) {

		User user = application.getUser();

		Group group = null;

		// get the default group (if one exists)

		Integer role = user.getDefaultRole();

		if (role != null) {

			group = application.getAccessManager().getGroupById(application.getClientId(), role);

		}

		// a template is used when initializing or if forcePortalTemplate is set

		boolean useUserTemplate = ((initialize || user.getForcePortalTemplate()) && J.notEmpty(user.getPortalTemplate()));

		boolean useGroupTemplate = (group != null && (initialize || group.getForcePortalTemplate()) && J.notEmpty(group.getPortalTemplate()));

		String templateName = null;

		// user is prior to group

		if (useUserTemplate) {

			templateName = user.getPortalTemplate();

		} else if (useGroupTemplate) {

			templateName = group.getPortalTemplate();

		}

		// Names of missing templates are dropped so callers install nothing.
		if (templateName != null && getTemplate(templateName, application) == null) {

			templateName = null;

		}

		return templateName;

	}

	public static void installDefaultTemplate (Application application, boolean initialize) {

		String templateName = getDefaultTemplate(application, initialize);

		// Installation errors are logged, not thrown.
		if (J.notEmpty(templateName)) {

			try {

				installTemplate(templateName, application);

			} catch (Exception ex) {

				application.log(ex);

			}

		}

	}

	/** Save a portal configuration as a template. 
	 * The original is not changed -- the clones have no owner. 
	 */
	public static void saveTemplate(Document portals, String name, Application application) throws DatastoreException, ApplicationException {
		// A null owner makes duplicatePortals produce template copies.
		duplicatePortals(portals, null, name, application);
	}

	/**
	 * Saves a new copy of the configuration with the given title. Without an owner the copy is a
	 * template with the others-access value 4; with one it is owned by the current user with
	 * others access 0. User-context views lose their instance for a template or are bound to the
	 * owner, and portal links point at duplicated portals.
	 */
	private static void duplicatePortals(Document original,
			Value owner,
			String title,
			Application application) throws DatastoreException, ApplicationException {

		Document portals = new Document(original);
		portals.setValue("IsTemplate", owner == null);

		portals.setValue("Owner", owner);
		portals.setValue("Title", title);
		IndividualAccessRights rights = portals.getAccessRights();
		if (owner != null) {
			rights.setOwner(application.getUserId());
			rights.setOthersAccess((byte)0);
		} else {
			rights.setOthersAccess((byte)4);
		}
		portals.setAccessRights(rights);

		PortalSettings settings = application.getComponentOfType(PortalSettings.class);

		int i = 0;
		String field = "Portal" + i++;
		while (portals.hasValue(field)) {
			String command = portals.stringValue(field);
			if (command != null) {
				try {
					ActionString action = ActionString.parse(command);
					if (action.isOpenAction()) {
						String ref = action.getRef().toString();
						// The user-context check comes first, so such a view is never treated as a
						// portal link.
						if (settings.hasUserContext(action.getRef())) {
							if (owner == null) {
								portals.setValue(field, ActionString.open(action.getRef().withoutInstance()).toString());
							} else {
								portals.setValue(field, ActionString.open(action.getRef().newInstance(owner.documentLinkValue())).toString());
							}
						} else if (ref.startsWith("^.|UserPref|Portal|1|") ||
								ref.startsWith("^.|UserPref|SinglePortal|1|")) {
							Document portal = duplicatePortal(DocumentLink.parse(ref), owner, application);
							// A null copy, from a portal that could not be loaded, leaves the slot
							// pointing at the original portal.
							if (portal != null) {
								portals.setValue(field, ActionString.open(portal.createDocumentLink()).toString());
							}
						}
					}
				} catch (Exception ex) {
					application.log(ex);
				}
			}

			field = "Portal" + i++;
		}

		portals.save(false);

	}

	/**
	 * Loads the portal, copies it, sets owner and rights as duplicatePortals does, and duplicates
	 * each portlet from Content or from Content0, Content1, ... before saving. IsTemplate changes
	 * only if the copy already has a value. If loading fails the result is null; a failure after
	 * the copy is made returns that copy unsaved. Errors are logged by message.
	 */
	private static Document duplicatePortal (DocumentLink link, Value owner, Application application) {
		Document portal = null;
		try {
			{
				Document original = application.load(link);
				portal = new Document(original);
				if (portal.hasValue("IsTemplate")) {
					portal.setValue("IsTemplate", owner == null);
				}
				portal.setValue("Owner", owner);
				IndividualAccessRights rights = portal.getAccessRights();
				if (owner != null) {
					rights.setOwner(application.getUserId());
					rights.setOthersAccess((byte)0);
				} else {
					rights.setOthersAccess((byte)4);
				}
				portal.setAccessRights(rights);

				String field = "Content";
				if (portal.hasValue(field)) {
					duplicateContent(portal, field, owner, application);
				} else {
					int i = 0;
					while (portal.hasValue(field+i)) {
						duplicateContent(portal, field+i, owner, application);
						i = i+1;
					}
				}
				portal.save(false);
			}
		} catch (Exception ex) {
			application.log(ex.getMessage());
		}
		return portal;
	}

	/**
	 * Puts the copied portlet into the field; if the copy is null the original link stays.
	 */
	private static void duplicateContent (Document portal, String field, Value owner, Application application) {
		DocumentLink portletLink = portal.documentLinkValue(field);
		if (portletLink != null) {
			Document portlet = duplicatePortlet(portletLink, owner, application);
			if (portlet != null) {
				portal.setValue(field, portlet);
			}
		}
	}

	/**
	 * Unlike duplicatePortal, this always sets IsTemplate.
	 */
	private static Document duplicatePortlet (DocumentLink link, Value owner, Application application) {
		Document portlet = null;
		try {
			{
				Document original = application.load(link);
				portlet = new Document(original);
				portlet.setValue("IsTemplate", owner == null);
				portlet.setValue("Owner", owner);
				IndividualAccessRights rights = portlet.getAccessRights();
				if (owner != null) {
					rights.setOwner(application.getUserId());
					rights.setOthersAccess((byte)0);
				} else {
					rights.setOthersAccess((byte)4);
				}
				portlet.setAccessRights(rights); 
				portlet.save(false);
			}
		} catch (Exception ex) {
			application.log(ex.getMessage());
		}
		return portlet;
	}

	/**
	 * Compares slots over the fields of portals1. A differing slot is accepted only if both
	 * strings open a Portal document, and then only while no Content field is null on just one
	 * side. Example: Content0 equal and Content1 linking different portlets still counts as equal;
	 * Content1 null in one portal returns false.
	 */
	private static boolean equals(Document portals1, Document portals2) {

		Application application = portals1.getApplication();

		int i=0;
		String portalField = "Portal" + i++;
		while (portals1.hasValue(portalField)) {
			Value p1Value = portals1.getValue(portalField);
			Value p2Value = portals2.getValue(portalField);

			if (! p1Value.equals(p2Value)) {

				String command1 = p1Value.stringValue();
				String command2 = p2Value.stringValue();

				if(command1.startsWith("/^.|UserPref|Portal|1|") && command2.startsWith("/^.|UserPref|Portal|1|")) {

					Document portal1 = null;
					Document portal2 = null;

					try {
						// The action string is "/" followed by the reference, so the first
						// character is dropped before parsing.
						DocumentLink portal1Link = DocumentLink.parse(command1.substring(1));
						portal1 = application.load(portal1Link);
					} catch (MalformedDocumentLinkException | DataNotFoundException e) {
						// ignore
					}

					try {
						DocumentLink portal2Link = DocumentLink.parse(command2.substring(1));
						portal2 = application.load(portal2Link);
					} catch (MalformedDocumentLinkException | DataNotFoundException e) {
						// ignore
					} 

					int j=0;
					String contentField = "Content" + j++;
					while (portal1.hasValue(contentField)) {
						Value c1Value = portal1.getValue(contentField);
						Value c2Value = portal2.getValue(contentField);

						if (c1Value.equals(c2Value)) {
							contentField = "Content" + j++;
							continue;
						} else {
							if (c1Value.isNull() || c2Value.isNull()){
								return false;
							}
							contentField = "Content" + j++;
						}

					}

				} else {
					return false;
				}


			}

			portalField = "Portal" + i++;

		}

		return true;

	}

	/**
	 * Only for a Gui5Application whose top-bar bookmarks are in edit mode, gives others access
	 * value 4 on the document; nothing is saved.
	 */
	public static void setAccessRights (Document document) {

		Application application = document.getApplication();

		if (application instanceof Gui5Application) {

			if (((Gui5Application) application).getTopBarBookmarks().isEditMode()) {

				IndividualAccessRights rights = document.getAccessRights();

				rights.setOthersAccess((byte)4);

				document.setAccessRights(rights);

			}

		}

	}

	/**
	 * Returns at least 40 entries, null where no title is stored; longer lists are kept whole.
	 */
	public static String[] getTitles (Document portals) {
		if (portals == null) {
			return new String[40];
		}
		String value = portals.stringValue("PortalTitles");
		String [] result; 
		if (value == null || value.isEmpty()) {
			result = new String[40];
		} else {
			// Splits on separators not preceded by a backslash and drops whitespace around them;
			// split also drops trailing empty entries, so "A;;" yields just "A".
			result = value.split("\\s*(?<!\\\\)" + TITLE_SEPARATOR + "\\s*");
			for (int i=0; i<result.length; i++) {
				String title = result[i]; 
				if (title != null) {
					title = title.trim();
					// Unescapes separators: "Home ; A\;B" becomes "Home" and "A;B".
					title = title.replaceAll("\\\\" + TITLE_SEPARATOR, TITLE_SEPARATOR);
				}
				result[i] = title;
			}
			if (result.length < 40) {
				String[] tmp = result;
				result = new String[40];
				System.arraycopy(tmp, 0, result, 0, tmp.length);
			}
		}
		return result;
	}

	/**
	 * Joins the titles into PortalTitles, escaping separators inside a title; null entries become
	 * empty segments, so ["A;B", null, "C"] gives "A\;B;;C". Does nothing without a PortalTitles
	 * field or titles, and does not save.
	 */
	public static void setTitles (Document portals, String[] titles) {

		if (portals == null) {
			return;
		}

		if (! portals.has("PortalTitles")) {
			return;
		}

		if (titles == null || titles.length == 0) {
			return;
		}

		StringBuilder result = new StringBuilder();
		String separator = "";

		for (String title : titles) {
			result.append(separator);
			separator = TITLE_SEPARATOR;
			if (title != null) {
				title = title.trim();
				title = title.replaceAll(TITLE_SEPARATOR, "\\\\" + TITLE_SEPARATOR);
				result.append(title);
			}

		}

		portals.set("PortalTitles", result.toString());

	}

}
