package com.cyteto.v20.cron.base;

import com.cyteto.v20.cron.CronJob;

import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Base of the cron jobs: runs {@link #executeImpl} and logs how long it took. A job is not run
 * again while its previous run still goes on.
 */
@DisallowConcurrentExecution
public abstract class AbstractCronJob implements CronJob {

	private static Logger logger = Logger.getLogger( "bsm.cron" );


	@Override
	public void execute( JobExecutionContext context ) throws JobExecutionException {
		long start = System.currentTimeMillis();
		try {
			executeImpl( context );
		}
		finally {
			logger.info( getClass().getSimpleName() + " ran " + ( System.currentTimeMillis() - start ) + " ms" );
		}
	}


	protected abstract void executeImpl( JobExecutionContext context ) throws JobExecutionException;


	/**
	 * True once the thread running the job has been interrupted; a long job then stops early.
	 */
	protected boolean isInterrupted() {
		return Thread.currentThread().isInterrupted();
	}


	/**
	 * Asks the virtual machine to free the memory that the finished work left behind.
	 */
	protected void freemem() {
		Runtime runtime = Runtime.getRuntime();
		long before = runtime.totalMemory() - runtime.freeMemory();
		runtime.gc();
		logger.info( getClass().getSimpleName() + " freed " + ( before - ( runtime.totalMemory() - runtime.freeMemory() ) ) / 1024 + " KB" );
	}

}
