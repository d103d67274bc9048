package com.cyteto.v20.mail.mail2.persistency;

/**
 * Names of the fields of the stored "Mail" documents and of the system folders.
 */
public interface MailerFields {

  public static final String MAIL_DATASTORE = "Mail";
  public static final String MAIL_TYPE = "Mail";

  public static final String INBOX = "INBOX";
  public static final String DRAFTS = "DRAFTS";
  public static final String SCHEDULED = "SCHEDULED";
  public static final String SENT = "SENT";
  public static final String FAILED = "FAILED";

  /** Number of text slots Text0..Text9 */
  public static final int TEXT_SLOTS = 10;
  /** Size of one text slot */
  public static final int TEXT_SLOT_SIZE = 250;

}
