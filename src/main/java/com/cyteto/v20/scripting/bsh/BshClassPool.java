package com.cyteto.v20.scripting.bsh;

import bsh.EvalError;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * 
 * Pool of compiled bsh classes. An interpreter holds the state of one execution, so a fetched
 * class is used by one caller only until it is released; then it is reused by the next fetch of
 * the same file or class name. Classes of files changed on disk are compiled again.
 *
 */
public class BshClassPool implements ServerComponent {

    /**
     * Released classes, by key (file path or class name).
     */
    private final Map<String, Deque<CompiledBshClass>> free = new HashMap<String, Deque<CompiledBshClass>>();

    /**
     * Fetched classes and their keys. A class missing here when released is dropped.
     */
    private final Map<CompiledBshClass, String> inUse = new IdentityHashMap<CompiledBshClass, String>();

    /**
     * Source code of the classes compiled from strings, by class name.
     */
    private final Map<String, String> sources = new HashMap<String, String>();


    public static BshClassPool getInstance() {

        return Server.getServer().getComponentOfType( BshClassPool.class );

    }


    /**
     * Drops all pooled classes, so they are loaded from disk again.
     */
    public static void reloadScripts() {

        getInstance().clear();

    }


    @Override
    public void reload() {

        clear();

    }


    public synchronized void clear() {

        free.clear();
        inUse.clear();
        sources.clear();

    }


    public CompiledBshClass fetch( File file )
            throws IOException, EvalError {

        String key = keyOf( file );
        CompiledBshClass compiledClass = take( key );
        while( compiledClass != null && compiledClass.isOutdated() ) {
            compiledClass = take( key );
        }
        if( compiledClass == null ) {
            compiledClass = new CompiledBshClass( file );
        }
        return lend( key, compiledClass );

    }


    public CompiledBshClass fetch( String className, String scriptCode )
            throws EvalError {

        String key = className;
        synchronized( this ) {
            if( !scriptCode.equals( sources.get( key ) ) ) {
                unpool( className );
                sources.put( key, scriptCode );
            }
        }
        CompiledBshClass compiledClass = take( key );
        if( compiledClass == null ) {
            compiledClass = new CompiledBshClass( className, scriptCode );
        }
        return lend( key, compiledClass );

    }


    /**
     * Gives a fetched class back to the pool.
     */
    public synchronized void release( CompiledBshClass compiledClass ) {

        String key = inUse.remove( compiledClass );
        if( key != null ) {
            Deque<CompiledBshClass> classes = free.get( key );
            if( classes == null ) {
                classes = new ArrayDeque<CompiledBshClass>();
                free.put( key, classes );
            }
            classes.push( compiledClass );
        }

    }


    public void unpool( File file ) {

        unpool( keyOf( file ) );

    }


    /**
     * Drops the pooled classes of a key; classes in use are dropped when released.
     */
    public synchronized void unpool( String key ) {

        free.remove( key );
        inUse.values().removeIf( key::equals );
        sources.remove( key );

    }


    private static String keyOf( File file ) {

        return file.getAbsolutePath();

    }


    private synchronized CompiledBshClass take( String key ) {

        Deque<CompiledBshClass> classes = free.get( key );
        return classes == null || classes.isEmpty() ? null : classes.pop();

    }


    private synchronized CompiledBshClass lend( String key, CompiledBshClass compiledClass ) {

        inUse.put( compiledClass, key );
        return compiledClass;

    }

}
