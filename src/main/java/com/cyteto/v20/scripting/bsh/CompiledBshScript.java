package com.cyteto.v20.scripting.bsh;

import bsh.EvalError;
import bsh.Interpreter;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.thread.ThreadInfo;

import java.io.File;
import java.io.IOException;

/**
 * 
 * A bean shell script (bsh: or bshfile: action), read once and run on every execution in a new
 * interpreter that sees "application" and "source".
 *
 */
public class CompiledBshScript {

    private final String name;

    private final String scriptCode;


    /**
     * @param scriptCode Bean shell statements
     */
    public CompiledBshScript( String scriptCode ) {

        this.name = "bsh";
        this.scriptCode = scriptCode;

    }


    /**
     * @param file File holding the bean shell statements
     * @throws IOException if the file cannot be read
     */
    public CompiledBshScript( File file )
            throws IOException {

        this.name = file.getPath();
        this.scriptCode = FileUtils.readFile( file ).toString();

    }


    public void execute( Application application, Object source )
            throws EvalError {

        Interpreter bsh = new Interpreter();
        bsh.set( "application", application );
        bsh.set( "source", source );
        ThreadInfo.startScript( name );
        try {
            bsh.eval( scriptCode );
        }
        finally {
            ThreadInfo.endScript();
            bsh.getNameSpace().clear();
        }

    }

}
