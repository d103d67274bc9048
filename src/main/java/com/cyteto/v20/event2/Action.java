/*
 * Holds one configured action read from an action document and carries it out for an event. The
 * constructor resolves the executing user, the condition name, recipients (directly listed users
 * plus members of linked groups) and up to five sub-actions, the latter through the shared Actions
 * cache. perform runs only when the named condition holds and dispatches on the Name value: Mail
 * merges subject and message as Velocity templates, then saves a draft, asks for confirmation or
 * queues sending; TimedAction queues an EventTask; Compound performs each sub-action in order.
 * Mail sending and timed tasks go through one lazily created single-thread executor shared by all
 * instances.
 */
package com.cyteto.v20.event2;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Directories;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.gui.velocity.util.VelocityUtils;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.base.Log4JLog;
import com.cyteto.v20.mail.mail2.MailPart;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.base.SimpleMail;
import com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope;
import com.cyteto.v20.mail.mail2.recipient.EMailRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedExternalRecipient;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecipient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Action {
	
	/**
	 * Shared by every Action and created on first use in timedAction or sendMail; having one
	 * thread, it runs queued mails and timed tasks one at a time in submission order.
	 */
	private static ExecutorService executor;
	private String clientId;
	private DocumentLink link;
	private String name;
	private String description;
	private String condition;
	private String subject;
	private String message;
	private String mode;
	private User user;
	private Set<User> recipients = new HashSet<User>();
	private String contextRecipient;
	private boolean draft = false;
	private boolean confirm = false;
	private boolean sendToExecutor = false;
	private DocumentLink timedAction;
	private List<Action> compound = new ArrayList<Action>();
	
	public Action(Document action, Actions actions) {
		Application application = action.getApplication();
		AccessManager accessManager = application.getAccessManager();
		this.clientId = action.getClientId();
		this.link = action.createDocumentLink();
		name = action.stringValue("Name");
		description = action.stringValue("Description");
		DocumentLink value = action.documentLinkValue("User");
		if (value != null)
			user = accessManager.getUserById(clientId, Integer.valueOf(value.getKey(0)));
		// A condition document that cannot be loaded is logged and leaves condition null, which
		// checkCondition treats as satisfied.
		if (!action.getValue("Condition").isNull()) {
			try {
				Document document = application.load(action.documentLinkValue("Condition"));
				condition = document.stringValue("Name");
			}
			catch (DataNotFoundException ex) {
				application.log(ex);
			}
		}
		subject = action.stringValue("Subject");
		message = action.stringValue("Message");
		mode = action.stringValue("Mode");
		draft = action.booleanValue("Draft");
		confirm = action.booleanValue("Confirm");
		sendToExecutor = action.booleanValue("SendToExecutor");
		contextRecipient = action.stringValue("ContextRecipient");
		ValueList list = action.collectionValue("Recipients");
		for (Value v : list) {
			value = v.documentLinkValue();
			if (value != null) {
				User recipient = accessManager.getUserById(clientId, Integer.valueOf(value.getKey(0)));
				if (recipient != null)
					recipients.add(recipient);
			}
		}
		list = action.collectionValue("RecipientGroups");
		for (Value v : list) {
			value = v.documentLinkValue();
			if (value != null) {
				Group group = accessManager.getGroupById(clientId, Integer.valueOf(value.getKey(0)));
				if (group != null) {
					// Each group member id is resolved on its own, and ids that resolve to no user
					// are skipped.
					for (Integer key : group.getUsers()) {
						User recipient = accessManager.getUserById(clientId, key);
						if (recipient != null)
							recipients.add(recipient);
					}
				}
			}
		}
		timedAction = action.documentLinkValue("TimedAction");
		// Sub-actions come from fields Action0 to Action4 and are fetched through actions, which
		// caches per client and link, so a sub-action used by several compounds is built once per
		// Actions instance.
		for (int i = 0; i < 5; i++) {
			String field = "Action" + i;
			if (!action.getValue(field).isNull()) {
				Action subAction = actions.getAction(clientId, action.documentLinkValue(field), application);
				compound.add(subAction);
			}
		}
	}

	/**
	 * A null or NONE mode suppresses mail completely, and confirmation is requested only for mail
	 * that would be sent, never for drafts; Script and Query names do nothing here.
	 */
	public void perform(EventContext context) {
		if (checkCondition(context)) {
			if (isMail()) {
				if (mode != null && !mode.equals(NotificationType.NONE.getName())) {
					if (confirm && !draft) {
						confirmMail(context);
					}
					else {
						mail(context);
					}
				}
			}
			else if (isTimedAction()) {
				timedAction(context);
			}
			else if (isCompound()) {
				for (Action subAction : compound) {
					subAction.perform(context);
				}
			}
		}
	}

	private boolean checkCondition(EventContext context) {
		boolean valid = true;
		if (condition != null) {
			valid = ConditionManager.getInstance().isTrue(condition, context.getDocument(), context.getApplication());
		}
		return valid;
	}
	
	/**
	 * Replaces the context's application with one running as the configured user, or as the
	 * current user when none is set; setApplication also reloads the document under that
	 * application.
	 */
	private void linkContext(EventContext context) {
		context.setApplication(new UserApplication(user != null ? user : context.getApplication().getUser()));
	}
	
	/**
	 * The mail is built and sent only after the user answers OK; Cancel drops it.
	 */
	private void confirmMail(final EventContext context) {
		LocalizeableObject message = Phrase.pleaseConfirm(Loc.name("Mail").append(" - ", description));
		BSM.answer(context.getApplication(), message, new AnswerListener() {
			@Override
			public void afterAnswer( BSM.Answer answer) {
				if (answer == BSM.Answer.OK) {
					Action.this.mail(context);
				}
			}
		}, BSM.Answer.OK, BSM.Answer.CANCEL);
	}

	private void mail(EventContext context) {
		// Must run first so that the application, user and document put into the template data
		// belong to the linked user application.
		linkContext(context);
		Application application = context.getApplication();
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("application", application);
		data.put("user", context.getApplication().getUser());
		data.put("document", context.getDocument());
		data.put("action", Loc.local("Action", context.getAction()).toString(application));
		String mailSubject = VelocityUtils.mergeString(application, subject, data);
		String mailMessage = VelocityUtils.mergeString(application, message, data);
		// createMail returns null when no recipient remains, and then nothing is saved or sent.
		SimpleMail mail = createMail(application, mailSubject, mailMessage, context.getDocument(), recipients, mode);
		if (mail != null) {
			if (draft) {
				mail.setFolder("DRAFTS");
				try {
					mail.save();
				}
				catch (Exception ex) {
					application.log(ex);
				}
			}
			else {
				sendMail(mail, application);
			}
		}
	}

	/**
	 * Only the first key of the timed action link is handed to the EventTask; without a link
	 * nothing is queued.
	 */
	private void timedAction(EventContext context) {
		if (timedAction != null) {
			if (executor == null) {
				executor = Executors.newSingleThreadExecutor();
			}
			executor.submit(new EventTask(timedAction.getKey(0)));
		}
	}

	/**
	 * The sender is the current application user. mode is non-null here because perform checks it
	 * before mail is built.
	 */
	private SimpleMail createMail(Application application, String mailSubject, String mailMessage, Document document, Set<User> recipients, String mode) {
		MailRecipient mailSender = new InternalMailRecipient(application.getUser());
		Set<MailRecipient> mailRecipients = new HashSet<MailRecipient>();
		Set<User> recipientUsers = new HashSet<User>(recipients);
		if (contextRecipient != null) {
			Value recipient = document.getLinked(contextRecipient, false);
			// Only a linked value whose type code is 8 is resolved; a directory user joins the
			// normal recipient users, otherwise an external recipient with an address is added
			// directly in ALL or EXTERNAL_MAIL mode.
			if (J.notNull(recipient) && recipient.getType() == 8) {
				DirectoryService service = Directories.getInstance(application);
				User contextUser = service.getUser(clientId, recipient.documentLinkValue());
				if (contextUser != null) {
					recipientUsers.add(contextUser);
				}
				else {
					if (mode.equals(NotificationType.ALL.getName()) || mode.equals(NotificationType.EXTERNAL_MAIL.getName())) {
						MailRecipient externalRecipient = new EntityBasedExternalRecipient(service, clientId, recipient.documentLinkValue());
						if (externalRecipient != null && externalRecipient.getEMailAddress() != null)
							mailRecipients.add(externalRecipient);
					}
				}
			}
		}
		if (sendToExecutor) {
			recipientUsers.add(application.getUser());
		}
		// ALL gives each user both an internal and an e-mail recipient, INTERNAL_MAIL only
		// internal ones, EXTERNAL_MAIL only addresses; for example two users in ALL mode, one
		// without an address, give three recipients.
		if (mode.equals(NotificationType.ALL.getName()) || mode.equals(NotificationType.INTERNAL_MAIL.getName())) {
			for (User recipient : recipientUsers) {
				mailRecipients.add(new InternalMailRecipient(recipient));
			}
		}
		if (mode.equals(NotificationType.ALL.getName()) || mode.equals(NotificationType.EXTERNAL_MAIL.getName())) {
			for (User recipient : recipientUsers) {
				MailRecipient externalRecipient = new EMailRecipient(recipient.getEmail());
				if (externalRecipient != null && externalRecipient.getEMailAddress() != null)
					mailRecipients.add(externalRecipient);
			}
		}
		if (mailRecipients.size() > 0) {
			SimpleMailEnvelope envelope = new SimpleMailEnvelope(mailSender);
			for (MailRecipient recipient :  mailRecipients) {
				envelope.addRecipient(recipient);
			}
			// The merged message is followed by a second part linking to the triggering document.
			SimpleMail mail = new SimpleMail(application, envelope, mailSubject, (byte) 1);
			mail.addPart(new MailPart(mailMessage));
			mail.addPart(new MailPart(document.createDocumentLink()));
			return mail;
		}
		return null;
	}

	/**
	 * Sending is queued with the application's Log4JLog component, so perform returns before the
	 * mail goes out.
	 */
	private void sendMail(SimpleMail mail, Application application) {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		Log4JLog log = application.getComponentOfType(Log4JLog.class);
		executor.submit(new EventTask(mail, log));
	}
	
	/**
	 * The type checks compare the exact Name value, which must not be null.
	 */
	public boolean isMail() {
		return name.equals("Mail");
	}
	
	public boolean isTimedAction() {
		return name.equals("TimedAction");
	}
	
	public boolean isScript() {
		return name.equals("Script");
	}
	
	public boolean isQuery() {
		return name.equals("Query");
	}
	
	public boolean isCompound() {
		return name.equals("Compound");
	}

	public String getClientId() {
		return clientId;
	}

	public DocumentLink getLink() {
		return link;
	}

	public String getName() {
		return name;
	}

	public String getCondition() {
		return condition;
	}

	public String getSubject() {
		return subject;
	}

	public String getMessage() {
		return message;
	}

	public String getMode() {
		return mode;
	}

	public List<Action> getCompound() {
		return compound;
	}

	@Override
	public String toString() {
		return name + " " + description;
	}
	
}
