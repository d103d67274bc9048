package com.cyteto.v20.scripting.bsh;

import bsh.EvalError;
import bsh.Interpreter;

import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * Bean shell code, evaluated once in its own interpreter on creation (with the standard imports
 * added), so that its definitions can be executed repeatedly.
 *
 * @param <T> Kind of parameters an execution gets
 */
public abstract class CompiledBsh<T> {

    protected Interpreter interpreter = new Interpreter();

    /**
     * Result of evaluating the code, e.g. the class it declares.
     */
    protected Object compileResult;

    /**
     * The file the code was read from, null for code given as string.
     */
    private File file;

    /**
     * Last modification of the file when it was read.
     */
    private long lastModified;


    public CompiledBsh( String scriptCode )
            throws EvalError {

        compileResult = interpreter.eval( BshUtils.addStandardImports( scriptCode ) );

    }


    public CompiledBsh( File file )
            throws FileNotFoundException, IOException, EvalError {

        if( !file.exists() ) {
            throw new FileNotFoundException( file.getPath() );
        }
        this.file = file;
        this.lastModified = file.lastModified();
        String scriptCode = FileUtils.readFile( file ).toString();
        compileResult = interpreter.eval( BshUtils.addStandardImports( scriptCode ) );

    }


    public abstract void execute( T parameters )
            throws EvalError;


    public abstract void execute( T parameters, String method )
            throws EvalError;


    /**
     * True if the code was read from a file that has changed on disk since.
     */
    public boolean isOutdated() {

        return file != null && file.lastModified() != lastModified;

    }

}
