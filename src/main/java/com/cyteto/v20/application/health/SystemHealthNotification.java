/*
 * Delivers recorded "SystemHealth" events to people: as a window for a logged-in user, as a
 * periodic mail and internal-message digest, or as a single notice about one log entry. The login
 * and mail paths each check a stored last-notification time against a configured interval (Never,
 * Hourly, Daily, Weekly, Monthly). They then query events newer than that time. The digest text is
 * built from each event's Time, Name, Description and Description2 fields.
 */
package com.cyteto.v20.application.health;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.DateTime;

import java.util.Calendar;

public class SystemHealthNotification {

	/**
	 * Interval names compared with the configured notification setting; any other value adds
	 * nothing to the last time.
	 */
	public static final String NEVER = "Never";
	public static final String HOURLY = "Hourly";
	public static final String DAILY = "Daily";
	public static final String WEEKLY = "Weekly";
	public static final String MONTHLY = "Monthly";

	/**
	 * Displays recent problems to the current user.
	 */
	public static void showSystemHealth(Application app) {
		// Shown only when a configuration exists and it says this user should be notified.
		SystemHealthConfig config = SystemHealthConfig.getInstance();
		if (config != null && config.notifyUser(app.getUser())) {

			// check last login warning
			Value lastNotification = app.getUserPreferences().get("LastSystemHealthWarning");
			// The preference is overwritten inside the check, but lastNotification still holds the
			// earlier time, so the query below returns the events since the previous warning; if
			// no time was ever stored, no Time filter is added and every health event is shown.
			if (checkLastLoginNotification(app, config, lastNotification)) {

				// gather and show problems
				CollectionDocument cdoc = getSystemHealth(app, lastNotification);
				if (cdoc.getDocumentCount() > 0) {
					try {
						app.show(cdoc);
					} catch (Exception e) {
						app.show(e);
					}
				}
			}
		}
	}

	/**
	 * Sends system health messages to all configured recipients.
	 */
	public static void sendSystemHealth(Application app) {
		SystemHealthConfig config = SystemHealthConfig.getInstance();
		if (config != null) {

			// check last mail notification
			Value lastMail = new Value(config.getLastMailNotification());
			if (checkLastMailNotification(app, config, lastMail)) {
				// The new mail time is stored before the queries and sending run, so an exception
				// while sending does not leave the old time in place; the queries still use
				// lastMail, the value read before the update.
				config.setLastMailNotification(app.getLocalTime().now());

				try {
					CollectionDocument cdoc = getSystemHealth(app, lastMail);
					if (cdoc.getDocumentCount() > 0) {
						String subject = createSubject(app, cdoc);
						String message = createMessage(cdoc);

						// send by mail
						for (String mail : config.getEmails()) {
							BSM.sendExternalMail(app, mail, subject, message);
						}
					}

					// send by internal messages
					cdoc = getSystemHealth(app, lastMail);
					if (cdoc.getDocumentCount() > 0) {
						String subject = createSubject(app, cdoc);
						String message = createMessage(cdoc);
						for (User user : config.getUsers()) {
							BSM.sendInternalMail(app, user, subject, message, SystemHealthConfig.CONFIG_LINK);
						}
					}
				} catch (Exception e) {
					app.log(e);
				}
			}
		}
	}

	/**
	 * Sends one log entry right away: a null sendTo becomes DEFAULT, NONE sends nothing, and
	 * isExternal and isInternal choose mail, internal messages or both.
	 */
	public static void send(Application app, SystemHealthLogEntry systemHealthLogEntry, NotificationType sendTo) {
		if (app != null && systemHealthLogEntry != null) {
			if (sendTo == null) {
				sendTo = NotificationType.DEFAULT;
			}

			if (sendTo.equals(NotificationType.NONE)) {
				return;
			}

			// Nothing is sent when the entry's event document cannot be found, because the subject
			// is built from its fields.
			Document document = systemHealthLogEntry.findDocument(app);

			if (document == null) {
				return;
			}

			SystemHealthConfig config = SystemHealthConfig.getInstance();

			// For Name "License" and Description "X" the subject is "System: License - X".
			String subject = "System";
			subject += ": " + document.stringValue("Name");
			subject += " - " + document.stringValue("Description");

			String message = systemHealthLogEntry.getMessage();
			// Without a stored message the body is rebuilt from the event document.
			if (message == null) {
				message = createEntryMessage(document);
			}

			try {
				if (sendTo.isExternal()) {
					for (String mail : config.getEmails()) {
						BSM.sendExternalMail(app, mail, subject, message);
					}
				}

				if (sendTo.isInternal()) {
					for (User user : config.getUsers()) {
						BSM.sendInternalMail(app, user, subject, message);
					}
				}
			} catch (Exception e) {
				app.log(e);
			}
		}
	}

	/**
	 * Example: last warning 10:00 with Hourly gives next 11:00; at 10:30 next is still later than
	 * now, so it returns false. When the check passes, now is saved as the new last warning, so it
	 * passes at most once per interval.
	 */
	private static boolean checkLastLoginNotification(Application app, SystemHealthConfig config, Value lastNotification) {
		String type = config.getLoginNotification();
		if (type.equals(NEVER)) {
			return false;
		}

		// current time
		DateTime now = app.getLocalTime().now();

		// check last notification
		if (lastNotification != null && !lastNotification.isNull()) {
			// Only the last time and the interval matter here; a first login with no stored time
			// always passes.
			DateTime last = lastNotification.dateTimeValue();
			DateTime next = new DateTime(last);
			if (type.equals(HOURLY)) {
				next.add(Calendar.HOUR, 1);
			} else if (type.equals(DAILY)) {
				next.add(Calendar.DAY_OF_MONTH, 1);
			} else if (type.equals(WEEKLY)) {
				next.add(Calendar.DAY_OF_MONTH, 7);
			} else if (type.equals(MONTHLY)) {
				next.add(Calendar.MONTH, 1);
			}

			if (next.compare(now) > 0) {
				return false;
			}
		}

		// set last notification
		app.getUserPreferences().set("LastSystemHealthWarning", new Value(now));
		return true;
	}

	/**
	 * Same interval rule as the login check, but it stores nothing itself; the caller saves the
	 * new mail time.
	 */
	private static boolean checkLastMailNotification(Application app, SystemHealthConfig config, Value lastMail) {
		String type = config.getLoginNotification();
		if (type.equals(NEVER)) {
			return false;
		}

		if (lastMail != null && !lastMail.isNull()) {
			DateTime next = new DateTime(lastMail.dateTimeValue());

			if (type.equals(HOURLY)) {
				next.add(Calendar.HOUR, 1);
			} else if (type.equals(DAILY)) {
				next.add(Calendar.DAY_OF_MONTH, 1);
			} else if (type.equals(WEEKLY)) {
				next.add(Calendar.DAY_OF_MONTH, 7);
			} else if (type.equals(MONTHLY)) {
				next.add(Calendar.MONTH, 1);
			}

			// not due yet
			if (next.compare(app.getLocalTime().now()) > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A null lastNotification drops the Time filter and returns every health event; the
	 * collection's Description is set to the localized "Problems" title used when it is shown.
	 */
	private static CollectionDocument getSystemHealth(Application app, Value lastNotification) {
		Query query = Query.create(false, "Event");
		query.setDatastore("EventLog");
		query.add("Type", "=", new Value("SystemHealth"));
		if (lastNotification != null) {
			query.add("Time", ">", lastNotification);
		}
		query.sort("Time", false);
		CollectionDocument cdoc = app.perform(query);
		cdoc.setValue("Description", Loc.name("Problems").toString(app));
		return cdoc;
	}

	private static String createSubject(Application app, CollectionDocument cdoc) {
		int count = cdoc.getDocumentCount();
		// Singular only for exactly one event; for example three events give "<application title>:
		// 3 Problems".
		String subject = count == 1 ? "Problem" : "Problems";
		subject = app.getFullApplicationTitle() + ": " + count + " " + Loc.name(subject).toString(app);
		return subject;
	}

	/**
	 * Each entry is preceded by a newline, so the body starts with an empty line.
	 */
	private static String createMessage(CollectionDocument cdoc) {
		StringBuilder sb = new StringBuilder();
		for (Document doc : cdoc) {
			sb.append("\n");
			sb.append(createEntryMessage(doc));
		}
		return sb.toString();
	}

	/**
	 * Produces "Time: Name", adds " - Description" when present, and puts Description2 on its own
	 * line when present.
	 */
	private static String createEntryMessage(Document doc) {
		StringBuilder sb = new StringBuilder();
		sb.append(doc.getValue("Time")).append(": ").append(doc.stringValue("Name"));
		String description = doc.stringValue("Description");
		if (description != null && !description.isEmpty()) {
			sb.append(" - ").append(description);
		}
		String description2 = doc.stringValue("Description2");
		if (description2 != null && !description2.isEmpty()) {
			sb.append("\n").append(description2).append("\n");
		}
		return sb.toString();
	}
}
