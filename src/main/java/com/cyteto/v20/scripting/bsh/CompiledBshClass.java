/*
 * Holds a compiled BeanShell script with the name of the class it defines. It runs the script by
 * evaluating "new Name( parameters )", or "new Name().method( parameters )" when a method is
 * given. The context parameters are bound to the interpreter variable "parameters" only for that
 * evaluation, and the run is registered with ThreadInfo.
 */
package com.cyteto.v20.scripting.bsh;

import bsh.EvalError;

import com.cyteto.v20.J;
import com.cyteto.v20.util.thread.ThreadInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * Compiled bsh class that can be executed.
 *
 */
public class CompiledBshClass extends CompiledBsh<ContextParameters> {

    private String className;

    /**
     * 
     * @param className Class name to create
     * @param scriptCode Bean shell script
     * @throws EvalError Compilation error
     */
    public CompiledBshClass( String className, String scriptCode )
            throws EvalError {

        super( scriptCode );
        this.className = className;

    }

    /**
     * The class name comes from the file name minus its last extension, so "Report.java" gives
     * "Report".
     */
    public CompiledBshClass( File file )
            throws FileNotFoundException, IOException, EvalError {

        super( file );
        className = file.getName();
        int pos = className.lastIndexOf( '.' );
        if( pos != -1 ) {
            className = className.substring( 0, pos );
        }

    }

    @Override
    public void execute( ContextParameters dialect )
            throws EvalError {
        
        execute( dialect, null );
        
    }

    @Override
    public void execute( ContextParameters dialect, String method )
            throws EvalError {

        dialect.setInterpreter( interpreter );
        // An empty name falls back to the simple name of the compiled Class, when the compile
        // result is one.
        if( J.isEmpty( className ) && (compileResult != null) && (compileResult instanceof Class<?>) ) {
            className = ( (Class<?>) compileResult ).getSimpleName();
        }

        // This cuts the field itself from its last '.', on every run.
        int pos = className.lastIndexOf( '.' );
        if( pos != -1 ) {
            className = className.substring( 0, pos );
        }
        
        interpreter.set( "parameters", dialect );
        try {
            if( J.notEmpty( method ) ) {
                ThreadInfo.startScript( className + "." + method );
                interpreter.eval( "new " + className + "()." + method + "( parameters );" );
            }
            else {
                ThreadInfo.startScript( className  );
                interpreter.eval( "new " + className + "( parameters );" );
            }
        }
        finally {
            ThreadInfo.endScript();
            interpreter.unset( "parameters" );
        }

    }


    public String getClassName() {

        return className;

    }

}
