package com.cyteto.v20.flow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.flow.base.FlowLog;

/**
 * Runs flows in a session, writing their messages to the server's flow log.
 */
public class FlowManager implements ServerComponent {

    private FlowLog flowLog;


    public FlowManager( FlowLog flowLog ) {
        this.flowLog = flowLog;
    }


    public void run( Flow flow, Application application ) {
        flow.run( new FlowContext( application, flowLog ) );
    }

}
