/*
 * Scheduled job built on the cron base class; its executeImpl body is empty, so it adds no work of
 * its own when it is triggered.
 */
package com.cyteto.v20.datamagick;

import com.cyteto.v20.cron.base.AbstractCronJob;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DataMagickDaemon extends AbstractCronJob {


  @Override
  protected void executeImpl( JobExecutionContext context )
    throws JobExecutionException {

  }

}
