/*
 * Wraps one deferred job as a Callable that returns a Log. The job either runs a named timed
 * action through the server's timed action manager or sends a mail together with its log through
 * BsmMailer. Each constructor sets only the fields for its own kind of job.
 */
package com.cyteto.v20.event2;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.Mail;

import java.util.concurrent.Callable;

public class EventTask implements Callable<Log> {
	
	private Mail mail;
	private Log log;
	private String timedAction;
	
	public EventTask( Mail mail, Log log ) {
		this.mail = mail;
		this.log = log;
	}
	
	public EventTask( String timedAction ) {
		this.timedAction = timedAction;
	}

	@Override
	public Log call() throws Exception {
		// The timed action is checked first; a task built from mail and log leaves it null.
		if ( timedAction != null ) {
			Server.getServer().getTimedActionManager().performEventAction( timedAction );
		}
		else if ( mail != null && log != null ) {
			BsmMailer.getInstance().send( mail, log );
		}
		// For timed-action tasks log was never set, so the result is null.
		return log;
	}

}
