package com.cyteto.v20.flow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.log.Log;

/**
 * What the steps of a running flow share: the session they run in and the log they write to.
 */
public class FlowContext {

    private Application application;
    private Log log;


    public FlowContext( Application application, Log log ) {
        this.application = application;
        this.log = log;
    }


    public Application getApplication() {
        return application;
    }


    public Log getLog() {
        return log;
    }

}
