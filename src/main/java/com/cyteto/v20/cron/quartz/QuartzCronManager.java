package com.cyteto.v20.cron.quartz;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.cron.CronJob;

import org.apache.log4j.Logger;
import org.picocontainer.Startable;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Runs the cron jobs of the server with a Quartz scheduler (in memory). Jobs are scheduled by name;
 * scheduling a name again replaces the job.
 */
public class QuartzCronManager implements ServerComponent, Startable {

	private static Logger logger = Logger.getLogger( "bsm.cron" );

	private Scheduler scheduler;


	@Override
	public synchronized void start() {
		try {
			getScheduler().start();
		}
		catch ( SchedulerException ex ) {
			logger.error( "Cron scheduler could not be started", ex );
		}
	}


	@Override
	public synchronized void stop() {
		if ( scheduler != null ) {
			try {
				scheduler.shutdown( false );
			}
			catch ( SchedulerException ex ) {
				logger.error( "Cron scheduler could not be stopped", ex );
			}
			scheduler = null;
		}
	}


	/**
	 * Runs the job class at the times of the cron expression (Quartz syntax, with seconds).
	 */
	public synchronized void schedule( String name, Class<? extends CronJob> jobClass, String cronExpression )
		throws SchedulerException {
		JobKey key = new JobKey( name, "bsm" );
		Scheduler s = getScheduler();
		s.deleteJob( key );
		s.scheduleJob(
			JobBuilder.newJob( jobClass ).withIdentity( key ).build(),
			TriggerBuilder.newTrigger().withIdentity( name, "bsm" )
				.withSchedule( CronScheduleBuilder.cronSchedule( cronExpression ) ).build() );
		logger.info( "Cron job '" + name + "' (" + jobClass.getName() + ") scheduled: " + cronExpression );
	}


	private Scheduler getScheduler() throws SchedulerException {
		if ( scheduler == null ) {
			scheduler = StdSchedulerFactory.getDefaultScheduler();
		}
		return scheduler;
	}

}
