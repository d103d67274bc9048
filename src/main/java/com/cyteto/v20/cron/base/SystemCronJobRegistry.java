package com.cyteto.v20.cron.base;

import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.cron.quartz.QuartzCronManager;
import com.cyteto.v20.history.HistoryDaemon;

import org.apache.log4j.Logger;
import org.picocontainer.Startable;

/**
 * Schedules the cron jobs the core runs by itself: the purge of the history (every night at
 * 3:00) when the History module is configured.
 */
public class SystemCronJobRegistry implements ServerComponent, Startable {

	private static Logger logger = Logger.getLogger( "bsm.cron" );

	private static final String HISTORY_PURGE = "0 0 3 * * ?";

	private final QuartzCronManager cronManager;


	public SystemCronJobRegistry( QuartzCronManager cronManager ) {
		this.cronManager = cronManager;
	}


	@Override
	public void start() {
		if ( ConfigDatastore.has( "Module", "History" ) ) {
			try {
				cronManager.schedule( "System.HistoryPurge", HistoryDaemon.class, HISTORY_PURGE );
			}
			catch ( Exception ex ) {
				logger.error( "History purge could not be scheduled", ex );
			}
		}
	}


	@Override
	public void stop() {
	}

}
