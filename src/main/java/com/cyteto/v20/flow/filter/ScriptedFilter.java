/*
 * Filter that delegates each item to an ActionCommand, handing it a map that holds the item under
 * "source" and the flow context under "context". The filter returns whatever the command left in
 * that map under "target"; if nothing was stored there, the result is null.
 */
package com.cyteto.v20.flow.filter;

import bsh.EvalError;

import com.cyteto.v20.BSM;
import com.cyteto.v20.action.ActionCommand;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class ScriptedFilter extends AbstractFilter {

    private ActionCommand actionCommand;


    public ScriptedFilter( Target target, ActionCommand actionCommand ) {
        super( target );
        this.actionCommand = actionCommand;
    }


    @Override
    public FlowItem filter( FlowItem source, FlowContext context ) {

        Application application = context.getApplication();

        // A fresh map is made per call, so values left by one item's run never reach the next.
        Map<String,Object> executionContext = new HashMap<>();
        executionContext.put( "source", source );
        executionContext.put( "context", context );

        try {
            // Every checked exception that execute can throw goes to BSM.fatal with a message
            // naming the command; FileNotFoundException sits before its superclass IOException, as
            // Java requires.
            actionCommand.execute( application, source, executionContext );
        }
        catch ( FileNotFoundException ex ) {
            BSM.fatal( ex, "Cannot load filter script " + actionCommand );
        }
        catch ( EvalError ex ) {
            BSM.fatal( ex, "Error while executing filter script " + actionCommand );
        }
        catch ( ClassNotFoundException ex ) {
            BSM.fatal( ex, "Cannot find action class " + actionCommand );
        }
        catch ( InstantiationException ex ) {
            BSM.fatal( ex, "Cannot create action class instance " + actionCommand );
        }
        catch ( IllegalAccessException ex ) {
            BSM.fatal( ex, "Not allowed to create action class instance " + actionCommand );
        }
        catch ( InvocationTargetException ex ) {
            BSM.fatal( ex, "Error while executing filter script " + actionCommand );
        }
        catch ( IOException ex ) {
            BSM.fatal( ex, "Cannot load filter script " + actionCommand );
        }

        // the script is expected to store its result under "target"
        return (FlowItem) executionContext.get( "target" );
    }
}
