/*
 * Runs BeanShell scripts as classes through the server's BshClassPool. A file path may carry a
 * query string of name=value pairs, which become context parameters, and a "#name" suffix, which
 * calls that method instead of the constructor. Each run fetches a compiled class from the pool,
 * executes it, and releases it in a finally block. Passing the reload flag unpools it first so it
 * is compiled again. The class also prepends standard imports to source, derives class names from
 * file names, and offers a developer hook and a plain interpreter for simple statements.
 */
package com.cyteto.v20.scripting.bsh;

import bsh.EvalError;
import bsh.Interpreter;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 
 * Utilities for bsh scripts.
 * 
 *
 */
public class BshUtils {


    /**
     * Passes reloadFromDisk as false, so an already pooled compiled class is reused.
     */
    public static void runAsClass( final File file, ContextParameters params )
            throws FileNotFoundException, EvalError {

        runAsClass( file, params, false );

    }


    public static void runAsClass( File file, ContextParameters params, boolean reloadFromDisk )
            throws FileNotFoundException, EvalError {

        // support for parameters
        String path = file.getPath();
        // Example: "scripts/Foo.java#run?a=1&b" makes file "scripts/Foo.java#run" and puts a="1"
        // into the caller's params. "b" is skipped because it has no '='. Only values are
        // URL-decoded, and a repeated name keeps its last value.
        if( path.indexOf( '?' ) != -1 ) {
            String paramsString = J.afterFirst( path, "?" );
            file = new File( J.beforeFirst( path, "?" ) );
            Iterable<String> paramTokens = J.tokenize( paramsString, "&" );
            for( String param : paramTokens ) {
                if( param.indexOf( '=' ) != -1 ) {
                    params.put( J.beforeFirst( param, "=" ), HtmlUtils.decodeReservedCharsInUrl( J.afterFirst( param, "=" ) ) );
                }
            }
        }

        // The method must be read before stripMethod, which removes it from the name. The pool is
        // then keyed by the bare file.
        String method = getMethod( file );
        file = stripMethod( file );
        BshClassPool classPool = Server.getServer().getComponentOfType( BshClassPool.class );

        if( reloadFromDisk ) {
            classPool.unpool( file );
        }

        // Every failure, including EvalError and those from fetch, reaches the caller as a
        // RuntimeException naming the file. The pooled class is released before that happens.
        try {
            CompiledBshClass compiledClass = classPool.fetch( file );
            try {
                compiledClass.execute( params, method );
            }
            finally {
                classPool.release( compiledClass );
            }
        }
        catch( Exception ex ) {
            throw new RuntimeException( "Cannot load or parse bsh file '" + file + "'", ex );
        }

    }


    /**
     * Example: "dir/Foo.java#run" gives the method "run" and the result "dir/Foo.java", keeping
     * the parent directory. Without '#' the file is returned unchanged.
     */
    private static File stripMethod( File file ) {

        final String method = getMethod( file );
        if( method != null ) {
            File parent = file.getParentFile();
            String name = StringUtils.before( file.getName(), "#" + method );
            file = new File( parent, name );
        }
        return file;

    }


    /**
     * Takes the text after the last '#', or returns null when the name has none.
     */
    private static String getMethod( File file ) {

        String name = file.getName();
        if( name.indexOf( "#" ) != -1 ) {
            return StringUtils.afterLast( name, '#' );
        }
        else {
            return null;
        }

    }


    /**
     * Passes reload as false, so a class already pooled under this name is reused.
     */
    public static void runAsClass( final String className, final String scriptCode, ContextParameters params )
            throws EvalError {

        runAsClass( className, scriptCode, params, false );

    }


    /**
     * Unlike the file variant, this one rethrows RuntimeException and EvalError unchanged. Only
     * other exceptions are wrapped with the class name.
     */
    public static void runAsClass( final String className, final String scriptCode, ContextParameters params, boolean reload )
            throws EvalError {

        BshClassPool classPool = Server.getServer().getComponentOfType( BshClassPool.class );

        if( reload ) {
            classPool.unpool( className );
        }

        try {
            CompiledBshClass compiledClass = classPool.fetch( className, scriptCode );
            try {
                compiledClass.execute( params );
            }
            finally {
                classPool.release( compiledClass );
            }
        }
        catch( Exception ex ) {
            if( ex instanceof RuntimeException ) {
                throw (RuntimeException) ex;
            }
            else if( ex instanceof EvalError ) {
                throw (EvalError) ex;
            }
            else {
                throw new RuntimeException( "Cannot parse bsh class '" + className + "'", ex );
            }
        }

    }


    /**
     * Adds standard imports to a Java class, loaded from
     * file as string. Falls back to a built-in list of imports when the
     * file cannot be read.
     */
    public static String addStandardImports( String source ) {

        File configFile = new File( Fullname.fullname( "config/" ) );
        // When the file is read, its text is placed before the source, followed by a newline. If
        // reading fails, a warning is logged and the built-in list below is used.
        if( configFile.exists() ) {
            try {
                CharSequence imports = FileUtils.readFile( configFile );
                return imports.toString() + "\n" + source;
            }
            catch( Exception ex ) {
                BsmLogger.logger.warn( "Cannot load file " + configFile, ex );
            }
        }

        // These six wildcard imports, one per line, are the fallback prefix.
        StringList imports = new StringList( "\n" );
        imports.add( "import com.cyteto.v20.application.*;" );
        imports.add( "import com.cyteto.v20.datastore.*;" );
        imports.add( "import com.cyteto.v20.document.*;" );
        imports.add( "import com.cyteto.v20.report.*;" );
        imports.add( "import com.cyteto.v20.util.*;" );
        imports.add( "import com.cyteto.v20.*;" );

        return imports.toString() + "\n" + source;

    }


    /**
     * Only the last extension is removed: "Foo.java" gives "Foo", "a.b.c" gives "a.b", and "Foo"
     * stays as it is.
     */
    public static String getClassName( File file ) {

        String name = file.getName();
        int pos = name.lastIndexOf( '.' );
        if( pos != -1 ) {
            name = name.substring( 0, pos );
        }
        return name;

    }


    /**
     * Loads the scripts from the disk.
     */
    public static void reloadScripts() {

        BshClassPool.reloadScripts();

    }


    /**
     * The arguments alternate between a String name and its value. A non-String name throws
     * ClassCastException, which is caught and logged, and an unpaired trailing name is ignored.
     * Errors are logged, not thrown.
     */
    public static void develop( Object... args ) {

        ContextParameters params = new ContextParameters();
        File file = null;
        try {
            file = new File( Fullname.fullname( "scripts/Develop.java" ) );
            String lastName = null;
            for( Object obj : args ) {
                if( lastName == null ) {
                    lastName = (String) obj;
                }
                else {
                    params.put( lastName, obj );
                    lastName = null;
                }
            }
            runAsClass( file, params );
        }
        catch( Exception ex ) {
            BsmLogger.log( ex );
        }
        finally {
            // Unpooling after every run makes the next call compile Develop.java again from disk.
            if( file != null ) {
                BshClassPool.getInstance().unpool( file );
            }
        }

    }


    /**
     * Executes a script with simple statements.
     * 
     * @param code Script
     * @throws EvalError Evaluation exception
     */
    public static void runAsSimpleBsh( CharSequence code )
        throws EvalError {
        
        // A fresh Interpreter is made for each call, so no variables or pooled classes carry over
        // between calls.
        Interpreter interpreter = new Interpreter();
        interpreter.eval( code.toString() );
        
    }

}
