package com.cyteto.v20.flow;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.LogMessage;

/**
 * A named flow. Its steps are linked to each other; the flow itself holds only the trigger
 * that starts it.
 */
public class Flow {

    private String name;
    private Trigger entryTrigger;


    public Flow( String name, Trigger entryTrigger ) {
        this.name = name;
        this.entryTrigger = entryTrigger;
    }


    public void run( FlowContext context ) {
        context.getLog().log( new LogMessage( LogLevel.INFO, new LocalizedString( "Flow", "Starting flow $0", name ) ) );
        entryTrigger.fire( context );
        context.getLog().log( new LogMessage( LogLevel.INFO, new LocalizedString( "Flow", "Flow $0 finished", name ) ) );
    }

}
