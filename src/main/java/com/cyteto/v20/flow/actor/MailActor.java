/*
 * Sends one mail per flow item. The item is wrapped in an ItemTemplateContext inside a
 * VelocityTemplateContext, and the application is put under "application". The mail template then
 * builds the mail from that context, and BsmMailer sends it using the flow's log. Only
 * TemplatingException is caught and logged as an error; any other exception from building or
 * sending reaches the caller.
 */
package com.cyteto.v20.flow.actor;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailTemplate;
import com.cyteto.v20.templating.TemplateContext;
import com.cyteto.v20.templating.TemplatingException;
import com.cyteto.v20.templating.velocity.impl.VelocityTemplateContext;

public class MailActor implements Actor {

	private MailTemplate mailTemplate;
	private BsmMailer    mailSender;
	
	public MailActor( BsmMailer mailSender, MailTemplate mailTemplate ) {
		this.mailSender  = mailSender;
		this.mailTemplate = mailTemplate;
	}
	
	@Override
	public void act( DataItem item, FlowContext context ) {
		
		try {
		
			// A new context is built for each item, so no values carry over between items.
			TemplateContext velocityContext = new VelocityTemplateContext( new ItemTemplateContext( item ) );
			
			velocityContext.put( "application", context.getApplication() );
			
			Mail mail = mailTemplate.createMail( context.getApplication(), velocityContext );
			
			mailSender.send( mail, context.getLog() );
			
		} catch( TemplatingException ex ) {
			
			context.getLog().log( new LogMessage(
							
				LogLevel.ERROR,
				new LocalizedString( "System", "Error while creating mail" ),
				ex ) );
			
		}
		
	}

}
