/*
 * Builds one multipart SMTP message from text, HTML, file attachments and links, then sends it
 * through a configured SMTP server. The constructors create the message and a single body part
 * that stays first in the part list. The add methods either append text to that body or, when
 * merging is off, add new parts, and addFile appends attachment parts. sendTo comes after all
 * content is added: it sets sender, envelope sender, recipients and reply-to, wraps every
 * collected part into one multipart, opens its own SMTP session and sends. Two settings, read when
 * each object is created, decide whether content is HTML and whether text is merged into the one
 * body.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.application.Encodings;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.MailPart;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.SmtpServer;
import com.sun.mail.smtp.SMTPMessage;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * Utility class to manage and send e-mails in multipart format.
 */

public final class EMail {

	/**
	 * Charset name used both for the subject and for the charset parameter of every text part this
	 * class writes.
	 */
	private static final String ENCODING = Encodings.UTF_8.name();

        // the actual mail
	protected SMTPMessage msg;

        // message parts
	private final List<BodyPart> parts = new ArrayList<>();

        // system configuration
	protected SystemConfig systemConfig;

	// The mail body
	private final MimeBodyPart body;

	/**
	 * Maps to the values of the Content-Disposition header of attachment parts.
	 */
	public enum ContentDisposition {

		INLINE, ATTACHMENT;

		/**
		 * A null disposition falls back to ATTACHMENT, and every value other than INLINE yields
		 * "attachment".
		 */
		private static String getDisposition(ContentDisposition disposition) {
			if (disposition == null) {
				disposition = ATTACHMENT;
			}
			switch (disposition) {
			case INLINE:
				return "inline";
			default:
				return "attachment";
			}
		}

	}


	// Toggle settings
	final boolean ENABLE_HTML = BsmProperties.getBoolean("mail.parts.enableHtml", true);
	/**
	 * When true, all text goes into the single body part; when false, each call to addBodyContent
	 * adds a new part to the list.
	 */
	final boolean MERGE_BODY = BsmProperties.getBoolean("mail.parts.mergeMultipartBody", true);
	/**
	 * When set to a non-blank value, its trimmed value replaces the multipart subtype that sendTo
	 * would otherwise choose.
	 */
	private final String DISPOSITION_OVERWRITE = BsmProperties.get("mail.multipart.disposition_overwrite");

        //---------------------------------------------------------------------------------------
        // Creates an email from a mail
        //---------------------------------------------------------------------------------------

	public EMail(Mail mail, SystemConfig systemConfig, Translator translator) throws EMailException {
		// Delegation comes first so that msg and body exist before any part content is added.
		this(mail.getSubject(), systemConfig);
		MailPart[] mailParts = mail.getMailParts();
		// A null part array is treated as empty, which leaves a mail holding only the empty body.
		if (mailParts == null) {
			mailParts = new MailPart[0];
		}
		for (MailPart mailPart : mailParts) {
			// One part can contribute text, a file, a document link and a URL; the checks are
			// independent and run in this order, so a single part may add several pieces.
			String partText = mailPart.getPreparedText(true);
			if (partText != null) {
				// Because addText forwards to addHtml whenever HTML is enabled, both branches end
				// in addHtml in that case, with newlines turned into <br>.
				if (mailPart.getIsHtml() && ENABLE_HTML) {
					addHtml(partText);
				} else {
					addText(partText);
				}
			}
			File file = mailPart.getFile();
			if (file != null) {
				// The content id is passed only when the part has one; a null disposition becomes
				// "attachment". A missing file makes addFile throw, which aborts this constructor.
				addFile(file, mailPart.hasContentId() ? mailPart.getContentId() : null, mailPart.getContentDisposition());
			}
			DocumentLink link = mailPart.getDocumentLink();
			if (link != null) {
				// The link URL is built from the current owner's client access mask; both the URL
				// and the caption are escaped, so quotes cannot break out of the href attribute.
				String url = Server.getServer().createExternalDocumentURL(mail.getCurrentOwner().getClientAccessMask(), link);
				if (ENABLE_HTML) {
					String caption = translator.getCaption(link);
					String linkString = "<a href=\"" + escapeHtml(url) + "\">" + escapeHtml(caption) + "</a>";
					this.addHtml(linkString);
				} else { // don't know what to do instead..
					this.addText(url);
				}
			}
			Value url = mailPart.getUrl();
			if (Value.notNull(url)) {
				if (ENABLE_HTML) {
					// The escaped URL serves as both the href and the visible link text.
					String escapedUrl = escapeHtml(url.toString());
					String linkString = "<a href=\"" + escapedUrl + "\">" + escapedUrl + "</a>";
					this.addHtml(linkString);
				} else { // don't know what to do instead..
					this.addText(url.toString());
				}
			}
		}

	}

        //---------------------------------------------------------------------------------------
        // Creates a mail with a subject string
        //---------------------------------------------------------------------------------------

	public EMail(String subject, SystemConfig systemConfig) throws EMailException {
		this.systemConfig = systemConfig;

		// The JVM system properties back only the session of the message object; sending uses a
		// separate session from createSmtpSession.
		java.util.Properties props = System.getProperties();

		try {
			Session session = Session.getDefaultInstance(props, null);
			msg = new SMTPMessage(session);
			// A null subject becomes an empty one, so the message always carries a Subject header.
			msg.setSubject(subject == null ? "" : subject, ENCODING);
			//
			//  Create body of message
			//
			body = new MimeBodyPart();
			// The body starts as empty plain text. addBodyContent reads this content, and because
			// it is empty the first added text gets no separator.
			body.setContent("", "text/plain; charset=" + ENCODING);
			// The body is always the first entry of parts, so it comes before any attachment in
			// the sent multipart.
			parts.add(body);
		} catch (MessagingException ex) {
			throw new EMailException(ex);
		}
	}

	/**
	 * "&" must be replaced first, or the "&" in the entities added later would be escaped again.
	 * Example: a<"b" becomes a&lt;&quot;b&quot;. A null input yields the text "null".
	 */
	private static String escapeHtml(String text) {
		String s = String.valueOf(text);
		s = s.replace("&", "&amp;");
		s = s.replace("<", "&lt;");
		s = s.replace(">", "&gt;");
		s = s.replace("\"", "&quot;");
		s = s.replace("'", "&#39;");
		return s;
	}

	public static String removeMailto(String mailAddress) {
		String result = null;
		if (mailAddress != null) {
			mailAddress = mailAddress.trim();
			String mailto = "mailto:";
			if (mailAddress.regionMatches(true, 0, "mailto:", 0, "mailto:".length())) {
				mailAddress = mailAddress.substring("mailto:".length());
			}
			result = mailAddress;
		}
		return result;
	}

	public void addText(String text) throws EMailException {
		if (ENABLE_HTML) {
			addHtml(text);
		} else {
			addBodyContent(text);
		}
	}

	/**
	 * Does nothing when HTML is disabled. The text is not HTML-escaped, so callers pass markup,
	 * and a null text throws NullPointerException at trim. Example: "a\nb " becomes "a<br>b".
	 */
	public void addHtml(String text) {
		if (!ENABLE_HTML) {
			return;
		}
		text = text.trim();
		text = StringUtils.replace(text, "\n", "<br>");
		text = StringUtils.replace(text, "" + StringUtils.INFINITY, "&infin;");
		addBodyContent(text);
	}

	/**
	 * Appends text after the existing body content, using the separator "<hr>" in HTML mode or a
	 * blank line otherwise. For example, body "x" plus "y" with HTML on gives "x<hr>y", typed
	 * text/html. Any exception is only logged, so the text is dropped without an error reaching
	 * the caller.
	 */
	private void addBodyContent(String text) {
		try {
			MimeBodyPart part;
			if (MERGE_BODY) {
				part = body;
			} else {
				part = new MimeBodyPart();
			}
			String content = "" + body.getContent();
			String separator = ENABLE_HTML ? "<hr>" : "\n\n";
			String type = ENABLE_HTML ? "text/html" : "text/plain";
			// Only a non-empty body gets a separator, so the first text starts the body directly.
			if (!content.isEmpty()) {
				content += separator;
			}
			part.setContent(content + text, type + ";charset=" + ENCODING);
			if (!MERGE_BODY) {
				parts.add(part);
			}
		} catch (Exception ex) {
			BsmLogger.log(ex);
		}

	}

        /**
        * Adds an attachment to the mail.
        * @param file the file to attach.
        * @param contentId the content ID (may be null)
        * @param contentDisposition the content disposition (default is "attachment")
        * @throws EMailException
        */
	public void addFile(File file, String contentId, ContentDisposition contentDisposition) throws EMailException {
		// A null or non-existent file raises EMailException with a localized message, naming the
		// file when one was given. A content id is wrapped in angle brackets as the Content-ID
		// header form, so HTML in the mail can refer to the part as cid:id.
		if ((file != null) && file.exists()) {

			MimeBodyPart mbp = new MimeBodyPart();
			FileDataSource fds = new FileDataSource(file);
			try {
				mbp.setDataHandler(new DataHandler(fds));
				mbp.setFileName(file.getName());
				if (contentId != null) {
					mbp.setContentID("<" + contentId + ">");
				}
				mbp.setDisposition(ContentDisposition.getDisposition(contentDisposition));
				parts.add(mbp);
			} catch (MessagingException e) {
				throw new EMailException(e);
			}
		} else {
			LocalizedString message = Loc.error("File does not exist");
			if (file != null) {
				message = Loc.error("File '$0' does not exist", file.getName());
			}
			throw new EMailException(null, message);
		}

	}

	/**
	 * Sends to the envelope's own recipient list, with no log for warnings about unusable
	 * addresses.
	 */
	public void sendTo(MailEnvelope envelope, SmtpServer smtp) throws EMailException {
		sendTo(envelope, envelope.getRecipients(), smtp, null);
	}

	//---------------------------------------------------------------------------------------
	//
	//		SEND EMAIL TO ITS RECIPIENTS
	//
	//		Sends the mail to the given recipients and to the CC/BCC recipients of the envelope
	//
	//---------------------------------------------------------------------------------------

	public void sendTo(MailEnvelope envelope, MailRecipient[] recipients, SmtpServer smtp, Log log) throws EMailException {
		try {

			// determines if the system sends all emails from one single email or from the
			// email of the envelope's sender. if the sender has no email address, the
			// default sender address of the smtp server is used.

			String senderEmail;
			// With the global sender option the SMTP server's address is always the From address;
			// otherwise the envelope sender's address is used, falling back to the server address
			// when the sender has none.
			if (smtp.getUseGlobalSenderAddress()) {
				senderEmail = smtp.getEmail();
			} else {
				senderEmail = removeMailto(envelope.getSender().getEMailAddress());
				if (senderEmail == null) {
					senderEmail = smtp.getEmail(); // this is the default senders mail
					BsmLogger.logger.error("No email address defined for '" + envelope.getSender() + "' Using default '" + senderEmail + "'");
				}
			}

			// Applied again because the server's address may also carry a mailto: prefix.
			senderEmail = removeMailto(senderEmail);

			msg.setFrom(new InternetAddress(senderEmail));

			// The envelope sender is the envelope's From address, or else the server's error
			// address; when both are null or empty it is left unset.
			String from = null;
			if (envelope.getFrom() != null) {
				from = envelope.getFrom().getEMailAddress();
			}
			if (from == null) {
				from = smtp.getErrorEmail();
			}
			if (from != null && !from.isEmpty()) {
				msg.setEnvelopeFrom(from);
			}

			// The first list keeps each recipient's own type, while the CC and BCC lists force
			// their type. Recipients are appended to those already on msg, so a second sendTo on
			// the same object keeps the earlier recipients.
			setRecipients(recipients, log);
			setRecipients(envelope.getCC(), RecipientType.CC, log);
			setRecipients(envelope.getBCC(), RecipientType.BCC, log);

			// Unusable addresses are skipped with a log entry, so sending fails here only when
			// none of the addresses was accepted.
			if (msg.getAllRecipients().length <= 0) {
				throw new EMailException(new NullPointerException("No recipient addresses found"));
			}

			if (envelope.getReplyTo() != null && envelope.getReplyTo().getEMailAddress() != null) {
				Address[] replyTo = new Address[1];
				replyTo[0] = new InternetAddress(removeMailto(envelope.getReplyTo().getEMailAddress()));
				msg.setReplyTo(replyTo);
			}

			MimeMultipart mp;

			// The subtype is "related" as soon as one part is inline, for example an image shown
			// through cid: in the HTML body, and "mixed" otherwise.
			if ((DISPOSITION_OVERWRITE == null) || (DISPOSITION_OVERWRITE.trim().isEmpty())) {
				String type = "mixed";
				for (BodyPart part : parts) {
					if ("inline".equals(part.getDisposition())) {
						type = "related";
						break;
					}
				}
				mp = new MimeMultipart(type);
			} else {
				mp = new MimeMultipart(DISPOSITION_OVERWRITE.trim());
			}

			// Parts keep the order in which they were added, with the body first.
			for (BodyPart part : parts) {
				mp.addBodyPart(part);
			}
			msg.setContent(mp);

			Instant now = LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant();
			msg.setSentDate(Date.from(now));

			String host = smtp.getServer();
			// A missing or blank host fails before any connection attempt.
			if (host == null || host.trim().isEmpty()) {
				throw new EMailException(new MessagingException(), new LocalizedString("Error", "Email server not properly configured"));
			}
			int port = smtp.getPort();
			String username = smtp.getUser();
			String password = smtp.getPassword();

			// The session is built from the server settings, separately from the session that
			// created msg.
			Session session = createSmtpSession(smtp);

			Transport transport = session.getTransport("smtp");

			transport.connect(host, port, username, password);
			// saveChanges refreshes the message headers to match the multipart content set above
			// before the message goes out.
			msg.saveChanges();
			transport.sendMessage(msg, msg.getAllRecipients());
			transport.close();

		} catch (MessagingException ex) {
			throw new EMailException(ex);
		}
	}

	/**
	 * Starts from a copy of every system property whose key begins with "mail."; each value is
	 * cast to String, so a non-string value throws ClassCastException. TLS is always set
	 * explicitly, while auth is set only when enabled. No authenticator is given, and sendTo
	 * passes the credentials to connect instead.
	 */
	public static Session createSmtpSession(SmtpServer smtp) {

		Properties properties = new Properties();

		for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
			String key = entry.getKey() + "";
			if (key.startsWith("mail.")) {
				properties.setProperty(key, (String) entry.getValue());
			}
		}

		boolean useTLS = smtp.getUseTls();
		properties.setProperty("mail.smtp.starttls.enable", useTLS ? "true" : "false");

		if (smtp.getUseAuthentication()) {
			properties.setProperty("mail.smtp.auth", "true");
		}

		Session session = Session.getInstance(properties, null);

		if (smtp.getTransportProtocol() != null) {
			properties.setProperty("mail.transport.protocol", smtp.getTransportProtocol());
		}

		if (smtp.getSmtpSslProtocols() != null) {
			properties.setProperty("mail.smtp.ssl.protocols", smtp.getSmtpSslProtocols());
		}

		// Server-specific properties are put last, so they overwrite keys of the same name already
		// in properties.
		if (smtp.getProperties() != null) {
			properties.putAll(smtp.getProperties());
		}

		return session;
	}

	private void setRecipients(MailRecipient[] recipients, Log log) throws MessagingException {
		setRecipients(recipients, null, log);
	}

	/**
	 * A null type means each recipient's own type is used. A null address is only logged, and any
	 * failure while adding an address, including a malformed one, is logged and reported to the
	 * optional log before the loop goes on to the next recipient.
	 */
	private void setRecipients(MailRecipient[] recipients, RecipientType overwriteRecipientType, Log log) throws MessagingException {

		for (MailRecipient recipient : recipients) {

			String address = removeMailto(recipient.getEMailAddress());

			if (address == null) {
				BsmLogger.logger.fatal("Error, empty email address for recipient '" + recipient + "'");
			} else {
				try {
					RecipientType type = overwriteRecipientType;
					if (type == null) {
						// null means to take recipient's type
						type = recipient.getType().toRecipientType();
					}
					msg.addRecipient(type, new InternetAddress(address));
				} catch (Throwable ex) {
					BsmLogger.logger.fatal("Error in resolving email address of recipient '" + recipient + "' - address was: '" + address + "'", ex);
					if (log != null) {
						// Notify, but continue - there might be other valid recipients
						log.warn(null, ex);
					}
				}
			}

		}
	}

}
