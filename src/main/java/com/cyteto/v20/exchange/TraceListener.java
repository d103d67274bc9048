package com.cyteto.v20.exchange;

import com.cyteto.v20.application.BsmLogger;

import microsoft.exchange.webservices.data.misc.ITraceListener;

/**
 * Writes the trace of the Exchange web service calls to the debug log.
 */
public class TraceListener implements ITraceListener {

	@Override
	public void trace( String traceType, String traceMessage ) {
		if ( BsmLogger.logger.isDebugEnabled() ) {
			BsmLogger.logger.debug( "Exchange " + traceType + ": " + traceMessage );
		}
	}

}
