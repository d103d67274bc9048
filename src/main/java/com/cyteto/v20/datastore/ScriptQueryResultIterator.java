package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.scripting.CompiledScript;
import com.cyteto.v20.scripting.Interpreter;

/**
 * Runs a JavaScript for every readable document of a query. The script sees the document as
 * "document"; if it evaluates to false, the query delivers no further documents.
 */
public class ScriptQueryResultIterator extends QueryResultIterator {

    private CompiledScript script;


    public ScriptQueryResultIterator( Application application, boolean accessControl, String script ) {
        super( application, accessControl );
        this.script = compile( script );
    }


    public ScriptQueryResultIterator( Application application, Query query, String script ) {
        super( application, query );
        this.script = compile( script );
    }


    /**
     * Compiled once in the scope of the calling thread, which also runs the query.
     */
    private CompiledScript compile( String code ) {
        Interpreter interpreter = application.getInterpreter();
        interpreter.start();
        return interpreter.compile( "ScriptQueryResultIterator", code );
    }


    /**
     * A script error is logged and ends the iteration.
     */
    @Override
    public boolean iterateImpl( Document document ) {
        Interpreter interpreter = application.getInterpreter();
        interpreter.exportObject( "document", document );
        try {
            Object result = interpreter.execute( script );
            return ! Boolean.FALSE.equals( result );
        }
        catch ( Exception ex ) {
            application.log( ex );
            return false;
        }
    }

}
