/*
 * Collects HTML and file parts into one multipart/related container and gives each a Content-ID,
 * so HTML elsewhere in the mail can refer to them through cid: URLs. A counter builds default
 * names from toString() plus a number. addPart stamps the disposition and Content-ID and returns
 * the id without angle brackets. getBodyPart wraps the container as a single part, and add nests
 * another container inside this one.
 */
package com.cyteto.v20.util;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/**
 * Helper class for EMail class.
 */

public class EMailPart {

	private static final Logger logger = Logger.getLogger("bsm.mail");

	protected MimeMultipart data;
	/**
	 * Decides for every added part whether it is inline, with no file name, or an attachment named
	 * after its id.
	 */
	protected boolean inline;
	protected int id;

	/**
	 * Unboxing makes a null argument throw NullPointerException.
	 */
	public EMailPart(Boolean inline) throws EMailException {
		this(inline.booleanValue());
	}

	public EMailPart(boolean inline) throws EMailException {
		try {
			this.inline = inline;
			data = new MimeMultipart();
			data.setSubType("related");
			id = 0;
		} catch (MessagingException ex) {
			throw new EMailException(ex);
		}
	}

	/**
	 * Prefixes "cid:" to the purified id, giving the URL form that HTML uses to reference a part
	 * by its Content-ID.
	 */
	public static String getURLToID(String id) {
		return "cid:" + StringUtils.purifyFileName(id);
	}

	/**
	 * The current counter value becomes the name before the counter advances; addPart advances it
	 * once more.
	 */
	public String addHTML(String html) throws EMailException {
		String name = getActualID();
		id++;
		return addHTML(html, name);
	}

	/**
	 * A null name falls back to a generated one.
	 */
	public String addHTML(String html, String name) throws EMailException {
		if (name == null) {
			return addHTML(html);
		}
		try {
			MimeBodyPart mbp = new MimeBodyPart();
			// setText types the part as plain text, so the header is set afterwards to make it
			// text/html.
			mbp.setText(html);
			mbp.setHeader("Content-Type", "text/html");
			return addPart(mbp, name);
		} catch (MessagingException ex) {
			throw new EMailException(ex);
		}
	}

	public String getActualID() {
		return getIDString(id);
	}

	public String getFutureID() {
		return getIDString(id + 1);
	}

	/**
	 * Example: a counter value of 3 gives toString() + ":3".
	 */
	private String getIDString(int id) {
		return toString() + ":" + Integer.valueOf(id).toString();
	}

	/**
	 * The Content-ID is set to "<name>", then read back from the last part in the container with
	 * the brackets removed, for example "<p:2>" gives "p:2".
	 */
	public String addPart(MimeBodyPart part, String name) throws EMailException {
		try {

			if (inline) {
				part.setDisposition("inline");
			} else {
				part.setDisposition("attachment");
				part.setFileName(name);
			}
			part.setHeader("Content-ID", "<" + name + ">");
			data.addBodyPart(part);
			int count = data.getCount();
			MimeBodyPart localPart = (MimeBodyPart) data.getBodyPart(count - 1);
			id++;
			String cid = localPart.getContentID();
			return cid.substring(1, cid.length() - 1);
		} catch (MessagingException ex) {
			Logger.getLogger("bsm").error("Error adding body part", ex);
			throw new EMailException(ex);
		}
	}

	public String addFile(String filename) throws EMailException {
		String name = getActualID();
		id++;
		return addFile(filename, name);
	}


	/**
	 * The part is registered under filename itself, so its Content-ID, and its attachment file
	 * name when not inline, is the path as given.
	 */
	public String addFile(String filename, String name) throws EMailException {
		try {
			MimeBodyPart mbp = new MimeBodyPart();
			FileDataSource fds = new FileDataSource(filename);
			mbp.setDataHandler(new DataHandler(fds));
			return addPart(mbp, filename);
		} catch (MessagingException ex) {
			throw new EMailException(ex);
		}
	}

	/**
	 * Each call creates a new wrapper part around the same shared container.
	 */
	public MimeBodyPart getBodyPart() throws EMailException {
		try {
			MimeBodyPart part = new MimeBodyPart();
			part.setContent(data);
			return part;
		} catch (MessagingException ex) {
			throw new EMailException(ex);
		}
	}

	public MimeBodyPart getBodyPart(int index) throws EMailException {
		try {
			return (MimeBodyPart) data.getBodyPart(index);
		} catch (MessagingException ex) {
			throw new EMailException(ex);
		}
	}

	public int getBodyPartCount() throws EMailException {
		try {
			return data.getCount();
		} catch (MessagingException ex) {
			throw new EMailException(ex);
		}
	}

	/**
	 * The other part's container is nested as one body part; its own counter and ids are
	 * unaffected.
	 */
	public void add(EMailPart part) throws EMailException {
		try {
			data.addBodyPart(part.getBodyPart());
		} catch (MessagingException ex) {
			throw new EMailException(ex);
		}
	}

}
