/*
 * Wraps a script file as a document finder. Construction runs the script once with cmd=install and
 * keeps the DocumentFinderProperties it stores under "Properties". perform runs it again with
 * cmd=perform and returns the CollectionDocument it stores under "result". An optional upstream
 * finder can run first, and its output is handed to the script as "input". The JAVA engine goes
 * through BshUtils and any other engine through Groovy. Name, type, parameter and input calls read
 * or change the held properties, and are forwarded to the upstream finder where one exists.
 */
package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.ScriptingEngine;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.QueryResultModifier;
import com.cyteto.v20.datastore.util.QueryUtils;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.scripting.groovy.GroovyUtils;
import com.cyteto.v20.scripting.groovy.GroovyWrapper;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ScriptBasedDocumentFinder implements DocumentFinder {

    /**
     * Optional upstream finder. When null, the script gets no "input" entry and parameter calls
     * are not forwarded.
     */
    private final DocumentFinder    inputQuery;
    private final File              scriptFile;
    private final ScriptingEngine   engine;
    /**
     * Not final because cloneQuery replaces it after construction. The constructor makes sure it
     * is non-null.
     */
    private DocumentFinderProperties  properties;
    /**
     * Null until setContext is called. It is passed to the script as "Context" and to the upstream
     * finder before that finder runs.
     */
    private DataItem             contextDocument;





    /**
     * The engine is chosen from the file name's extension, and there is no upstream finder.
     */
    public ScriptBasedDocumentFinder( File scriptFile ) {
        this( scriptFile, null, ScriptingEngine.fromFileExtension( scriptFile.getName() ) );
    }





    public ScriptBasedDocumentFinder( File scriptFile, ScriptingEngine engine ) {
        this( scriptFile, null, engine );
    }





    public ScriptBasedDocumentFinder( File scriptFile, DocumentFinder inputQuery ) {
        this( scriptFile, inputQuery, ScriptingEngine.fromFileExtension( scriptFile.getName() ) );
    }





    public ScriptBasedDocumentFinder( File scriptFile,
                                      DocumentFinder inputQuery,
                                      ScriptingEngine engine ) {

        this.scriptFile  = scriptFile;
        this.inputQuery  = inputQuery;
        this.engine      = engine;

        // Install runs before properties is assigned, so during construction the script sees a
        // null "Properties" and a null "Context". The script must create and store the properties
        // itself.
        ContextParameters context = performInstall();

        // A value of another type here fails with ClassCastException, and a missing value fails
        // the check below.
        properties = (DocumentFinderProperties)context.get( "Properties" );
        if ( properties == null ) {

            throw new RuntimeException(
                    "Script must return a valid " +
                    "DocumentFinderProperties in context property \"" +
                    "Properties" +
                    "\" when called with cmd=install" );

        }

    }





    /**
     * Builds a fresh context for cmd=install and returns it after the script has run, so the
     * caller can read what the script stored. It does not assign the properties field itself.
     */
    public ContextParameters performInstall() {

        ContextParameters context = new ContextParameters();
        context.put( "cmd", "install" );
        context.put( "Properties", properties );
        context.put( "Context", contextDocument );

        // Only JAVA selects BeanShell. Every other engine, null included, falls through to Groovy.
        if ( ScriptingEngine.JAVA.equals( engine ) ) {

            performJava( context );

        } else {

            performGroovy( context );

        }

        return context;

    }





    @Override
    public CollectionDocument perform( Application application ) {

        // The upstream finder runs first and receives this finder's context document, so both see
        // the same context.
        CollectionDocument input = null;
        if ( inputQuery != null ) {

            inputQuery.setContext( contextDocument );
            input = inputQuery.perform( application );

        }

        // Unlike install, the perform context is built with the application.
        ContextParameters context = new ContextParameters( application );
        context.put( "cmd", "perform" );
        // Skipped when there is no upstream finder or it returned null, so scripts must cope with
        // a missing "input".
        if ( input != null ) {

            context.put( "input", input );

        }

        context.put( "Properties", properties );
        context.put( "Context", contextDocument );

        // Same dispatch as performInstall: JAVA goes to BeanShell, and any other value, null
        // included, goes to Groovy.
        if ( engine == ScriptingEngine.JAVA ) {

            performJava( context );

        } else {

            performGroovy( context );

        }

        // The script's output is read back from the shared context after the script returns.
        CollectionDocument result = (CollectionDocument)context.get( "result" );
        if ( result == null ) {

            throw new RuntimeException(
                    "Script must return a CollectionDocument object " +
                    "in conext parameter \"" + "result" + "\" when " +
                    "called with cmd=perform" );

        }

        return result;

    }





    private void performJava( ContextParameters context ) {

        try {
            // Any exception from the script, checked or not, comes back wrapped in a
            // RuntimeException.
            BshUtils.runAsClass( scriptFile, context );
        } catch ( Exception ex ) {
            throw new RuntimeException( ex );
        }

    }





    private void performGroovy( ContextParameters context ) {

        try {
            // The file is read and compiled again on every call, so edits to the script take
            // effect on the next install or perform.
            String  script = FileUtils.readFile( scriptFile ).toString();
            GroovyWrapper   compiled = GroovyUtils.compile( script );
            compiled.run( context );
        } catch ( Throwable ex ) {
            throw new RuntimeException( ex );
        }

    }





    @Override
    public String getType() {
        return properties.getDocumentType();
    }





    @Override
    public List<UserParameter> getUserParameters() {

        // Copies the property list so that adding upstream parameters leaves the properties' own
        // list unchanged.
        List<UserParameter> result =
            new ArrayList<UserParameter>(
                properties.getUserParameters() );

        if ( inputQuery != null ) {

            for ( UserParameter   parameter : inputQuery.getUserParameters() ) {

                // Each upstream parameter is tagged with the upstream finder's document type
                // before it is added.
                parameter.documentType = inputQuery.getDocumentType();
                result.add( parameter );

            }

        }

        return result;

    }





    @Override
    public String getDocumentType() {
        return properties.getDocumentType();
    }





    @Override
    public boolean hasUserInputs2( Map<String, String> defaultInputs ) {

        // Since && binds tighter than ||, this is true when the script declares any parameter.
        // Otherwise it is true only when an upstream finder exists and reports inputs.
        return
            properties.getUserParameters().size() > 0 ||
            inputQuery != null && inputQuery.hasUserInputs2( defaultInputs );

    }





    @Override
    public String getName() {
        return properties.getName();
    }





    @Override
    public String getDatastore() {
        return properties.getDatastore();
    }





    @Override
    public void setAccessControl(boolean accessControl) {
        properties.setAccessControl( accessControl );
    }





    @Override
    public Collection<String> getTypes() {
        return properties.getTypes();
    }





    @Override
    public int getTypeCount() {
        return properties.getTypeCount();
    }





    @Override
    public DocumentFinder cloneQuery() {

        // The two-argument constructor derives the engine from the file extension and runs the
        // install script again. The properties it produces are then replaced by a new
        // DocumentFinderProperties built from this finder's. The context document is not carried
        // over.
        ScriptBasedDocumentFinder  clone =
            new ScriptBasedDocumentFinder(
                    scriptFile,
                    inputQuery == null ? null : inputQuery.cloneQuery() );

        clone.properties = new DocumentFinderProperties( properties );

        return clone;

    }





    @Override
    public void setName( String name ) {
        properties.setName( name );
    }





    @Override
    public void replaceDefaultParameters( Map<String, String> defaultInputs ) {

        properties.replaceDefaultParameters( defaultInputs );
        if ( inputQuery != null ) {

            inputQuery.replaceDefaultParameters( defaultInputs );

        }

    }





    @Override
    public void setUserInputs( List<String> inputs ) {

        // QueryUtils turns the positional list into a name-to-value map against this finder, while
        // the upstream finder receives the raw list.
        properties.setUserInputs(
            QueryUtils.createMapFromParameters( this, inputs ) );

        if ( inputQuery != null ) {

            inputQuery.setUserInputs( inputs );

        }

    }





    /**
     *
     * NOT SUPPORTED YET
     *
     * @param datastore
     */
    @Override
    public void setDatastore( String datastore ) {
    }





    /**
     * The same map goes both to the properties and to the upstream finder.
     */
    @Override
    public void setUserInputs( Map<String, String>    inputs,
                               Application    application ) {

        properties.setUserInputs( inputs );
        if ( inputQuery != null ) {

            inputQuery.setUserInputs( inputs, application );

        }

    }





    /** Not supported. Always null */
    @Override
    public ClientAccess getClientAccess() {
        return null;
    }





    /** Ignored */
    @Override
    public void setClientAccess( ClientAccess clientAccess ) {
    }





    /**
     * Ignored
     * @param name
     * @param property
     */
    @Override
    public void setSpecialProperty( String name, Value property ) {
    }





    /**
     * Always null
     * @return
     */
    @Override
    public QueryResultModifier getQueryResultModifier() {
        return null;
    }





    /** Ignored */
    @Override
    public void setQueryResultModifier( QueryResultModifier queryResultModifier ) {
    }





    @Override
    public void setContext( DataItem document ) {
        // Only stored here; it reaches the script and the upstream finder on the next perform.
        contextDocument = document;
    }

}
