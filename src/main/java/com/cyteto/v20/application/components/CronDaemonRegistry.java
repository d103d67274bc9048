package com.cyteto.v20.application.components;

import com.cyteto.v20.J;
import com.cyteto.v20.cron.CronJob;
import com.cyteto.v20.cron.quartz.QuartzCronManager;
import com.cyteto.v20.document.Document;

import org.apache.log4j.Logger;
import org.picocontainer.Startable;

/**
 * Schedules the daemons of the Config datastore whose class is a {@link CronJob} (the server
 * starts only the other daemons). A "Daemon" document gives "Name", "Classname" (optionally with
 * the prefix "pico:"), "Active" and the cron expression in "Cron".
 */
public class CronDaemonRegistry implements ServerComponent, Startable {

  private static Logger logger = Logger.getLogger( "bsm.cron" );

  private final QuartzCronManager cronManager;


  public CronDaemonRegistry( QuartzCronManager cronManager ) {
    this.cronManager = cronManager;
  }


  @Override
  @SuppressWarnings("unchecked")
  public void start() {
    for ( String name : ConfigDatastore.findAll( "Daemon" ) ) {
      try {
        Document config = ConfigDatastore.readConfigDocument( "Daemon", name );
        if ( config == null || !config.booleanValue( "Active" ) ) {
          continue;
        }
        Class<?> jobClass = Class.forName( PicoRepositories.getClassName( config.stringValue( "Classname" ) ) );
        if ( !CronJob.class.isAssignableFrom( jobClass ) ) {
          continue;
        }
        String cron = config.stringValue( "Cron" );
        if ( J.isEmpty( cron ) ) {
          logger.warn( "Cron daemon '" + name + "' has no cron expression and is not scheduled" );
          continue;
        }
        cronManager.schedule( config.stringValue( "Name" ), (Class<? extends CronJob>) jobClass, cron );
      }
      catch ( Exception ex ) {
        logger.error( "Cron daemon '" + name + "' could not be scheduled", ex );
      }
    }
  }


  @Override
  public void stop() {
  }

}
