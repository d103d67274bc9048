package com.cyteto.v20.cron;

import org.quartz.Job;

/**
 * A job run by the cron manager at the times given by a cron expression. A "Daemon" config
 * document whose class is a CronJob is scheduled instead of started as a daemon.
 */
public interface CronJob extends Job {

}
