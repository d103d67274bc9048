package com.cyteto.v20.mail.mail2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.templating.TemplateContext;
import com.cyteto.v20.templating.TemplatingException;

/**
 * Builds a mail from a template and the values of a context.
 */
public interface MailTemplate {

  public Mail createMail( Application application, TemplateContext context ) throws TemplatingException;

}
