package com.cyteto.v20.mail;

/**
 * Names shared by the mailer classes: the view definitions of the mail layouts.
 */
public interface Definitions {

  /** Layout definition of a mail */
  public static final String IS_MAIL = "IS_MAIL";

  /** Layout definition of an SMS */
  public static final String IS_SMS = "IS_SMS";

  /** Layout definition set when the full mailer is configured */
  public static final String FULL_MAILER = "FullMailer";

}
